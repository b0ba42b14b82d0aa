/*
 * Lets the user report a bike problem with a bike number, a description and an optional photo, and
 * sends the report to the server. The bike number is typed in or filled from a local broadcast.
 * The photo comes from the gallery or the camera once write and camera permissions are held.
 * isCameraChosen and isQrChosen remember which action asked for them, so a later grant resumes
 * that action. On submit, a chosen image is uploaded first and its returned URL goes into the
 * report request; without one, the request is sent at once with an empty image field.
 */
package com.veldelia.brite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.Report.ReportIssueRequest;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.utils.FileUtils;
import com.veldelia.brite.utils.ImageUtils;
import com.veldelia.brite.utils.PermissionUtil;
import com.veldelia.brite.utils.StringUtil;
import com.veldelia.brite.utils.logger.Log;
import com.veldelia.brite.utils.s3.FileUploadS3;
import com.veldelia.brite.views.BloomNewAlert;
import com.veldelia.brite.vision.VisionFragment;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportBugActivity extends BaseActivity {

  /**
   * Set by ReportBugActivity_ViewBinding when ButterKnife.bind runs in onCreate, and set to null
   * again by its unbind.
   */
  @BindView(R.id.selectedImage)
  SimpleDraweeView image;

  @BindView(R.id.inputBikeNumber)
  EditText inputBikeNumber;

  @BindView(R.id.inputDescription)
  EditText inputIssue;

  /**
   * Request code for the camera intent; onActivityResult uses it to tell a camera result from a
   * SELECT_FILE gallery result.
   */
  private final int OPEN_CAMERA = 101;
  /**
   * Passed to PermissionUtil for the write permission; onRequestPermissionsResult matches it to
   * choose the storage denial message, while camera denials are matched by a separate literal
   * code.
   */
  private final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001;
  private final int SELECT_FILE = 102;
  /**
   * tempPath is the file the camera writes into, set before the camera starts; selectedImage is
   * the path of the processed image to upload, null while none is chosen.
   */
  String tempPath, selectedImage;
  /**
   * Content URI for tempPath's file, handed to the camera app as its output target.
   */
  Uri imageUri;

  public static void start(Context context) {
    context.startActivity(new Intent(context, ReportBugActivity.class));
  }

  BroadcastReceiver bikeNumberReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the text before the first underscore is used: a payload of "12_A" puts "12" in the
      // field, and one with no underscore is used whole.
      if (!intent.getStringExtra("data").isEmpty()) {
        inputBikeNumber.setText(intent.getStringExtra("data").split("_")[0]);
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_issue);
    ButterKnife.bind(this);
    // The camera's file is kept across a recreation, which can happen while the camera app is open.
    if (savedInstanceState != null) tempPath = savedInstanceState.getString("tempPath");
    // The up arrow enabled below is handled in onOptionsItemSelected as a back press.
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Which action last asked for permissions; onPermissionSuccess reads these to resume it, and
   * galleryIntent clears both.
   */
  boolean isCameraChosen = false;
  boolean isQrChosen = false;

  public void openQRScanner(View view) {
    // The flag is set before the check, so if a permission has to be requested, the scanner opens
    // from onPermissionSuccess once it is granted.
    isQrChosen = true;
    if (haveAllPermissions()) {
      new VisionFragment().show(getSupportFragmentManager(), "tag_scan_bike_number");
    }
  }

  @Override protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Registered here and removed in onDestroy, so bike numbers are received for the activity's
    // whole life, also while it is in the background.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(bikeNumberReceiver, new IntentFilter("Goodbits.brite.BikeNumber"));
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(bikeNumberReceiver);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so that the restore in onCreate can still find the camera's output file.
    outState.putString("tempPath", tempPath);
  }

  /**
   * Method to check storage and camera permission
   */
  public void selectImage(View view) {
    // The camera flag is set even though the dialog also offers the gallery; galleryIntent clears
    // it if the user picks that item.
    isCameraChosen = true;
    isQrChosen = false;
    if (haveAllPermissions()) {
      showGalleryCameraDialog(OPEN_CAMERA, null);
    }
  }

  /**
   * Asks for at most one permission per call, write first: when both are missing, only write is
   * requested now, and camera is requested on the next call from onPermissionSuccess. Returns true
   * only when both are held.
   */
  private boolean haveAllPermissions() {
    if (PermissionUtil.haveWritePermission(this)) {
      if (PermissionUtil.haveCameraPermission(this)) {
        return true;
      } else {
        PermissionUtil.requestCameraPermissionIfNeeded(this);
      }
    } else {
      PermissionUtil.requestWritePermission(this, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }
    return false;
  }

  /**
   * Open gallery intent
   */
  private void galleryIntent() {
    // Checked again because this is also reached from the source dialog and from
    // onPermissionSuccess.
    if (!haveAllPermissions()) return;
    isCameraChosen = false;
    isQrChosen = false;
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, getString(R.string.add_an_img)),
        SELECT_FILE);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_OK, such as a cancel, keeps the current image, but the keyboard
    // is hidden in every case.
    if (resultCode == RESULT_OK) {
      if (requestCode == SELECT_FILE) {
        onSelectFromGalleryResult(data);
      } else if (requestCode == OPEN_CAMERA) {
        // The camera writes straight into the file at tempPath, so its absence means no photo was
        // saved.
        if (new File(tempPath).exists()) {
          // compressImage returns the path to keep, or null, which is treated as a failed
          // selection.
          selectedImage = ImageUtils.compressImage(tempPath, false, true);
          if (selectedImage != null) {
            image.setImageURI(Uri.fromFile(new File(selectedImage)));
          } else {
            showSnackBar(inputBikeNumber, getString(R.string.img_selection_error));
          }
        } else {
          showSnackBar(inputBikeNumber, getString(R.string.img_selection_error));
        }
      }
    }
    hideKeyboard();
  }

  /**
   * The requested image url will be stored in selectedImage and the image will be loaded from the
   * requested location
   */
  private void onSelectFromGalleryResult(Intent data) {
    try {
      // FileUtils resolves the returned content URI to a file path before it is processed.
      selectedImage =
          ImageUtils.compressImage(FileUtils.getPath(this, data.getData()), false, false);
      if (selectedImage != null) {
        image.setImageURI(Uri.fromFile(new File(selectedImage)));
      } else {
        showSnackBar(inputBikeNumber, getString(R.string.img_selection_error));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // Only the first result is checked. A grant goes through onPermissionSuccess, which calls
    // haveAllPermissions again and may request the permission that is still missing.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      onPermissionSuccess();
    } else {
      // The denial message is skipped when the activity is finishing or destroyed, since there is
      // no screen to show it on.
      if (!isFinishing() && !isDestroyed()) {
        switch (requestCode) {
          case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            showSnackBar(image, getString(R.string.img_permission));
            break;
          case 123:
            showSnackBar(image, getString(R.string.img_permission_cam));
            break;
        }
      }
    }
  }

  private void onPermissionSuccess() {
    if (haveAllPermissions()) {
      if (!isFinishing() && !isDestroyed()) {
        // Resumes the pending action in priority order: the QR scanner, then the camera dialog,
        // and otherwise the gallery.
        if(isQrChosen) {
          new VisionFragment().show(getSupportFragmentManager(), "tag_scan_bike_number");
        } else if (isCameraChosen) {
          // Re-enters selectImage, which sets the flags again and shows the source dialog.
          selectImage(null);
        } else {
          galleryIntent();
        }
      }
    }
  }

  Call<APIResult> call;

  /**
   * Clearing selectedImage means the next submit sends no image unless a new one is chosen. The
   * Uri cast selects the Uri overload of setImageURI.
   */
  @OnClick(R.id.btnReset) public void clearForm() {
    inputBikeNumber.setText("");
    inputIssue.setText("");
    selectedImage = null;
    image.setImageURI((Uri) null);
  }

  @OnClick(R.id.btnSubmit) public void reportBug() {
    inputBikeNumber.setError(null);
    // Passes when there is an image or a bike number, so a report can go out with an empty bike
    // number.
    if (isAllFieldsValid()) {
      showProgressDialog(getString(R.string.text_reporting));
      API.Report client = App.retrofit.create(API.Report.class);
      final ReportIssueRequest bugReport = new ReportIssueRequest();
      bugReport.bikeName = inputBikeNumber.getText().toString();
      bugReport.description = inputIssue.getText().toString();
      // Without a last known location, both coordinates are sent as "0.0".
      bugReport.latitude = String.valueOf(
          (App.preference.getLastKnownLocation() != null) ? App.preference.getLastKnownLocation()
              .latitude : 0.0);
      bugReport.longitude = String.valueOf(
          (App.preference.getLastKnownLocation() != null) ? App.preference.getLastKnownLocation()
              .longitude : 0.0);
      // With an image, the report is sent only from onUploadCompleted, after the upload URL has
      // been stored in issueImage.
      if (selectedImage != null) {
        File file = new File(selectedImage);
        FileUploadS3 fileUploadS3 =
            new FileUploadS3(this, new FileUploadS3.FileUploadListener() {
              @Override public void onProgressUpdate(int percent) {

              }

              @Override public void onUploadCompleted(String urlPath) {
                bugReport.issueImage = urlPath;
                report(client, bugReport);
              }

              // When the upload fails, no report is sent; the retry dialog closes after one
              // second.
              @Override public void onUploadFailed() {
                showProgressDialog(getString(R.string.image_failed), BloomAnimations.TRY_AGAIN);
                dismissProgressDialogDelayed(1000);
              }
            }, StringUtil.getDeviceId(this));
        fileUploadS3.execute(file.getPath());
      } else {
        bugReport.issueImage = "";
        report(client, bugReport);
      }
    } else {
      // Reached only when there is neither an image nor a bike number, so the error is put on the
      // bike-number field.
      if (inputBikeNumber.getText().toString().isEmpty()) {
        inputBikeNumber.setError(getString(R.string.text_enter_bike));
        inputBikeNumber.requestFocus();
      }
    }
  }

  private void report(API.Report client, ReportIssueRequest bugReport) {
    // Kept in the call field; Retrofit runs the enqueued request off the main thread and returns
    // both callbacks on the Android main thread.
    call = client.reportIssue(bugReport);
    call.enqueue(new Callback<APIResult>() {
      @Override public void onResponse(Call<APIResult> call, Response<APIResult> response) {
        responseAction(response);
      }

      @Override public void onFailure(Call<APIResult> call, Throwable t) {
        failureAction();
      }
    });
  }

  private void responseAction(Response<APIResult> response) {
    // Integer.valueOf(200).equals lets a null body status count as a failure without throwing.
    if (response != null && response.isSuccessful() && response.body() != null
        && Integer.valueOf(200).equals(response.body().status)) {
      Log.v("" + response.body());
      // Only a body status of 200 is a sent report: the form is cleared and the success dialog
      // closes after 2 seconds.
      clearForm();
      handler.postDelayed(ReportBugActivity.this::dismissProgressDialog, 2000);
      showProgressDialog(getString(R.string.issue_success), BloomAnimations.DONE);
    } else {
      // The error text is shown only if it can be read; a successful reply with another body
      // status has no error body and reads as the generic error. The dialog closes after 2
      // seconds either way.
      String apiError = getApiError(response);
      if (apiError!= null) {
        showProgressDialog(apiError, BloomAnimations.TRY_AGAIN);
      }
      dismissProgressDialogDelayed(2000);
    }
  }

  private void failureAction() {
    // Reached from onFailure, such as when the request cannot reach the server.
    showProgressDialog(getString(R.string.internet_error), BloomAnimations.TRY_AGAIN);
    dismissProgressDialogDelayed(2000);
  }

  /**
   * @return true if an image is selected or a bike number is entered
   */
  private boolean isAllFieldsValid() {
    return selectedImage != null || !inputBikeNumber.getText().toString().isEmpty();
  }

  @Override public void refresh() {

  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The toolbar up arrow acts like the back button; the item is still passed to super.
    if (id == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Item 0 opens the gallery and item 1 the camera, with CAMERA_REQUEST passed on as the camera's
   * request code. The optional listener hears of the choice after the intent is launched.
   */
  protected void showGalleryCameraDialog(int CAMERA_REQUEST,
      @Nullable final GalleryCameraDialogListener listener) {
    BloomNewAlert.Companion.newInstance(this)
        .withTitle(R.string.pic_frm)
        .setItems(new CharSequence[] {
            getString(R.string.text_gallery), getString(R.string.text_cam)
        }, new BloomNewAlert.BloomNewAlertListener.ListListener() {
          @Override public void onListItemSelected(@NotNull BloomNewAlert dialog, int index) {
            switch (index) {
              case 0:
                galleryIntent();
                if (listener != null) listener.onGalleryClicked();
                break;
              case 1:
                getImageFromCamera(CAMERA_REQUEST);
                if (listener != null) listener.onCameraClicked();
                break;
              default:
            }
          }
        })
        .withPositiveButton(R.string.str_cancel, this::nothing)
        .show();
  }

  protected void getImageFromCamera(int CAMERA_REQUEST) {
    // The path is stored in tempPath before the camera starts, so onActivityResult, or a recreated
    // activity through the saved state, can find the photo.
    File outputMediaFile = FileUtils.getOutputMediaFile();
    // FileProvider gives the camera app a content URI for the private file; its authority must
    // match the provider declared for the app.
    imageUri = FileProvider.getUriForFile(this, "com.veldelia.brite.provider", outputMediaFile);
    tempPath = outputMediaFile.getPath();
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    startActivityForResult(cameraIntent, CAMERA_REQUEST);
    Log.v("File : " + outputMediaFile.getAbsolutePath());
  }

  /**
   * Callbacks that showGalleryCameraDialog calls after the matching dialog item is chosen.
   */
  public interface GalleryCameraDialogListener {

    void onGalleryClicked();

    void onCameraClicked();

    void onCancelClicked();
  }

  @Override public void showProgressDialog(String message, BloomAnimations bloomAnimations) {
    super.showProgressDialog(message, bloomAnimations);
  }
}
