/*
 * Launches the app under Robolectric, prints the class of the screen shown and, depth-first, the
 * text of each shown, non-empty text view in its window, then stops the stub backend.
 */
package com.veldelia.brite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldelia.brite.stubs.BackendStub;

import org.junit.Test;

/** The start command's host part: launches the app under Robolectric and prints what it shows. */
public class Start extends AppCase {
    @Test
    public void start() throws Exception {
        Activity shown = launch();
        System.out.println("Shown: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
        BackendStub.stop();
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything below it.
        if (!view.isShown()) return;
        // A text view with text is printed and not searched further; an empty one prints nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
