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

    /**
     * Deletes an image file of the app. A path outside its folder, such as a picked picture of the
     * user's own, is left as it is.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.getParentFile() != null && file.getParentFile().equals(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES)))
            file.delete();
    }

    public static String getPath(Context context, Uri uri) {
        return RealPathUtils.getRealPath(context, uri);
    }
}
