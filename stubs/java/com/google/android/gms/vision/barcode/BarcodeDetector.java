// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision is served only for AndroidX): finds QR codes with ZXing (com.google.zxing:core).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Each distinct code text keeps one id for the detector's life, so a tracker follows the same
 * code across frames.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    /**
     * Only QR codes are decoded here, by ZXing's multi-reader; the real Mobile Vision detector
     * reads many 1D and 2D formats, all of them by default.
     */
    private final QRCodeMultiReader reader = new QRCodeMultiReader();
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.rewind();
        data.get(luminance);
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            Result[] results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
            for (Result result : results) {
                String text = result.getText();
                Integer id = ids.get(text);
                if (id == null) {
                    id = ids.size();
                    ids.put(text, id);
                }
                found.put(id, new Barcode(text, corners(result.getResultPoints(), metadata)));
            }
        } catch (ReaderException e) {
            // No readable QR code in this frame.
        }
        return found;
    }

    /**
     * ZXing gives the centres of the bottom-left, top-left and top-right finder patterns; the
     * bottom-right corner completes the parallelogram. Points are turned into the upright frame.
     */
    private static Point[] corners(ResultPoint[] points, Frame.Metadata metadata) {
        ResultPoint bottomLeft = points[0];
        ResultPoint topLeft = points[1];
        ResultPoint topRight = points[2];
        float[][] xy = {
                {topLeft.getX(), topLeft.getY()},
                {topRight.getX(), topRight.getY()},
                {topRight.getX() + bottomLeft.getX() - topLeft.getX(), topRight.getY() + bottomLeft.getY() - topLeft.getY()},
                {bottomLeft.getX(), bottomLeft.getY()}};
        int w = metadata.getWidth();
        int h = metadata.getHeight();
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            int x = Math.round(xy[i][0]);
            int y = Math.round(xy[i][1]);
            switch (metadata.getRotation()) {
                case Frame.ROTATION_90:
                    corners[i] = new Point(h - y, x);
                    break;
                case Frame.ROTATION_180:
                    corners[i] = new Point(w - x, h - y);
                    break;
                case Frame.ROTATION_270:
                    corners[i] = new Point(y, w - x);
                    break;
                default:
                    corners[i] = new Point(x, y);
            }
        }
        return corners;
    }

    public static class Builder {

        /**
         * The context is ignored in this stub, while the real builder uses it to create the
         * detector.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
