package com.veldelia.brite.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests for storage and camera.
 */
public final class PermissionUtil {

    /** Request code of the camera permission; the screens resume their capture under it. */
    private static final int REQUEST_CAMERA = 123;

    private PermissionUtil() {
    }

    public static boolean haveWritePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestWritePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static boolean haveCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true when the camera may be used now; otherwise asks for it (request code 123).
     */
    public static boolean requestCameraPermissionIfNeeded(Activity activity) {
        if (haveCameraPermission(activity)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        return false;
    }
}
