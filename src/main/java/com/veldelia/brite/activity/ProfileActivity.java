/*
 * Shows the user's profile from App.userData and lets them edit their names, email and licence
 * number, and pick or take photos of the licence front and back. Saving validates the form,
 * uploads any new photo through FileUploadS3 (front before back), then sends a
 * ProfileUpdateRequest through Retrofit and writes the reply back into App.userData. Photo state
 * lives in a local-path and server-file-name pair per side, shared by the picker results, the
 * upload chain and the request. Choosing a photo first passes a storage and then a camera
 * permission check, and a stored Runnable resumes the choice once the permissions are granted.
 */
package com.veldelia.brite.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.profile.ProfileUpdateRequest;
import com.veldelia.brite.api.profile.ProfileUpdateResponse;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.utils.DimenUtils;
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

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class ProfileActivity extends BaseActivity {

    /**
     * Permission request codes; onRequestPermissionsResult matches on them to continue the
     * permission chain.
     */
    private final static int MY_PERMISSIONS_REQUEST_STORAGE = 301;
    private final static int MY_PERMISSIONS_REQUEST_CAMERA = 302;
    /**
     * Activity result codes: the capture and select codes pick the side and the image source in
     * onActivityResult, and the upload codes pick the side in upload().
     */
    private final static int CAPTURE_FRONT = 201;
    private final static int CAPTURE_BACK = 202;
    private final static int SELECT_FRONT = 203;
    private final static int SELECT_BACK = 204;
    private final static int UPLOAD_FRONT = 205;
    private final static int UPLOAD_BACK = 206;
    /**
     * A non-null path with a null file name means a new local photo that is not yet uploaded. That
     * state starts the upload chain in update(). A new photo clears the name.
     */
    private String licenceFrontPath = null;
    /**
     * Same meaning as the front pair: a non-null path with a null name is a back photo waiting to
     * be uploaded.
     */
    private String licenceBackPath = null;
    private String licenceFrontFileName = null;
    private String licenceBackFileName = null;
    /**
     * Action to run once both permissions are held; kept in a field so onRequestPermissionsResult
     * can resume it after the user answers a prompt.
     */
    private Runnable runnable = null;
    /**
     * Capture code waiting for the camera permission asked for from the source dialog; 0 means
     * nothing is waiting.
     */
    private int pendingCameraRequest=0;
    /**
     * File path the camera app was told to write to, read back in onActivityResult to build the
     * compressed photo.
     */
    String tempPath=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        updateTexts();
        EditText fname = findViewById(R.id.textFirstName);
        final EditText lname = findViewById(R.id.textLastName);
        TextView note=findViewById(R.id.txtNote);
        String noteTxt=note.getText().toString();
        // The whole note is drawn at 16dp converted to pixels, and then the part after the colon
        // is shrunk to 12dp.
        note.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.INSTANCE.dpToPx(16) * 1.0F);
        // split(":")[1] is the text between the first and second colon, so the note string must
        // contain a colon or this throws.
        note.setText(decreaseFontSize(noteTxt,noteTxt.split(":")[1],DimenUtils.INSTANCE.dpToPx(12)));
        fname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Leading spaces are removed as they are typed. The setText call fires this
                // watcher again, but the new text no longer starts with a space, so it stops
                // there. The cursor is then moved to the end.
                if (editable.toString().startsWith(" ")) {
                    fname.setText(editable.toString().replaceAll("^\\s+", ""));
                    fname.setSelection(fname.getText().length());
                }

            }
        });
        //add TextWatcher in last name
        lname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().startsWith(" ")) {
                    lname.setText(editable.toString().replaceAll("^\\s+", ""));
                    lname.setSelection(lname.getText().length());
                }

            }
        });
        // The side is fixed when the Runnable is built, so the same permission check serves both
        // buttons.
        findViewById(R.id.select_front).setOnClickListener(v -> {
            runnable=() -> selectFromOptions(SELECT_FRONT,CAPTURE_FRONT);
            checkStorageCameraPermissions(runnable);

        });
        findViewById(R.id.select_back).setOnClickListener(v -> {
            runnable=() -> selectFromOptions(SELECT_BACK,CAPTURE_BACK);
            checkStorageCameraPermissions(runnable);
        });

        // updateTexts() runs after the fields are enabled. It reloads the stored values over any
        // unsaved edits, and when a licence number is stored it disables the licence number and
        // photo buttons again.
        findViewById(R.id.ic_edit).setOnClickListener(v -> {
            fname.setEnabled(true);
            lname.setEnabled(true);
            findViewById(R.id.textEmail).setEnabled(true);
            findViewById(R.id.licence_no).setEnabled(true);
            findViewById(R.id.select_front).setEnabled(true);
            findViewById(R.id.select_back).setEnabled(true);
            updateTexts();
            findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
        });
    }

    /**
     * Fills the form from App.userData. When a licence number is stored, it loads both photo URLs
     * with a black placeholder and locks the licence inputs. It then sets each path to its URL and
     * each name to the URL's last segment, so update() treats both photos as already uploaded.
     */
    private void updateTexts() {
        setTextString(R.id.textFirstName, App.userData.getFirstName());
        setTextString(R.id.textLastName, App.userData.getLastName());
        setTextString(R.id.textMobile, App.userData.getMobile());
        setTextString(R.id.textEmail, App.userData.getEmail());
        setTextString(R.id.licence_no, App.userData.getLicenceNumber());

         if(!App.userData.getLicenceNumber().isEmpty()){
              if(!App.userData.getLicenceFront().isEmpty()) {
                  Glide.with(this)
                          .load(App.userData.getLicenceFront())
                          .placeholder(new ColorDrawable(Color.BLACK))
                          .transition(withCrossFade())
                          .into((ImageView) findViewById(R.id.licence_front));
              }
              if(!App.userData.getLicenceBack().isEmpty()) {
                  Glide.with(this)
                          .load(App.userData.getLicenceBack())
                          .placeholder(new ColorDrawable(Color.BLACK))
                          .transition(withCrossFade())
                          .into((ImageView) findViewById(R.id.licence_back));
              }
             findViewById(R.id.licence_no).setEnabled(false);
             findViewById(R.id.select_front).setEnabled(false);
             findViewById(R.id.select_back).setEnabled(false);
             licenceFrontPath=App.userData.getLicenceFront();
             licenceBackPath=App.userData.getLicenceBack();
             String[] frontParts=App.userData.getLicenceFront().split("/");
             String[] backParts=App.userData.getLicenceBack().split("/");
             // Last segment after splitting on "/": "a/b/front.jpg" gives "front.jpg". An empty
             // URL gives "", so the name is non-null and no upload is started.
             licenceFrontFileName = frontParts[frontParts.length - 1];
             licenceBackFileName = backParts[backParts.length - 1];
          }
        // The whole licence section is shown only when the stored user data says a licence is
        // required.
        if(App.userData.isLicenseRequired()){
            findViewById(R.id.license_lay).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.license_lay).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation runs first. If a new photo is pending, upload() goes front, then a pending back,
     * then uploadData(), and this call returns without sending the profile.
     */
    public void update(View view) {
        if (!isValidAllFields(view)) {
            return;
        }

        // A pending back follows the front inside upload(), or goes alone when only it is pending.
        if (licenceFrontFileName == null && licenceFrontPath!=null) {
            showProgressDialog(getString(R.string.uploading));
            upload(UPLOAD_FRONT,view);
            return;
        }
        if (licenceBackFileName == null && licenceBackPath != null) {
            showProgressDialog(getString(R.string.uploading));
            upload(UPLOAD_BACK, view);
            return;
        }

        uploadData(view);
    }
    /**
     * Sends the profile. The photo fields carry server file names, which come either from the
     * upload chain or from the last segment of the stored URLs. Leading and trailing whitespace is
     * stripped from the names and the licence number, but not from the email.
     */
    private void uploadData(View view){
        showProgressDialog(getString(R.string.profile_updating));
        final API.Profile profile = App.retrofit.create(API.Profile.class);
        final ProfileUpdateRequest request = new ProfileUpdateRequest();

        request.email = getTextString(R.id.textEmail);
        request.firstName = getTextString(R.id.textFirstName).replaceAll("^\\s+", "").trim();
        request.lastName = getTextString(R.id.textLastName).replaceAll("^\\s+", "").trim();
        request.licenceNo = getTextString(R.id.licence_no).replaceAll("^\\s+", "").trim();
        request.licenceFront = licenceFrontFileName;
        request.licenceBack = licenceBackFileName;
        Call<ProfileUpdateResponse> call = profile.updateProfile(request);

        call.enqueue(new Callback<ProfileUpdateResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileUpdateResponse> call, @NonNull Response<ProfileUpdateResponse> response) {
                dismissProgressDialog();
                // Success needs both a 2xx code and a parsed body. Anything else goes to
                // showAPIError.
                if (response.isSuccessful() && response.body() != null) {
                    // The names and email are saved from the request as sent, while the licence
                    // values are taken from the server's reply.
                    App.userData.saveFirstName(request.firstName);
                    App.userData.saveLastName(request.lastName);
                    App.userData.saveEmail(request.email);

                    try {
                        // A null licence value from the server is stored as "". If getData() is
                        // null, the exception is caught below, the remaining licence fields keep
                        // their earlier values, and the success message is still shown.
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
                    // The names are cleared, and updateTexts() rebuilds them from the newly saved
                    // URLs. If the saved licence number is empty, they stay null.
                    licenceBackFileName = null;
                    licenceFrontFileName = null;
                    updateTexts();
                } else {
                    showAPIError(response, getCurrentFocus());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ProfileUpdateResponse> call, @NonNull Throwable t) {
                // A network failure only closes the progress dialog; no message is shown.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Names need at least 3 characters after trimming. Both licence photos (picked or uploaded) are
     * required only when a licence number has been typed. Only the first failing rule is reported.
     */
    public boolean isValidAllFields(View view) {
        // "<= 2" means at least 3 characters are needed: "  Al " trims to "Al" (2) and is
        // rejected.
        if (getTextString(R.id.textFirstName).replaceAll("^\\s+", "").trim().length() <= 2) {
            showSnackBar(view, getString(R.string.error_first_name_invalid));
        } else if (getTextString(R.id.textLastName).replaceAll("^\\s+", "").trim().length() <= 2) {
            showSnackBar(view, getString(R.string.error_last_name_invalid));
        } else if (!StringUtil.isEmailValid(getTextString(R.id.textEmail))) {
            showSnackBar(view, getString(R.string.error_email_invalid));
        } else if (!getTextString(R.id.licence_no).trim().isEmpty() && ((licenceFrontPath == null && licenceFrontFileName == null) || (licenceBackPath == null && licenceBackFileName == null))) {
            showSnackBar(view, getString(R.string.error_upload_license_images));
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker or camera returns no OK result, so the earlier photo state is kept.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_FRONT:
                    // tempPath was set by getImageFromCamera before the camera started. The
                    // compressed copy becomes the local path, and clearing the name marks it for
                    // upload.
                    licenceFrontPath = ImageUtils.compressImage(tempPath, false, true);
                    licenceFrontFileName = null;
                    Glide.with(this).load(licenceFrontPath)
                            .into((ImageView) findViewById(R.id.licence_front));
                    break;
                case CAPTURE_BACK:
                    licenceBackPath = ImageUtils.compressImage(tempPath, false, true);
                    licenceBackFileName = null;
                    Glide.with(this).load(licenceBackPath)
                            .into((ImageView) findViewById(R.id.licence_back));
                    break;
                case SELECT_FRONT:
                    // The early return also skips the reset of pendingCameraRequest at the end of
                    // this method.
                    if (intent == null) {
                        return;
                    } else {
                        // Whatever path was held before is passed to FileUtils.deleteFile before
                        // the newly picked image replaces it. Only a file the app made is deleted.
                        if (licenceFrontPath != null && !licenceFrontPath.isEmpty()) {
                            FileUtils.deleteFile(licenceFrontPath);
                        }
                        licenceFrontFileName = null;
                        try {
                            // The preview is loaded from the content Uri, while the file path
                            // resolved from it is what upload() later sends.
                            Uri imageUrl = intent.getData();
                            licenceFrontPath = RealPathUtils.getRealPath(this, imageUrl);
                            ImageView iv = findViewById(R.id.licence_front);
                            Glide.with(this).load(imageUrl).into(iv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    break;
                case SELECT_BACK:
                    if (intent == null) {
                        return;
                    } else {
                        if (licenceBackPath != null && !licenceBackPath.isEmpty()) {
                            FileUtils.deleteFile(licenceBackPath);
                        }
                        licenceBackFileName = null;
                        try {
                            Uri imageUrl = intent.getData();
                            licenceBackPath = RealPathUtils.getRealPath(this, imageUrl);
                            ImageView iv = findViewById(R.id.licence_back);
                            Glide.with(this).load(imageUrl).into(iv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
            }
            // Cleared after any OK result, so a later grant of the camera permission does not
            // start the camera again.
            pendingCameraRequest=0;
        }

    }

    /**
     * Looks up the file path for a MediaStore Uri from the DATA column of the first row. It
     * expects the query to return a cursor with at least one row.
     */
    public String getRealPathFromURI(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Item 0 is the gallery and item 1 the camera. The dialog cannot be cancelled by touch, so the
     * user leaves it by choosing an item or pressing the cancel button.
     */
    private void selectFromOptions(final int galleryRequest, final int cameraRequest) {
        final CharSequence[] options = new CharSequence[]{getString(R.string.text_gallery), getString(R.string.text_cam)};

        BloomNewAlert alertDialog = BloomNewAlert.Companion.newInstance(this);
        alertDialog.setCancelable(false);
        alertDialog.withTitle(R.string.pic_frm);
        alertDialog.setItems(options, (dialog, item) -> {
            switch (item) {
                case 0:
                    selectPicFromGallery(galleryRequest);
                    break;
                case 1:
                    // When this call returns true, the camera opens at once. Otherwise the capture
                    // code is kept so that onRequestPermissionsResult can open the camera after
                    // the grant.
                    if(PermissionUtil.requestCameraPermissionIfNeeded(this)){
                        getImageFromCamera(cameraRequest);
                    }else{
                        pendingCameraRequest=cameraRequest;
                    }
                    break;
            }
        });
        alertDialog.withPositiveButton(getString(R.string.str_cancel), () -> nothing());
        alertDialog.show();
    }

    /**
     * Returns Unit.INSTANCE so the call can serve as the body of the alert button's Kotlin
     * function-typed callback.
     */
    private Unit showStoragePermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                MY_PERMISSIONS_REQUEST_STORAGE);
        return Unit.INSTANCE;
    }

    private Unit showCameraPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.CAMERA
                },
                MY_PERMISSIONS_REQUEST_CAMERA);
        return Unit.INSTANCE;
    }

    /**
     * Checks storage first and camera second, and runs the action only when both are granted. Each
     * grant reported to onRequestPermissionsResult calls back here, so a run with nothing granted
     * goes: ask storage, granted, ask camera, granted, run. A denial ends the chain.
     */
    private void checkStorageCameraPermissions(Runnable runnable){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a toast and an alert explain the
            // reason, and the permission is asked for only from the alert's OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Please grant STORAGE permission", Toast.LENGTH_SHORT).show();
                BloomNewAlert alertDialog = BloomNewAlert.Companion.newInstance(this,
                        "Please grant STORAGE permission");
                alertDialog.withPositiveButton(getString(R.string.str_ok), () -> showStoragePermission());
                alertDialog.show();
                // Show an explanation to the user; the permission is requested again from the alert's button.

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else {
            // Storage permission has already been granted
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "Please grant CAMERA permission", Toast.LENGTH_SHORT).show();
                    BloomNewAlert alertDialog = BloomNewAlert.Companion.newInstance(this,
                            "Please grant CAMERA permission");
                    alertDialog.withPositiveButton(getString(R.string.str_ok), () -> showCameraPermission());
                    alertDialog.show();
                    // Show an explanation to the user; the permission is requested again from the alert's button.

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            } else {
                // Permissions have already been granted
                if(runnable!=null) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Method to select photo from gallery
     */

    void selectPicFromGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    /**
     * Uploads one side. On completion, the front chains into a pending back (else uploadData())
     * and the back chains into uploadData().
     */
    private void upload(final int uploadType, final View view) {

        // The side is chosen by the upload code. The path may be a compressed camera file or a
        // path resolved from a gallery Uri.
        String fileLocalPath = uploadType == UPLOAD_FRONT ? licenceFrontPath : licenceBackPath;
        FileUploadS3 fileUploadS3 = new FileUploadS3(this, new FileUploadS3.FileUploadListener() {
            @Override
            public void onUploadCompleted(String fileName) {
                // The local path is cleared and the server file name stored. This is what stops
                // update() from uploading the same photo again. The back follows only if pending.
                if (uploadType == UPLOAD_FRONT) {
                    licenceFrontPath = null;
                    licenceFrontFileName = fileName;
                    if (licenceBackFileName == null && licenceBackPath != null) upload(UPLOAD_BACK,view);
                    else uploadData(view);
                } else {
                    licenceBackPath = null;
                    licenceBackFileName = fileName;
                    uploadData(view);
                }
            }

            @Override
            public void onUploadFailed() {
                // On failure the state is left unchanged, so the next update() retries the same
                // side. If the front had already succeeded, its name is set and only the back is
                // sent again.
                showProgressDialog(getString(R.string.image_failed), BloomAnimations.TRY_AGAIN);
                dismissProgressDialogDelayed(1000L);
            }

            @Override
            public void onProgressUpdate(int progress) {
                // The progress value is not used; only a label naming the side being uploaded is
                // shown.
                showProgressDialog("Uploading " + (uploadType == UPLOAD_FRONT ? "License front image " : "License back image "));
            }
        }, StringUtil.getDeviceId(this));
        fileUploadS3.execute(fileLocalPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-entering the check asks for the next missing permission, or runs the stored
                // action once both are held.
                checkStorageCameraPermissions(runnable);
            }

        }
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStorageCameraPermissions(runnable);
            }

        }
        // Camera permission asked for from the picture source dialog
        if(requestCode==123){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only a capture code saved by the source dialog starts the camera here.
                if(pendingCameraRequest!=0){
                    getImageFromCamera(pendingCameraRequest);
                }
            }
        }
    }

    private void getImageFromCamera(int requestCode) {

        // The camera writes the full-size image to this file through a content Uri. The
        // FileProvider authority must match a provider the app declares, or getUriForFile throws.
        File file = FileUtils.getOutputMediaFile();
        Uri imgPath = FileProvider.getUriForFile(ProfileActivity.this, "com.veldelia.brite.provider", file);
        // Kept so that onActivityResult can compress the file the camera wrote.
        tempPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgPath);
        startActivityForResult(intent, requestCode);
        Log.v("File : " + file.getAbsolutePath());
    }
    /**
     * Applies the smaller size only to the first occurrence of part. Example: for text "Note: bring
     * id", part " bring id" spans characters 5 to 14. If part is not found, text is left unstyled.
     */
    private SpannableString decreaseFontSize(String text, String part, int size) {
        int pos=text.indexOf(part);
        SpannableString styled = new SpannableString(text);
        if(pos!=-1)styled.setSpan(new AbsoluteSizeSpan(size), pos, pos+part.length(), 0);
        return styled;
    }

    /**
     * Left empty, so a refresh request does nothing on this screen.
     */
    @Override
    public void refresh() {

    }
}
