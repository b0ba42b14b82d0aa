// Stand-in for com.google.android.gms.vision.Detector (play-services-vision is served only for AndroidX).
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items in frames; receiveFrame passes each frame's items, keyed by item id, to the
 * processor.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        // This is always true here, while the real one is false without its dependencies.
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current = processor;
        // With no processor the result is dropped here, while the real one throws.
        if (current != null) current.receiveDetections(new Detections<>(items));
    }

    public void release() {
        Processor<T> current = processor;
        processor = null;
        if (current != null) current.release();
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
