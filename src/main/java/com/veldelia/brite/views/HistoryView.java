/*
 * A card for one ride history entry. bind shows the capitalized asset type with the bike name, the
 * start date and clock time, the duration in minutes, and the charge. A zero charge is shown as
 * the free text instead of the formatted amount.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldelia.brite.R;
import com.veldelia.brite.api.history.History;
import com.veldelia.brite.utils.DateUtils;
import com.veldelia.brite.utils.StringUtils;

public class HistoryView extends CardView {

    @BindView(R.id.textBikeNumber)
    TextView bikeNumber;
    @BindView(R.id.textDate)
    TextView date;
    @BindView(R.id.textRelativeDate)
    TextView relativeDate;
    @BindView(R.id.textDuration)
    TextView duration;
    @BindView(R.id.textRent)
    TextView rent;

    public HistoryView(Context context) {
        super(context);
        init(context);
    }

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_item_history, this);
        ButterKnife.bind(this);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void bind(History history) {
        bikeNumber.setText(StringUtils.Companion.capitalize(history.asset_type).concat(" : ").concat(history.bikeName));
        // Start and end times are multiplied by the long literal 1000 to get milliseconds; the
        // long type keeps the product from overflowing int.
        date.setText(DateUtils.INSTANCE.getDate(history.startTime * 1000l, "MM/dd/yyyy"));
        relativeDate.setText(DateUtils.INSTANCE.getDate(history.startTime * 1000l, "hh:mm a"));
        // The minute difference is taken between start and end, both converted to milliseconds the
        // same way.
        duration.setText(String.format("%s", DateUtils.INSTANCE.getDIfferenceInMinute(history.startTime * 1000l, history.endTime * 1000l)));
        // The regex must match the whole string: any non-digits followed by 0.00. "$0.00" and
        // "0.00" count as free, but "$10.00" does not, because its "1" is a digit.
        if (history.chargeAmount.matches("\\D*0\\.00")) {
            rent.setText(getContext().getString(R.string.text_free));
        } else {
            // The amount is inserted into the history_rent_text resource, and the result is
            // rendered as HTML.
            rent.setText(Html.fromHtml(String.format(getResources().getString(R.string.history_rent_text), history.chargeAmount)));
        }
    }
}
