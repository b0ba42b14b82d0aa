package com.veldelia.brite.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps for map pins and the JPEG copies of photos that are uploaded.
 */
public final class ImageUtils {

    /** Longest side, in pixels, of a photo that is not kept at full size. */
    private static final int MAX_SIDE = 1280;

    private ImageUtils() {
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, VectorDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws a view that is not attached to a window, at its wrapped size within the screen.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes a JPEG copy of the image into a new app file.
     *
     * @param keepFullSize   false scales the copy down to about MAX_SIDE pixels
     * @param deleteOriginal true deletes the source file once copied (camera temp files)
     * @return the copy's path, or null when the image cannot be read or written
     */
    public static String compressImage(String path, boolean keepFullSize, boolean deleteOriginal) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!keepFullSize) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIDE);
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        File file = FileUtils.getOutputMediaFile();
        if (bitmap == null || file == null) return null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return null;
        }
        if (deleteOriginal) FileUtils.deleteFile(path);
        return file.getPath();
    }
}
