// Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision is served only for AndroidX).
package com.google.android.gms.vision.barcode;

import android.graphics.Point;

/**
 * A decoded code: its text and four corner points in the upright frame, in the code's own
 * top-left, top-right, bottom-right, bottom-left order.
 */
public class Barcode {

    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode(String rawValue, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.displayValue = rawValue;
        this.cornerPoints = cornerPoints;
    }
}
