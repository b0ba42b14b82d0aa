// Stand-in for com.google.android.gms.vision.Tracker (play-services-vision is served only for AndroidX).
package com.google.android.gms.vision;

/**
 * Follows one detected item from frame to frame: onNewItem once, onUpdate in each frame that has
 * it, onMissing in a frame that lacks it, onDone when it is given up.
 */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
