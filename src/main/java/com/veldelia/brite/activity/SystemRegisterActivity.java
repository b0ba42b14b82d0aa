/*
 * Shows the bike system passed as the serializable "SYSTEM" extra and lets the user join it.
 * registerSystem runs a staged check from the submit button and is re-run from onActivityResult.
 * It asks for privacy policy agreement (request 100, via MainTNC), then a licence upload (request
 * 123) when required. It then either saves an already-active system locally or registers on the
 * server first, and both paths restart SplashActivity with the task cleared. justify is a static
 * helper that widens the spaces in a TextView so each full line fills the view's width.
 */
package com.veldelia.brite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.system.BikeSystem;
import com.veldelia.brite.api.system.SystemRegisterRequest;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.utils.AppUtils;
import com.veldelia.brite.utils.logger.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SystemRegisterActivity extends BaseActivity {

    /**
     * Request code for the licence upload screen. The policy screen uses the literal 100.
     */
    private static final int PROFILE_UPDATE_REQUEST = 123;
    @BindView(R.id.toolbarSystemName)
    TextView title;
    @BindView(R.id.checkBoxLayout)
    View checkBoxLayout;
    @BindView(R.id.checkboxTNC)
    AppCompatCheckBox checkTNC;
    @BindView(R.id.textDescription)
    TextView description;
    @BindView(R.id.textName)
    TextView name;
    @BindView(R.id.buttonSubmit)
    Button submitButton;
    @BindView(R.id.imageViewSystem)
    SimpleDraweeView systemImage;

    BikeSystem system;
    /**
     * Makes the first checkbox toggle open the policy screen once; showTNC also sets it.
     */
    boolean isTNCShown = false;

    public static void START(Context c, BikeSystem system) {
        Intent intent = new Intent(c, SystemRegisterActivity.class);
        intent.putExtra("SYSTEM", system);
        c.startActivity(intent);
    }

    @Override
    public void refresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_register);
        ButterKnife.bind(this);
        Toolbar toolbar = findViewById(R.id.registerSystemToolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without the extra, system stays null, so the screen shows a toast and finishes, and the
        // return skips the listener setup below.
        if (getIntent().hasExtra("SYSTEM")) {
            system = (BikeSystem) getIntent().getSerializableExtra("SYSTEM");
            // An empty image URL falls back to the bundled fav_logo drawable.
            if (!system.systemImage.isEmpty())
                systemImage.setImageURI(Uri.parse(system.systemImage));
            else
                systemImage.setImageResource(R.drawable.fav_logo);
            description.setText(system.description);
            name.setText(system.name);
            checkBoxLayout.setVisibility(system.privacyPolicyRequired ? View.VISIBLE : View.GONE);
            title.setText(getString(R.string.text_register));
            // For an active system the box is pre-ticked and disabled. Otherwise it starts
            // unticked and can be changed.
            checkTNC.setChecked(system.active);
            checkTNC.setEnabled(!system.active);
        } else {
            Toast.makeText(this, R.string.register_activity_system_details_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The first change, ticking or unticking, opens the policy screen. Later changes only
        // toggle the box.
        checkTNC.setOnCheckedChangeListener((compoundButton, b) -> {
            Log.v("check changed");
            if (!isTNCShown) {
                showTNC(null);
                isTNCShown = true;
            }
        });

        // Only inactive systems get the text_submit label; active ones keep the layout's label.
        if (!system.active) {
            submitButton.setText(getString(R.string.text_submit));
        }

    }

    public void goBack(View v) {
        onBackPressed();
    }

    /**
     * The order of the checks matters: policy, then licence, then saving. Each early return waits
     * for onActivityResult to call this again.
     */
    public void registerSystem(View v) {

        if (system.privacyPolicyRequired && !checkTNC.isChecked()) {
            showTNC(null);
            return;
        }

        // An empty licence number opens the upload screen; a successful result re-runs this
        // method.
        if (system.is_license_required && App.userData.getLicenceNumber().isEmpty()) {
            var intent = new Intent(SystemRegisterActivity.this, LicenseUploadActivity.class);
            intent.putExtra("system", system.name);
            startActivityForResult(intent, PROFILE_UPDATE_REQUEST);
            return;
        }

        // An active system is saved locally with no server call. Only this path also saves the
        // geofence from polygonData.
        if (system.active) {
            App.userData.saveSystemID(String.valueOf(system.id));
            App.userData.saveSystemName(system.name);
            App.userData.saveSystemDescription(system.description);
            App.userData.saveSystemAdditional(system.additionalInfo);
            App.userData.saveSystemEmail(system.email);
            App.userData.saveSystemPhone(system.phone);
            App.preference.saveGeofence(system.polygonData);
            App.userData.setGuideShown(false);
            AppUtils.CLEAR_START(this, SplashActivity.class);
            return;
        }

        // The progress dialog is dismissed in both callbacks before anything else.
        showProgressDialog(getString(R.string.register_activity_registering));
        App.retrofit.create(API.System.class).registerOnSystem(new SystemRegisterRequest(String.valueOf(system.id))).enqueue(new Callback<APIResult>() {
            @Override
            public void onResponse(Call<APIResult> call, Response<APIResult> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    App.userData.saveSystemID(String.valueOf(system.id));
                    App.userData.saveSystemName(system.name);
                    App.userData.saveSystemDescription(system.description);
                    App.userData.saveSystemAdditional(system.additionalInfo);
                    App.userData.saveSystemEmail(system.email);
                    App.userData.saveSystemPhone(system.phone);
                    App.userData.setGuideShown(false);
                    AppUtils.CLEAR_START(SystemRegisterActivity.this, SplashActivity.class);
                } else {
                    showAPIError(response, checkTNC);
                }
            }

            @Override
            public void onFailure(Call<APIResult> call, Throwable t) {
                dismissProgressDialog();
                Log.v(t.getLocalizedMessage());
                // The snackbar is anchored on the view found by textResenOTP.
                showSnackBar(findViewById(R.id.textResenOTP), getString(R.string.internet_error));

            }
        });
    }

    public void showTNC(View v) {
        isTNCShown = true;
        // The URL is the Retrofit base URL plus "system/privacy-policy/{id}/". For id 7 that gives
        // ".../system/privacy-policy/7/". The 100 matches the request code handled in
        // onActivityResult.
        MainTNC.Companion.START(this, system.active, App.retrofit.baseUrl() + "system/privacy-policy/" + system.id + "/", 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Ticking the box lets the re-run of registerSystem pass the policy check.
                checkTNC.setChecked(true);
                registerSystem(null);
            } else {
                // Declining warns the user only if the box is still unticked.
                if (!checkTNC.isChecked())
                    showToast(getString(R.string.agree_t_and_c));
            }
        } else if (requestCode == PROFILE_UPDATE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                registerSystem(null);
            } else {
                showToast(R.string.error_upload_license_images);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs after layout through post. The AtomicBoolean keeps the posted block from running its
     * work more than once per call. The last line is appended unchanged.
     */
    public static void justify(final TextView textView) {

        final AtomicBoolean isJustify = new AtomicBoolean(false);
        final String textString = textView.getText().toString();
        final TextPaint textPaint = textView.getPaint();

        final SpannableStringBuilder builder = new SpannableStringBuilder();

        textView.post(() -> {
            if (!isJustify.get()) {
                final int lineCount = textView.getLineCount();
                final int textViewWidth = textView.getWidth();

                for (int i = 0; i < lineCount; i++) {
                    int lineStart = textView.getLayout().getLineStart(i);
                    int lineEnd = textView.getLayout().getLineEnd(i);
                    String lineString = textString.substring(lineStart, lineEnd);
                    if (i == lineCount - 1) {
                        builder.append(new SpannableString(lineString));
                        break;
                    }
                    String trimSpaceText = lineString.trim();
                    // Example: line "ab cd ef " trims to "ab cd ef" (8 chars) and strips to
                    // "abcdef" (6 chars), so spaceCount is 2. With a view width of 300 and
                    // "abcdef" measuring 240, each space gets 30 px.
                    String removeSpaceText = lineString.replaceAll(" ", "");
                    float removeSpaceWidth = textPaint.measureText(removeSpaceText);
                    float spaceCount = trimSpaceText.length() - removeSpaceText.length();
                    float eachSpaceWidth = (textViewWidth - removeSpaceWidth) / spaceCount;
                    SpannableString spannableString = new SpannableString(lineString);
                    for (int j = 0; j < trimSpaceText.length(); j++) {
                        char c = trimSpaceText.charAt(j);
                        if (c == ' ') {
                            // A transparent drawable with zero height takes the place of the space
                            // character and acts as a blank gap of the computed width.
                            Drawable drawable = new ColorDrawable(0x00ffffff);
                            drawable.setBounds(0, 0, (int) eachSpaceWidth, 0);
                            ImageSpan span = new ImageSpan(drawable);
                            spannableString.setSpan(span, j, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    builder.append(spannableString);
                }
                textView.setText(builder);
                isJustify.set(true);
            }
        });
    }
}
