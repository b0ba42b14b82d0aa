// Stand-in for stripe-android's Stripe client, token call only: Stripe's servers cannot be reached here (no charge is made).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.Locale;

/**
 * Makes card tokens as Stripe would for a card that passes Stripe's own card checks, in the form the backend
 * stand-in reads (tok_LAST4_MM_YYYY_Brand), and refuses any other card. The answer comes later on the main
 * thread, as the served client's background task delivers it.
 */
public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (card.validateCard()) {
                String id = String.format(Locale.US, "tok_%s_%02d_%d_%s", card.getLast4(), card.getExpMonth(),
                        card.getExpYear(), card.getBrand().replace(' ', '_'));
                callback.onSuccess(new Token(id, false, new Date(), false, card));
            } else {
                callback.onError(new CardException("Your card's details are invalid.", null, "invalid_number", "number",
                        null, null, 402, null));
            }
        });
    }
}
