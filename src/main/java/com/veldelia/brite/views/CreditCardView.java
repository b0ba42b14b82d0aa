/*
 * Displays one saved payment card, or an add-card placeholder when bound with null, and forwards
 * taps to a CreditCardClickEvents listener. init inflates the layout into this view and binds its
 * children with ButterKnife. bind then sets visibility and click handling according to whether a
 * card is present and whether it is the default. onClick disables the tapped view for one second
 * and dispatches by view id, passing the bound card's id for delete and make-default.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldelia.brite.R;
import com.veldelia.brite.api.payment.Card;
import com.veldelia.brite.base.BaseActivity;

import java.util.Locale;

public class CreditCardView extends LinearLayoutCompat implements View.OnClickListener {

    @BindView(R.id.credit_card_view_parent)
    View rootView;

    @BindView(R.id.textCardLastDigits)
    TextView lastDigits;
    @BindView(R.id.textExpiry)
    TextView expiry;
    @BindView(R.id.imageDefaultCardIndicator)
    ImageView imageDefaultCard;
    @BindView(R.id.textMakeCardDefault)
    TextView textMakeCardDefault;
    @BindView(R.id.imageCardBrand)
    ImageView cardBrand;
    @BindView(R.id.imageDeleteCard)
    View delete;
    @BindView(R.id.card_detail_container)
    View cardDetailContainer;
    @BindView(R.id.noCardLayout)
    View noCardLayout;


    /**
     * Created on the constructing thread's looper; it is used only to re-enable tapped views after
     * the delay.
     */
    Handler handler = new Handler();

    Card card;

    BaseActivity activity;
    CreditCardClickEvents events;


    public CreditCardView(Context context) {
        super(context);
        init(context);
    }

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CreditCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The context must be a BaseActivity; any other context, such as an application context,
        // throws ClassCastException.
        activity = (BaseActivity) context;
        inflate(context, R.layout.view_item_credit_card, this);
        ButterKnife.bind(this);
    }

    public void bind(Card card) {

        this.card = card;

        // With a null card, the placeholder shows and the card widgets are hidden.
        noCardLayout.setVisibility(card == null ? VISIBLE : GONE);
        imageDefaultCard.setVisibility(card == null ? GONE : VISIBLE);
        // INVISIBLE rather than GONE keeps the detail container's space in the layout.
        cardDetailContainer.setVisibility(card == null ? INVISIBLE : VISIBLE);
        delete.setVisibility(card == null ? GONE : VISIBLE);
        textMakeCardDefault.setVisibility(card == null ? GONE : VISIBLE);

        if (card != null) {
            lastDigits.setText(card.last4);
            // %d gives no zero padding; month 7 and year 30 show as "7/30".
            expiry.setText(String.format(Locale.getDefault(), "%d/%d", card.expMonth, card.expYear));
            // A brand missing from Stripe's map makes get return null, which throws
            // NullPointerException when unboxed to the int resource id.
            cardBrand.setImageResource(com.stripe.android.model.Card.BRAND_RESOURCE_MAP.get(card.brand));
            // These two lines override the visibility set above, so exactly one of the default
            // indicator and the make-default link shows for a card.
            imageDefaultCard.setVisibility(card._default ? VISIBLE : GONE);
            textMakeCardDefault.setVisibility(card._default ? GONE : VISIBLE);
        }


        // The whole view is clickable only in placeholder mode, where a tap means add. With a
        // card, the listener is removed so taps fall to the inner controls.
        rootView.setOnClickListener(card == null ? this : null);
        rootView.setClickable(card == null);
        rootView.setFocusable(card == null);
        // These listeners are attached even for a null card; the controls are GONE then, so they
        // cannot be tapped.
        delete.setOnClickListener(this);
        textMakeCardDefault.setOnClickListener(this);
    }

    public void setBg(int resId) {
        rootView.setBackgroundResource(resId);
    }


    @Override
    public void onClick(View view) {
        // The one-second debounce applies even when no listener is set, because the null check
        // comes after it.
        view.setEnabled(false);
        handler.postDelayed(() -> view.setEnabled(true),1000);

        if (events == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.textMakeCardDefault:
                // card is the value from the last bind call; these two branches are reachable only
                // when it is non-null, since the controls are otherwise hidden.
                events.onClickDefault(card.id);
                break;
            case R.id.imageDeleteCard:
                events.onClickDelete(card.id);
                break;
            case R.id.credit_card_view_parent:
                events.onClickAdd();
                break;
        }
    }


    public void setCardClickEventListener(CreditCardClickEvents event) {
        this.events = event;
    }

    public interface CreditCardClickEvents {

        void onClickAdd();

        void onClickDelete(String cardId);

        void onClickDefault(String id);
    }

}
