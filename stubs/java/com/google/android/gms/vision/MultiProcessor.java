// Stand-in for com.google.android.gms.vision.MultiProcessor (play-services-vision is served only for AndroidX).
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gives each item id its own tracker from the factory; an item missing from more than three frames
 * in a row is done.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    /**
     * The gap is fixed here, while the real Builder can change it with setMaxGapFrames, whose
     * default is also three.
     */
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final Map<Integer, Tracked<T>> trackers = new HashMap<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracked<T> tracked = trackers.get(id);
            if (tracked == null) {
                tracked = new Tracked<>(factory.create(item));
                trackers.put(id, tracked);
                tracked.tracker.onNewItem(id, item);
            }
            tracked.missedFrames = 0;
            tracked.tracker.onUpdate(detections, item);
        }
        for (Iterator<Map.Entry<Integer, Tracked<T>>> it = trackers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Tracked<T>> entry = it.next();
            if (items.indexOfKey(entry.getKey()) >= 0) continue;
            Tracked<T> tracked = entry.getValue();
            if (++tracked.missedFrames > MAX_GAP_FRAMES) {
                it.remove();
                tracked.tracker.onDone();
            } else {
                tracked.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (Tracked<T> tracked : trackers.values()) {
            tracked.tracker.onDone();
        }
        trackers.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {

        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }

    private static final class Tracked<T> {

        final Tracker<T> tracker;
        int missedFrames;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }
}
