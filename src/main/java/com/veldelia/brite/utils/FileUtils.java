package com.veldelia.brite.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.veldelia.brite.App;

import java.io.File;

/**
 * Image files of the app. They live in its external Pictures folder, which the FileProvider
 * "com.veldelia.brite.provider" shares with the camera app.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return a new, not yet existing image file, or null when the folder cannot be made
     */
    public static File getOutputMediaFile() {
        File dir = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) return null;
        return new File(dir, "IMG_" + System.nanoTime() + ".jpg");
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static String getPath(Context context, Uri uri) {
        return RealPathUtils.getRealPath(context, uri);
    }
}
