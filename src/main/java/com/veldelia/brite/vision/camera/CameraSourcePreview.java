/*
 * Holds a SurfaceView for the camera preview and starts the CameraSource once both start() has
 * been called and the surface exists, whichever of the two comes second. After starting, it tells
 * the GraphicOverlay the size of the upright preview and the camera's facing, so graphics can
 * scale to the screen. stop closes the camera and keeps the source; release frees the source for
 * good.
 */
package com.veldelia.brite.vision.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.veldelia.brite.utils.logger.Log;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView that fills this view. The camera starts once both
 * start() was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * Set by start() and cleared once the camera has started. After that a new surface does not
     * restart the camera until start() is called again.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // Surface callbacks cannot throw IOException, so the failure is only logged
                    // and the camera stays closed.
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared. Stopping the camera is left to stop().
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Set to null so that later stop or release calls do nothing.
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Returns until both conditions hold, so the caller that comes second performs the start.
        if (!mStartRequested || !mSurfaceAvailable) return;
        mCameraSource.start(mSurfaceView.getHolder());
        Camera.Size size = mCameraSource.getPreviewSize();
        // For a 960x720 preview the long side is 960 and the short side is 720. In portrait the
        // overlay is told 720x960, in landscape 960x720.
        int longSide = Math.max(size.width, size.height);
        int shortSide = Math.min(size.width, size.height);
        // The detector's frames are turned upright, which is tall in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mOverlay.setCameraInfo(shortSide, longSide, mCameraSource.getCameraFacing());
        } else {
            mOverlay.setCameraInfo(longSide, shortSide, mCameraSource.getCameraFacing());
        }
        mStartRequested = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child, which is the SurfaceView, fills the whole area of this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
