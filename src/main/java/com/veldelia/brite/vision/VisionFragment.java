/*
 * Shows a bottom-sheet dialog with a back-camera preview that scans barcodes with a Mobile Vision
 * BarcodeDetector. Each result is sent through LocalBroadcastManager under the DATA_QR extra, with
 * the action picked from the tag the fragment was shown with. The order matters: setupDialog
 * builds the views, the sheet behavior and the camera source; onStart expands the sheet; onResume
 * starts the preview; onStop stops it; and onDestroy releases it. A detection or a back press
 * collapses the sheet, and the sheet callback then dismisses the dialog.
 */
package com.veldelia.brite.vision;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.veldelia.brite.R;
import com.veldelia.brite.utils.logger.Log;
import com.veldelia.brite.vision.camera.CameraSource;
import com.veldelia.brite.vision.camera.CameraSourcePreview;
import com.veldelia.brite.vision.camera.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;

public class VisionFragment extends BottomSheetDialogFragment implements BarcodeGraphicTracker.BarcodeUpdateListener {

    private final String TAG = VisionFragment.class.getName();
    /**
     * Request code given to the Google Play Services error dialog in startCameraSource.
     */
    private final int RC_HANDLE_GMS = 9001;

    /**
     * Gate checked by onBarcodeDetected and switched by detectionOn and detectionOff; it starts
     * out true, so results are broadcast.
     */
    private boolean isDetectionOn = true;

    /**
     * Extra key carrying the scanned displayValue, or an empty string when the user backs out.
     */
    public static final String DATA_QR = "data";

    public static final String ACTION_BAR_CODE = "Goodbits.brite.Barcode";
    public static final String ACTION_BIKE_NUMBER = "Goodbits.brite.BikeNumber";
    public static final String ACTION_PRIVATE_SYSTEM_CODE = "Goodbits.brite.PrivateSystemCode";
    public static final String ACTION_MECHANICAL_SYSTEM_CODE = "Goodbits.brite.MechanicalSystemCode";

    /**
     * Tags the fragment may be shown with; onBackPress and onBarcodeDetected map each one to the
     * matching ACTION_ broadcast.
     */
    public static final String TAG_SCAN_QR = "tag_scan_qr";
    public static final String TAG_SCAN_BIKE_NUMBER = "tag_scan_bike_number";
    public static final String TAG_SCAN_PRIVATE_SYSTEM_CODE = "tag_scan_private_system_code";
    public static final String TAG_SCAN_MECHANICAL_SYSTEM_CODE = "tag_scan_mechanical_system_code";

    /**
     * Set in onCreate from the fragment tag.
     */
    String ACTION_TAG;

    private ArrayList<String> detectedCodes = new ArrayList<>();

    /**
     * Assigned in setupDialog; onStart, onBackPress and onBarcodeDetected all use it, so they
     * depend on setupDialog having run.
     */
    BottomSheetBehavior mBehavior;
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    public VisionFragment() {

    }

    /**
     * Collapsed counts as closed here: the peek height is 0, so a collapsed sheet is fully
     * off-screen.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN ||
                            newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        try {
                            // dismiss can throw once the fragment's state has been saved, so the
                            // exception is printed rather than propagated.
                            dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACTION_TAG = getTag();
        if (ACTION_TAG == null) {
            ACTION_TAG = ACTION_BAR_CODE;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the sheet fully each time it starts, since with a peek height of 0 the collapsed
        // state shows nothing.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Re-arms the back-key handler so it works once per showing.
        backPressed = false;
        clearHistory();
    }

    private boolean backPressed = false;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.fragment_vision_scanner, null);
        dialog.setContentView(contentView);

        View flashButton = contentView.findViewById(R.id.imageView12);
        flashButton.setOnClickListener((view) -> {
            // Switches to torch when the current mode is null or off, and to off otherwise.
            String flashMode = mCameraSource.getFlashMode();
            if ((mCameraSource != null && flashMode == null)
                    || flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        });

        contentView.findViewById(R.id.back_btn).setOnClickListener((view) -> {
            onBackPress();
        });

        // The content view's parent is the dialog's bottom-sheet container, which owns the
        // behavior.
        mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        mBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
        mBehavior.setPeekHeight(0);

        mPreview = contentView.findViewById(R.id.preview);
        mGraphicOverlay = contentView.findViewById(R.id.graphicOverlay);

        // Builds the source with continuous autofocus and no flash; onResume starts it later.
        createCameraSource(true, false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A back press produces several key events; the flag lets only the first one
                // broadcast and collapse, and later ones return false so the dialog handles them
                // normally.
                if (keyCode == KeyEvent.KEYCODE_BACK && !backPressed) {
                    onBackPress();
                    backPressed = true;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Tells receivers that scanning ended without a result by sending the tag's action with an
     * empty DATA_QR, then collapses the sheet, which leads to dismissal through the sheet
     * callback.
     */
    private void onBackPress() {
        Intent intent = new Intent();

        switch (ACTION_TAG) {
            case TAG_SCAN_QR:
                intent.setAction(ACTION_BAR_CODE);
                break;
            case TAG_SCAN_BIKE_NUMBER:
                intent.setAction(ACTION_BIKE_NUMBER);
                break;
            case TAG_SCAN_PRIVATE_SYSTEM_CODE:
                intent.setAction(ACTION_PRIVATE_SYSTEM_CODE);
                break;
            case TAG_SCAN_MECHANICAL_SYSTEM_CODE:
                intent.setAction(ACTION_MECHANICAL_SYSTEM_CODE);
                break;
            default:
        }
        intent.putExtra(DATA_QR, "");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview is started on every resume and stopped in onStop.
        startCameraSource();
    }

    @Override
    public void onDestroy() {
        if (mPreview != null) {
            mPreview.release();
        }
        super.onDestroy();
    }

    /**
     * Empties detectedCodes; it runs from onStart and onActivityCreated.
     */
    public void clearHistory() {
        detectedCodes.clear();
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {

        Context context = getContext().getApplicationContext();

        // A barcode detector
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // MultiProcessor asks this factory for a tracker per detected barcode; each tracker draws
        // on mGraphicOverlay and reports back through this fragment's onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // isOperational is false while the detector's native dependencies are not yet on the
        // device.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Low storage is reported with its own message.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky storage-low intent if one is current,
            // so a non-null result means storage is low.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            Toast.makeText(getActivity(), hasLowStorage ? R.string.low_storage_error : R.string.error_qrcode_not_functional,
                    Toast.LENGTH_LONG).show();
            dismiss();
        }
        CameraSource.Builder cameraSourceBuilder = null;
        try {
            // Uses the back camera with a requested 1600x1024 preview at 15 frames per second.
            cameraSourceBuilder = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
                    .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_qrcode_not_functional,
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();

            dismiss();

        }
        String flashModeSelected = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;

        mCameraSource = cameraSourceBuilder
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(flashModeSelected)
                .build();
    }


    private void startCameraSource() throws SecurityException {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        // Shows the Play Services resolution dialog but still goes on to start the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
        }

        // On any start failure the source is released and a fresh one built. startCameraSource is
        // called only from onResume, so the new source runs from the next resume.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
                createCameraSource(true, false);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
                createCameraSource(true, false);

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Broadcasts the barcode's displayValue under the tag's action, then collapses the sheet,
     * which dismisses the dialog. The whole step is skipped while detection is switched off.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (isDetectionOn) {
            Intent intent = new Intent();

            switch (ACTION_TAG) {
                case TAG_SCAN_QR:
                    intent.setAction(ACTION_BAR_CODE);
                    break;
                case TAG_SCAN_BIKE_NUMBER:
                    intent.setAction(ACTION_BIKE_NUMBER);
                    break;
                case TAG_SCAN_PRIVATE_SYSTEM_CODE:
                    intent.setAction(ACTION_PRIVATE_SYSTEM_CODE);
                    break;
                case TAG_SCAN_MECHANICAL_SYSTEM_CODE:
                    intent.setAction(ACTION_MECHANICAL_SYSTEM_CODE);
                    break;
                default:
            }

            Log.v(TAG, "Barcode :" + barcode.displayValue);
            intent.putExtra(DATA_QR, barcode.displayValue);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the host turn broadcasting of detected barcodes back on after detectionOff.
     */
    public void detectionOn(){
        isDetectionOn = true;
    }

    public void detectionOff(){
        isDetectionOn = false;
    }
}
