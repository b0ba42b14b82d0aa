/*
 * Draws a faint, translucent filled outline over one detected barcode on a camera graphic overlay.
 * updateItem stores the latest Barcode in a volatile field and asks the overlay to redraw, and
 * draw later reads that field to build a closed four-sided path from the barcode's corner points.
 * Both paints use the same colour, alpha 40 of 255, so roughly 16% opacity.
 */
package com.veldelia.brite.vision;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.vision.barcode.Barcode;
import com.veldelia.brite.vision.camera.GraphicOverlay;

/**
 * Graphic instance for rendering a barcode's outline within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static int mCurrentColorIndex = 0;
    private static final int[] COLOR_CHOICES = new int[]{0xFF0000FF, 0xFF00FFFF, 0xFF00FF00};

    private Paint mRectPaint;
    private Paint mTextPaint;
    private volatile Barcode mBarcode;
    private int mId;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // Steps the static index through the three COLOR_CHOICES entries, wrapping from 2 back to
        // 0; the index is shared by every instance.
        mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = Color.argb(40, 188, 249, 110);

        mRectPaint = new Paint();
        mRectPaint.setColor(selectedColor);
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint = new Paint();
        mTextPaint.setColor(selectedColor);
        mTextPaint.setTextSize(36.0f);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * overlay to trigger a redraw.
     */
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    /**
     * Draws the barcode outline on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {

        // Reads the volatile field once, so all four corners come from the same Barcode even if
        // updateItem replaces it mid-draw.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }

        // Requires cornerPoints to hold at least four entries; they are joined in index order 0,
        // 1, 2, 3.
        Point left = barcode.cornerPoints[0];
        Point top = barcode.cornerPoints[1];
        Point right = barcode.cornerPoints[2];
        Point bottom = barcode.cornerPoints[3];

        Path path = new Path();
        path.reset();
        path.moveTo(translateX(left.x), translateY(left.y));
        path.lineTo(translateX(top.x), translateY(top.y));
        path.lineTo(translateX(right.x), translateY(right.y));
        path.lineTo(translateX(bottom.x), translateY(bottom.y));
        // Returns to the first corner so the filled path is a closed quadrilateral.
        path.lineTo(translateX(left.x), translateY(left.y));
        canvas.drawPath(path, mRectPaint);
    }
}
