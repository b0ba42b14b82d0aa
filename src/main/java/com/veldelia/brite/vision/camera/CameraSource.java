/*
 * Opens the camera chosen through the Builder and sets its preview size, frame rate, focus, flash
 * and rotation from the Builder's values. It feeds preview frames to the detector as NV21 Frames
 * marked with the turn that makes them upright. start and stop open and close the camera under
 * mCameraLock. release also shuts down the worker thread and releases the detector, so it is the
 * last call. A frame is handed over only while mProcessing shows the worker idle, and the worker
 * clears the flag when the detector returns, so at most one frame is waiting or being examined.
 */
package com.veldelia.brite.vision.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the camera preview and hands its frames to a detector, one at a time on a worker thread;
 * frames that arrive while one is being examined are dropped.
 */
public class CameraSource {
    private final Context mContext;
    private final Detector<?> mDetector;
    private final Object mCameraLock = new Object();
    /**
     * A single thread gives frames to the detector in order, and it is the only thread that
     * touches mFrameId.
     */
    private final ExecutorService mProcessor = Executors.newSingleThreadExecutor();
    /**
     * compareAndSet checks and sets the flag in one step, so two preview callbacks cannot both
     * hand over a frame.
     */
    private final AtomicBoolean mProcessing = new AtomicBoolean();

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Only a request: closestSize chooses the preview size that is really used.
     */
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Quarter turns that bring a preview frame upright, as Frame expects.
     */
    private int mRotation;
    /**
     * Incremented only on the worker thread, once for each frame given to the detector.
     */
    private int mFrameId;

    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        /**
         * A Camera.CameraInfo facing constant; 0 is the back camera.
         */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /**
         * The supported preview size closest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode; null or an unsupported mode keeps the camera's default.
         */
        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode; null or an unsupported mode keeps the camera's default.
         */
        public Builder setFlashMode(String flashMode) {
            mCameraSource.mFlashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public void start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            // Calling start while the camera is already open does nothing.
            if (mCamera != null) return;
            Camera camera = createCamera();
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // On failure the new camera is released and mCamera stays null, so a later start
                // can open the camera again.
                camera.release();
                throw e;
            }
            mCamera = camera;
        }
    }

    public void stop() {
        synchronized (mCameraLock) {
            if (mCamera == null) return;
            // The callback is cleared before release so that no further frames are handed to the
            // worker.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Stops the camera and releases the detector; this source is not used again.
     */
    public void release() {
        stop();
        // shutdown still lets a frame that is already queued finish before the detector is
        // released.
        mProcessor.shutdown();
        mDetector.release();
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    /**
     * Returns false, keeping the mode, when the camera is not running or does not support it.
     */
    public boolean setFlashMode(String mode) {
        synchronized (mCameraLock) {
            // A null mode, a closed camera or an unsupported mode leaves the parameters and
            // mFlashMode unchanged.
            if (mCamera == null || mode == null) return false;
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            if (supported == null || !supported.contains(mode)) return false;
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
            mFlashMode = mode;
            return true;
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the requested facing is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) throw new IOException("No camera faces the requested way.");

        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // The chosen size is kept, because every Frame and the overlay's scaling use it.
        mPreviewSize = closestSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // In fps times 1000. The closest supported range is applied, and when the camera lists no
        // ranges its own range is kept.
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        if (isSupported(mFocusMode, parameters.getSupportedFocusModes())) {
            parameters.setFocusMode(mFocusMode);
        }
        if (isSupported(mFlashMode, parameters.getSupportedFlashModes())) {
            parameters.setFlashMode(mFlashMode);
        } else {
            // Cleared so that getFlashMode reports no mode when the requested one could not be
            // set.
            mFlashMode = null;
        }

        // The sensor is mounted at info.orientation; the display turns by the screen rotation.
        int degrees = 0;
        switch (((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so the screen rotation is added. For example,
            // sensor 270 with the display at ROTATION_90 gives (270+90)%360 = 0.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // For example, a back sensor mounted at 90 with the display at ROTATION_0 gives
            // (90-0+360)%360 = 90, so mRotation is 1 and the preview turns 90 degrees.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame takes its rotation in quarter turns from 0 to 3, and angle is always a multiple of
        // 90.
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);

        camera.setParameters(parameters);
        camera.setPreviewCallback((data, cam) -> {
            // A frame that arrives while the worker is busy is dropped rather than queued.
            if (!mProcessing.compareAndSet(false, true)) return;
            mProcessor.execute(() -> {
                try {
                    mDetector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                            .setId(mFrameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime())
                            .setRotation(mRotation)
                            .build());
                } finally {
                    // The flag is cleared in finally, so an exception thrown by the detector does
                    // not stop all later frames.
                    mProcessing.set(false);
                }
            });
        });
        return camera;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The distance is the sum of the width and height gaps. For a request of 1024x768,
            // 1280x720 scores 256+48=304 and 960x720 scores 64+48=112, so 960x720 wins. On a tie
            // the size listed first is kept.
            int diff = Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Ranges are in frames per second times 1000.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null) return null;
        // At 30 fps the target is 30000. The range [15000,30000] scores 15000 and [30000,30000]
        // scores 0, so the latter is chosen.
        int target = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static boolean isSupported(String mode, List<String> supported) {
        return mode != null && supported != null && supported.contains(mode);
    }
}
