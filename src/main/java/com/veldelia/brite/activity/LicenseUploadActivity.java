/*
 * Lets the user enter a licence number and attach front and back photos, picked from the gallery
 * or taken with the camera, then uploads any new images through FileUploadS3 and sends the profile
 * update. A select tap goes through checkStorageCameraPermissions, which requests storage and then
 * camera permission one at a time. It runs the stored action once both are held, with
 * onRequestPermissionsResult re-entering it after each grant. onActivityResult stores the picked
 * or captured file as that side's pending path. update validates the form and chains uploads of
 * the pending sides, ending in uploadData, which saves the server's licence fields into
 * App.userData and finishes with RESULT_OK.
 */
package com.veldelia.brite.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.profile.ProfileUpdateRequest;
import com.veldelia.brite.api.profile.ProfileUpdateResponse;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.utils.FileUtils;
import com.veldelia.brite.utils.ImageUtils;
import com.veldelia.brite.utils.PermissionUtil;
import com.veldelia.brite.utils.RealPathUtils;
import com.veldelia.brite.utils.StringUtil;
import com.veldelia.brite.utils.logger.Log;
import com.veldelia.brite.utils.s3.FileUploadS3;
import com.veldelia.brite.views.BloomNewAlert;

import java.io.File;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LicenseUploadActivity extends BaseActivity {


    /**
     * CAPTURE and SELECT codes go to startActivityForResult and come back in onActivityResult. A
     * CAPTURE code is also parked in type while camera permission is pending. UPLOAD codes only
     * pick the side inside upload and never reach the system. The MY_PERMISSIONS codes are matched
     * in onRequestPermissionsResult.
     */
    private static final int CAPTURE_FRONT = 201;
    private static final int CAPTURE_BACK = 202;
    private static final int SELECT_FRONT = 203;
    private static final int SELECT_BACK = 204;
    private static final int UPLOAD_FRONT = 205;
    private static final int UPLOAD_BACK = 206;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 301;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 302;

    /**
     * A side whose path is set but whose file name is null still needs uploading. A finished
     * upload clears the path and sets the name, and a new image clears the name. Stored server
     * images set both.
     */
    private String licenceFrontPath = null, licenceBackPath = null,
            licenceFrontFileName = null, licenceBackFileName = null;

    /**
     * Holds the last select action so that onRequestPermissionsResult can run it again after a
     * grant. Each tap on a select button replaces it.
     */
    private Runnable runnable = null;

    /**
     * Holds the camera request code that is waiting for the PermissionUtil grant, with 0 meaning
     * none. It is set in selectFromOptions and reset after any RESULT_OK activity result.
     */
    private int type = 0;
    /**
     * Holds the output path given to the camera. getImageFromCamera sets it before launching, and
     * the CAPTURE cases of onActivityResult compress from it.
     */
    String tempPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_upload);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Fills in the stored licence before the listeners are attached, so an existing licence is
        // already locked when the user can interact.
        updateTexts();

        // The action is stored in runnable before the permission check, so that a grant arriving
        // later resumes the same side.
        findViewById(R.id.select_front).setOnClickListener(view -> {
            runnable = () -> selectFromOptions(SELECT_FRONT, CAPTURE_FRONT);
            checkStorageCameraPermissions(runnable);
        });

        findViewById(R.id.select_back).setOnClickListener(view -> {
            runnable = () -> selectFromOptions(SELECT_BACK, CAPTURE_BACK);
            checkStorageCameraPermissions(runnable);
        });

        findViewById(R.id.img_change).setOnClickListener(view -> onBackPressed());
        // Clearing both the path and the file name makes the side empty, so isValidAllFields
        // rejects the form until a new image is chosen.
        findViewById(R.id.img_back_close).setOnClickListener(view -> {
            licenceBackFileName = null;
            licenceBackPath = null;
            ((ImageView) findViewById(R.id.licence_back)).setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            findViewById(R.id.img_back_close).setVisibility(View.GONE);
        });
        findViewById(R.id.img_front_close).setOnClickListener(view -> {
            licenceFrontFileName = null;
            licenceFrontPath = null;
            ((ImageView) findViewById(R.id.licence_front)).setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            findViewById(R.id.img_front_close).setVisibility(View.GONE);
        });
    }

    /**
     * When a licence number is already stored, both sides count as uploaded. The path holds the
     * stored image address, and the file name is its last '/' segment. For example, a stored front
     * of a/b/front.jpg gives licenceFrontFileName "front.jpg", so update skips uploading and sends
     * that name again.
     */
    private void updateTexts() {
        setTextString(R.id.licence_no, App.userData.getLicenceNumber());
        if (!App.userData.getLicenceNumber().isEmpty()) {
            if (!App.userData.getLicenceFront().isEmpty())
                Glide.with(this).load(App.userData.getLicenceFront()).placeholder(new ColorDrawable(Color.BLACK))
                        .transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(R.id.licence_front));
            if (!App.userData.getLicenceBack().isEmpty())
                Glide.with(this).load(App.userData.getLicenceBack()).placeholder(new ColorDrawable(Color.BLACK))
                        .transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(R.id.licence_back));

            // Once a licence number exists, the number and the image pickers are read-only.
            findViewById(R.id.licence_no).setEnabled(false);
            findViewById(R.id.select_front).setEnabled(false);
            findViewById(R.id.select_back).setEnabled(false);

            licenceFrontPath = App.userData.getLicenceFront();
            licenceBackPath = App.userData.getLicenceBack();
            String[] frontParts = App.userData.getLicenceFront().split("/");
            String[] backParts = App.userData.getLicenceBack().split("/");
            licenceFrontFileName = frontParts[frontParts.length - 1];
            licenceBackFileName = backParts[backParts.length - 1];
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so the caller sees a cancel. Only uploadData's success path sets
        // RESULT_OK, and it then finishes without coming through here.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * The view is passed down the whole upload chain, only as the anchor for snackbars.
     */
    public void update(final View view) {
        if (!isValidAllFields(view)) return;
        // A pending front image starts the chain front, then a pending back, then uploadData; a
        // pending back alone starts at the back. Otherwise the profile is sent with the current
        // file names.
        if (licenceFrontFileName == null && licenceFrontPath != null) {
            // The dialog is shown once here, and the upload's progress callback re-shows it with
            // its own text.
            showProgressDialog(getString(R.string.uploading));
            upload(UPLOAD_FRONT, view);
        } else if (licenceBackFileName == null && licenceBackPath != null) {
            showProgressDialog(getString(R.string.uploading));
            upload(UPLOAD_BACK, view);
        } else
            uploadData(view);
    }

    /**
     * The request carries file names, not local paths: licenceFront and licenceBack are the names
     * set by upload or by updateTexts. Email and the two name fields are copied as stored in
     * App.userData.
     */
    private void uploadData(final View view) {
        showProgressDialog(getString(R.string.profile_updating));

        API.Profile api = App.retrofit.create(API.Profile.class);
        ProfileUpdateRequest profile = new ProfileUpdateRequest();
        profile.email = App.userData.getEmail();
        profile.firstName = App.userData.getFirstName();
        profile.lastName = App.userData.getLastName();
        // Whitespace is stripped at both ends, so "  AB123 " becomes "AB123".
        profile.licenceNo = getTextString(R.id.licence_no).replaceAll("^\\s+", "").trim();
        profile.licenceFront = licenceFrontFileName;
        profile.licenceBack = licenceBackFileName;

        // The launching intent's "system" extra is saved before the request is sent, whatever its
        // outcome.
        App.userData.saveSystemName(getIntent().getStringExtra("system"));

        api.updateProfile(profile).enqueue(new Callback<ProfileUpdateResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileUpdateResponse> call, @NonNull Response<ProfileUpdateResponse> response) {
                dismissProgressDialog();
                if (response.isSuccessful() && response.body() != null) {

                    // Null licence fields are stored as empty strings because updateTexts calls
                    // isEmpty on them. An exception while copying is printed, and the success path
                    // still continues.
                    try {
                        App.userData.setLicenceNumber(response.body().getData().getLicenseNumber() == null ? "" : response.body().getData().getLicenseNumber());
                        App.userData.setLicenceFront(response.body().getData().getLicenseFront() == null ? "" : response.body().getData().getLicenseFront());
                        App.userData.setLicenceBack(response.body().getData().getLicenseBack() == null ? "" : response.body().getData().getLicenseBack());
                        App.userData.setCanRideEscooter(response.body().getData().getRide_escooter());
                        if (response.body().getData().getRide_escooter_message() != null)
                            App.userData.setRide_escooter_message(response.body().getData().getRide_escooter_message());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Snackbar.make(view, R.string.profile_update_success, Snackbar.LENGTH_LONG).show();

                    // The names are cleared, then updateTexts rebuilds them from the user data
                    // just saved, before the activity finishes.
                    licenceFrontFileName = null;
                    licenceBackFileName = null;
                    updateTexts();
                    setResult(RESULT_OK);
                    finish();

                } else {
                    // The activity stays open. Sides already uploaded keep their names with null
                    // paths, so a retry through update skips them.
                    showAPIError(response, getCurrentFocus());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ProfileUpdateResponse> call, @NonNull Throwable t) {
                // On a transport failure the dialog is only dismissed, and the form keeps its
                // current paths and names.
                dismissProgressDialog();
            }
        });
    }

    public boolean isValidAllFields(View view) {
        // Checks run in order, licence number first and then both images (picked or uploaded),
        // and only the first failure is shown.
        if (getTextString(R.id.licence_no).trim().isEmpty()) {
            showSnackBar(view, getString(R.string.error_enter_license));
        } else if ((licenceFrontPath == null && licenceFrontFileName == null) || (licenceBackPath == null && licenceBackFileName == null)) {
            showSnackBar(view, getString(R.string.error_upload_license_images));
        } else
            return true;
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks change nothing, including the parked type.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_FRONT:
                    // The path returned by compressImage, not the raw camera file, becomes the
                    // pending upload for this side.
                    licenceFrontPath = ImageUtils.compressImage(tempPath, false, true);
                    licenceFrontFileName = null;
                    Glide.with(this).load(licenceFrontPath).into((ImageView) findViewById(R.id.licence_front));
                    findViewById(R.id.img_front_close).setVisibility(View.VISIBLE);
                    break;
                case CAPTURE_BACK:
                    licenceBackPath = ImageUtils.compressImage(tempPath, false, true);
                    licenceBackFileName = null;
                    Glide.with(this).load(licenceBackPath).into((ImageView) findViewById(R.id.licence_back));
                    findViewById(R.id.img_back_close).setVisibility(View.VISIBLE);
                    break;
                case SELECT_FRONT:
                    // A result without data is ignored, and the early return also skips the reset
                    // of type below.
                    if (intent == null) return;
                    // The previous image is deleted before being replaced if it is a file the app
                    // made; FileUtils.deleteFile leaves any other.
                    if (licenceFrontPath != null && !licenceFrontPath.isEmpty()) FileUtils.deleteFile(licenceFrontPath);
                    licenceFrontFileName = null;
                    try {
                        Uri uri = intent.getData();
                        // The upload later uses the path resolved from the content Uri, while the
                        // preview loads the Uri directly. If resolving throws, licenceFrontPath
                        // keeps its previous value and the file name stays null.
                        licenceFrontPath = RealPathUtils.getRealPath(this, uri);
                        ImageView image = findViewById(R.id.licence_front);
                        Glide.with(this).load(uri).into(image);
                        findViewById(R.id.img_front_close).setVisibility(View.VISIBLE);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SELECT_BACK:
                    if (intent == null) return;
                    if (licenceBackPath != null && !licenceBackPath.isEmpty()) FileUtils.deleteFile(licenceBackPath);
                    licenceBackFileName = null;
                    try {
                        Uri uri = intent.getData();
                        licenceBackPath = RealPathUtils.getRealPath(this, uri);
                        ImageView image = findViewById(R.id.licence_back);
                        Glide.with(this).load(uri).into(image);
                        findViewById(R.id.img_back_close).setVisibility(View.VISIBLE);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // After any successful result, no camera launch is waiting any more.
            type = 0;
        }
    }

    /**
     * Index 0 of the two-item chooser opens the gallery with the SELECT code, and index 1 opens
     * the camera with the CAPTURE code.
     */
    private void selectFromOptions(int gallery, int camera) {
        CharSequence[] items = {getString(R.string.text_gallery), getString(R.string.text_cam)};
        BloomNewAlert alert = BloomNewAlert.Companion.newInstance(this);
        alert.setCancelable(false);
        alert.withTitle(R.string.pic_frm);
        alert.setItems(items, (dialogInterface, i) -> {
            switch (i) {
                case 0:
                    selectPicFromGallery(gallery);
                    break;
                case 1:
                    // When camera permission is not yet held, the CAPTURE code is parked in type.
                    // The camera then opens from onRequestPermissionsResult once permission is
                    // granted.
                    if (PermissionUtil.requestCameraPermissionIfNeeded(LicenseUploadActivity.this))
                        getImageFromCamera(camera);
                    else
                        type = camera;

                    break;
            }
        });
        alert.withPositiveButton(getString(R.string.str_cancel), () -> nothing());
        alert.show();
    }

    /**
     * The Unit return lets these be the body of the Kotlin lambda given to withPositiveButton.
     * They reuse the same request codes, so their results reach the same branches of
     * onRequestPermissionsResult.
     */
    private Unit showStoragePermission() {
        ActivityCompat.requestPermissions(LicenseUploadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
        return Unit.INSTANCE;
    }

    private Unit showCameraPermission() {
        ActivityCompat.requestPermissions(LicenseUploadActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        return Unit.INSTANCE;
    }

    /**
     * Only one permission is requested per call, with storage settled before camera. The stored
     * action runs only when both are granted, and a denial ends the chain without running it. When
     * a rationale is due, a toast and a dialog explain first, and the request is sent from the
     * dialog's OK button.
     */
    private void checkStorageCameraPermissions(final Runnable runnable) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Please grant STORAGE permission", Toast.LENGTH_SHORT).show();
                BloomNewAlert alert = BloomNewAlert.Companion.newInstance(this, "Please grant STORAGE permission");
                alert.withPositiveButton(getString(R.string.str_ok), () -> showStoragePermission());
                alert.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Please grant CAMERA permission", Toast.LENGTH_SHORT).show();
                BloomNewAlert alert = BloomNewAlert.Companion.newInstance(this, "Please grant CAMERA permission");
                alert.withPositiveButton(getString(R.string.str_ok), () -> showCameraPermission());
                alert.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * The picked image comes back as the intent's data in onActivityResult under the given
     * requestCode.
     */
    void selectPicFromGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    /**
     * Here the type parameter is UPLOAD_FRONT or UPLOAD_BACK and hides the field of the same name.
     * The chosen side's pending path is passed to execute, and the listener callbacks decide the
     * next step.
     */
    private void upload(final int type, final View view) {
        String path = (type == UPLOAD_FRONT ? licenceFrontPath : licenceBackPath);
        new FileUploadS3(this, new FileUploadS3.FileUploadListener() {
            @Override
            public void onUploadCompleted(String fileName) {
                // Nulling the path and setting the name marks this side as uploaded. A finished
                // front upload moves on to a pending back, and otherwise (or after the back) sends
                // the profile.
                if (type == UPLOAD_FRONT) {
                    licenceFrontPath = null;
                    licenceFrontFileName = fileName;
                    if (licenceBackFileName == null && licenceBackPath != null) upload(UPLOAD_BACK, view);
                    else uploadData(view);
                } else {
                    licenceBackPath = null;
                    licenceBackFileName = fileName;
                    uploadData(view);
                }
            }

            @Override
            public void onUploadFailed() {
                // The dialog switches to a try-again message and closes after 1000 ms. Paths stay
                // set and names stay null, so pressing update again retries the same sides.
                showProgressDialog(getString(R.string.image_failed), BloomAnimations.TRY_AGAIN);
                dismissProgressDialogDelayed(1000);
            }

            @Override
            public void onProgressUpdate(int percentage) {
                // The percentage is ignored, and each progress update re-shows the same fixed
                // message.
                showProgressDialog("We are uploading your license for safe keeping");
            }
        }, StringUtil.getDeviceId(this)).execute(path);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted permission request delivers empty results
        if (grantResults.length == 0) return;

        // Storage and camera grants both re-enter checkStorageCameraPermissions with the saved
        // runnable, which then checks the next permission or runs the action. A denial does
        // nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStorageCameraPermissions(runnable);
            }
        }

        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStorageCameraPermissions(runnable);
            }
        }

        // camera permission requested through PermissionUtil
        if (requestCode == 123) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // type holds the CAPTURE code parked by selectFromOptions, and 0 means no camera
                // launch is waiting.
                if (type != 0)
                    getImageFromCamera(type);
            }
        }
    }

    /**
     * The output file is exposed through the app's FileProvider authority so that the camera app
     * can write to it. Its path is kept in tempPath for onActivityResult, and the type argument
     * becomes the request code.
     */
    private void getImageFromCamera(int type) {
        File file = FileUtils.getOutputMediaFile();
        Uri uri = FileProvider.getUriForFile(this, "com.veldelia.brite.provider", file);
        tempPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the image file
        startActivityForResult(intent, type);
        Log.v("File : " + file.getAbsolutePath());
    }
}
