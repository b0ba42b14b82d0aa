/*
 * Uploads one local file to an S3 bucket in the background and reports completion, progress and
 * failure through a FileUploadListener. The constructor builds an S3 client from the credentials
 * held in App.creds and wraps it in a TransferUtility. doInBackground takes the first path,
 * derives the object key from the device id, the current time and the file's extension, and checks
 * connectivity before starting the transfer. From then on, the transfer's state, progress and
 * error callbacks drive the listener; the task's own result is always null.
 */
package com.veldelia.brite.utils.s3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.veldelia.brite.App;
import com.veldelia.brite.utils.logger.Log;

import java.io.File;

public class FileUploadS3 extends AsyncTask<String, String, String> {

    /**
     * Holds the device id passed to the constructor and becomes the prefix of every uploaded object
     * key.
     */
    private final String DEVICE_ID;
    private FileUploadListener uploadListener;
    private File inputFile;
    private String uploadFileName;
    private Context mContext;
    private TransferUtility util;

    public FileUploadS3(Context context, FileUploadListener listener, String deviceId) {

        this.uploadListener = listener;
        // Credentials are read from App.creds each time a task is constructed, so a task created
        // after they change uses the new values.
        BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(App.creds.getAccess(), App.creds.getSecret());
        AmazonS3Client s3Client = new AmazonS3Client(basicAWSCredentials);
        // The endpoint can be overridden through the JVM system property brite.s3Endpoint; without
        // it, the default S3 host is used.
        s3Client.setEndpoint(System.getProperty("brite.s3Endpoint", "s3.amazonaws.com"));
        DEVICE_ID = deviceId;
        this.mContext = context;
        util = new TransferUtility(s3Client, context);
    }

    /**-----------------------------------------------------------------
     * AsyncTask Calls
     *-----------------------------------------------------------------*/
    @Override
    protected String doInBackground(String... filePaths) {

        // Only the first path is used and any others are ignored. Executing with no argument
        // throws ArrayIndexOutOfBoundsException here.
        inputFile = new File(filePaths[0]);

        // The key is built once per run. For example, device id "abc", a clock reading of 1234 ms
        // and the file "photo.jpg" give "abc-1234.jpg".
        uploadFileName = getUploadFileName(inputFile.getName());

        if (isNetworkAvailable(mContext)) {


            try {
                // startUploadingProcess already catches its own exceptions and notifies the
                // listener, so this catch only prints anything that escapes it.
                startUploadingProcess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Toasts and the listener's failure must be given on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(mContext, "No network access", Toast.LENGTH_LONG).show();
                uploadListener.onUploadFailed();
            });
        }

        return null;
    }

    /**-----------------------------------------------------------------
     * PRIVATE HELPERS
     *-----------------------------------------------------------------*/

    private void startUploadingProcess() {

        try {
            // upload returns an observer at once; the transfer itself proceeds inside
            // TransferUtility and reports back through the listener attached below.
            TransferObserver observer = util.upload(App.creds.getBucket(), uploadFileName, inputFile);
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.e("TaG",id+"\n");
                    Log.e("TaG",state.toString());
                    // Only COMPLETED is forwarded as success. Every other state is only logged
                    // here.
                    if (state.equals(TransferState.COMPLETED)) {
                        uploadListener.onUploadCompleted(uploadFileName);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // The percentage is truncated: 512 of 2048 bytes gives 25.0, which becomes 25.
                    // With bytesTotal 0, the double division yields NaN (cast to 0) or Infinity
                    // (cast to Integer.MAX_VALUE).
                    int percentDone = (int) getPercentageProgress(bytesCurrent, bytesTotal);
                    uploadListener.onProgressUpdate(percentDone);
                }

                @Override
                public void onError(int id, Exception ex) {
                    uploadListener.onUploadFailed();
                }


            });
        } catch (Exception e) {
            e.printStackTrace();
            // This failure is reported on the thread running doInBackground, whereas the
            // no-network failure is posted to the main thread.
            uploadListener.onUploadFailed();
        }

    }

    /**
     * The dot is kept, so "photo.jpg" gives ".jpg"; a name without a dot gives "".
     */
    private String getFileExtension(String filePath) {

        return filePath.lastIndexOf(".") < 0 ? "" : filePath.substring(filePath.lastIndexOf("."));

    }

    /**
     * Despite the parameter name, only the extension of the given name is kept; the rest of the
     * key comes from the device id and the clock.
     */
    private String getUploadFileName(String filePath) {

        return DEVICE_ID + "-" + System.currentTimeMillis() + getFileExtension(filePath);
    }

    //Checking internet connection
    public boolean isNetworkAvailable(Context context) {

        NetworkInfo networkInfo = getNetworkInfo(context);

        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return (networkInfo != null && networkInfo.isConnected());
    }

    //Getting network information
    public NetworkInfo getNetworkInfo(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * The result lies between 0 and 100 while bytesCurrent does not exceed bytesTotal.
     */
    private double getPercentageProgress(long bytesCurrent, long bytesTotal) {

        return ((double) bytesCurrent / bytesTotal) * 100;
    }

    //Callback Interface
    public interface FileUploadListener {

        /**
         * fileName is the generated object key, not the local file's name.
         */
        void onUploadCompleted(String fileName);

        void onProgressUpdate(int percentProgress);

        void onUploadFailed();

    }
}
