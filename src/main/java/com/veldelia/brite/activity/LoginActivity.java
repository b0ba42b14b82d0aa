/*
 * Checks a typed phone number and, if it passes, asks the server to send a confirmation code, then
 * opens OTPActivity with that number. The keyboard's done action and the send button both run
 * requestOTP. While the request is out, a progress dialog is shown, and it is closed on every
 * outcome.
 */
package com.veldelia.brite.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.Login.OTPRequest;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.utils.StringUtils;
import com.veldelia.brite.utils.logger.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in screen: the phone number asks the server for a confirmation code, which OTPActivity then
 * takes. Edit number there finishes back to this screen.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Numbers with fewer digits than this are refused before any request.
     */
    private static final int MIN_PHONE_DIGITS = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        hideActionBar();
        makeStatusBarTranslucent();

        EditText inputMobile = findViewById(R.id.inputMobile);
        // Returning false keeps the keyboard's own handling of the action, whether or not a
        // request was sent.
        inputMobile.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requestOTP(v);
            }
            return false;
        });
    }

    /**
     * Send button handler. The request is the same one OTPActivity sends to resend the code.
     */
    public void requestOTP(View v) {
        String mobile = getTextString(R.id.inputMobile).trim();

        // Both checks must pass. The digit count ignores spaces, dashes and brackets, so "(555)
        // 12-34" counts 7 digits and goes on to the format check, while "123-456" counts 6 and is
        // refused here.
        if (mobile.replaceAll("\\D", "").length() < MIN_PHONE_DIGITS
                || !StringUtils.Companion.isPhoneNumberValid(mobile)) {
            showSnackBar(v, R.string.login_activity_enter_valid_number);
            return;
        }

        showProgressDialog(R.string.otp_activity_getting_confirmation_code);

        OTPRequest request = new OTPRequest();
        request.phoneNumber = mobile;
        // App.hash is empty when the package has no signature; the request is still sent then.
        request.hash_key = App.hash;

        App.retrofit.create(API.Login.class).getOTP(request).enqueue(new Callback<APIResult>() {
            @Override
            public void onResponse(Call<APIResult> call, Response<APIResult> response) {
                // Closed first so that neither the success branch nor the error branch leaves the
                // dialog open.
                dismissProgressDialog();

                if (response.isSuccessful()) {
                    OTPActivity.START(LoginActivity.this, mobile);
                } else {
                    showAPIError(response, v);
                }
            }

            @Override
            public void onFailure(Call<APIResult> call, Throwable t) {
                dismissProgressDialog();
                Log.v(t.getLocalizedMessage());
                showSnackBar(v, getString(R.string.internet_error));
            }
        });
    }

    @Override
    public void refresh() {

    }
}
