/*
 * Wraps a single AlertDialog, styled with BloomAlertDialogStyle, behind chainable setters so that
 * callers can configure and show it in one expression. Every setter changes the wrapped dialog and
 * returns the same instance. The overloads that take a resource id resolve the string through the
 * stored context and delegate to the String versions. show and dismiss discard any exception the
 * dialog throws.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.veldelia.brite.R;

/**
 * Utility class to be used in place of {@link android.support.v7.app.AlertDialog.Builder}
 */
public class BloomAlert {
    /**
     * This context is used to resolve string resource ids for the message and button overloads.
     */
    Context context;
    private final AlertDialog alertDialog;

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public static BloomAlert newInstance(@NonNull Context context) {
        return new BloomAlert(context);
    }

    private BloomAlert(Context context) {
        this.context = context;
        // create() builds the dialog immediately, so all later configuration goes through
        // AlertDialog setters rather than the builder.
        this.alertDialog = new AlertDialog.Builder(context, R.style.BloomAlertDialogStyle).create();
    }

    // region default implementation ---------------------------------------------------------------

    @NonNull
    public static BloomAlert newInstance(@NonNull Context context, int message) {
        // Here message is a string resource id, resolved before being set.
        return new BloomAlert(context)
                .withMessage(context.getString(message));
    }

    @NonNull
    public static BloomAlert newInstance(@NonNull Context context, String message) {
        return new BloomAlert(context)
                .withMessage(message);
    }

    public BloomAlert setCancelable(boolean cancelable) {
        alertDialog.setCancelable(cancelable);
        return this;
    }

    public BloomAlert withTitle(String title) {
        alertDialog.setTitle(title);
        return this;
    }

    public BloomAlert withTitle(int title) {
        alertDialog.setTitle(title);
        return this;
    }

    public BloomAlert withMessage(int message) {
        return withMessage(context.getString(message));
    }

    public BloomAlert withMessage(String message) {
        alertDialog.setMessage(message);
        return this;
    }

    public BloomAlert withPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public BloomAlert withPositiveButton(int text, DialogInterface.OnClickListener listener) {
        return withPositiveButton(context.getString(text), listener);
    }

    public BloomAlert withNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public BloomAlert withNegativeButton(int text, DialogInterface.OnClickListener listener) {
        return withNegativeButton(context.getString(text), listener);
    }

    public void show() {
        try {
            // Any exception from showing is discarded, for example when the window can no longer
            // be attached. Callers therefore get no signal when nothing appears.
            this.alertDialog.show();
        } catch (Exception e) {

        }
    }

    public void dismiss() {
        try {
            // As with show, a failing dismiss is silently ignored.
            this.alertDialog.dismiss();
        } catch (Exception e) {

        }
    }

}
