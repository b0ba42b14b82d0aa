/*
 * Collects a first name, last name and email for a user who already holds an access token and
 * registers them on the server. It then fetches startup data and, if the account is not yet
 * registered to the system, registers it, before clearing the task and opening
 * SystemSelectionActivity. The token arrives as the "accessToken" extra from START. Pressing back
 * always logs out. onDestroy logs out only while isNeedToDeleteToken is still true, that is, when
 * signup has not succeeded.
 */
package com.veldelia.brite.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.Login.SignupRequest;
import com.veldelia.brite.api.Login.SignupResult;
import com.veldelia.brite.api.startup.StartupData;
import com.veldelia.brite.api.system.SystemRegisterRequest;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.utils.AppUtils;
import com.veldelia.brite.utils.StringUtil;
import com.veldelia.brite.utils.logger.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupActivity extends BaseActivity {
  View snackBarView;
  EditText inputEmail;
  /**
   * The token from the intent, or "" when the extra is absent.
   */
  String AccessToken = "";
  /**
   * Stays true until signup succeeds, so leaving earlier clears the session in onDestroy.
   */
  private boolean isNeedToDeleteToken = true;

  public static void START(Context context, String accessToken) {
    Intent intent = new Intent(context, SignupActivity.class);
    intent.putExtra("accessToken", accessToken);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    snackBarView = findViewById(R.id.fab);
    AccessToken = getIntent().getExtras().getString("accessToken", "");
    inputEmail = findViewById(R.id.inputEmail);
    // The Done key submits the form; returning false leaves the event unconsumed.
    inputEmail.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        signUp(v);
      }
      return false;
    });
    EditText fname = findViewById(R.id.inputFirstName);
    EditText lname = findViewById(R.id.inputLastName);

    fname.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Leading whitespace is stripped as it is typed: " Ann" becomes "Ann". setText fires this
        // watcher again, which then stops because the text no longer starts with a space, and the
        // cursor is moved to the end.
        if (s.toString().startsWith(" ")) {
          fname.setText(s.toString().replaceAll("^\\s+", ""));
          fname.setSelection(fname.getText().length());
        }
      }
    });

    lname.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.toString().startsWith(" ")) {
          lname.setText(s.toString().replaceAll("^\\s+", ""));
          lname.setSelection(lname.getText().length());
        }
      }
    });
  }

  public void goBack(View view) {
    onBackPressed();
  }

  public void signUp(View view){
    // Each name needs more than two characters after trimming: "Al" fails and "Ali" passes. Fields
    // are checked in order, and only the first failure clears its field and shows a message.
    if(getTextString(R.id.inputFirstName).replaceAll("^\\s+", "").trim().length() > 2) {
      if(getTextString(R.id.inputLastName).replaceAll("^\\s+", "").trim().length() > 2) {
        if(StringUtil.isEmailValid(getTextString(R.id.inputEmail))) {
          continueSignup();
        } else {
          showSnackBar(view, getString(R.string.error_email_invalid));
        }
      } else {
        setTextString(R.id.inputLastName, "");
        showSnackBar(view, getString(R.string.error_last_name_invalid));
      }
    } else {
      setTextString(R.id.inputFirstName, "");
      showSnackBar(view, getString(R.string.error_first_name_invalid));
    }
  }

  private void continueSignup(){
    showProgressDialog(getString(R.string.signup_activity_signing_up));
    // The token is set on the user data before the request and again after success.
    App.userData.setAccessToken(AccessToken);
    API.Login login = App.retrofit.create(API.Login.class);
    SignupRequest signupRequest = new SignupRequest();
    signupRequest.email = getTextString(R.id.inputEmail);
    signupRequest.firstName = getTextString(R.id.inputFirstName).replaceAll("^\\s+", "").trim();
    signupRequest.lastName = getTextString(R.id.inputLastName).replaceAll("^\\s+", "").trim();

    login.register(signupRequest).enqueue(new Callback<SignupResult>() {
      @Override public void onResponse(Call<SignupResult> call, Response<SignupResult> response) {
        dismissProgressDialog();
        if(response.isSuccessful()) {
          App.userData.setAccessToken(AccessToken);
          // The names saved locally are the raw field text, while the request above sent trimmed
          // copies.
          App.userData.saveFirstName(getTextString(R.id.inputFirstName));
          App.userData.saveLastName(getTextString(R.id.inputLastName));
          App.userData.saveEmail(getTextString(R.id.inputEmail));
          // Missing licence fields in the response are stored as "".
          App.userData.setLicenceNumber(response.body().data.licenceNo == null ? "":response.body().data.licenceNo);
          App.userData.setLicenceFront(response.body().data.licenceFront == null ? "":response.body().data.licenceFront);
          App.userData.setLicenceBack(response.body().data.licenceBack == null ? "":response.body().data.licenceBack);
          // Cleared before moving on, so onDestroy keeps the session once signup has succeeded.
          isNeedToDeleteToken = false;
          checkSystemRegister();
        }
        else {
          showAPIError(response, snackBarView);
        }
      }

      @Override public void onFailure(Call<SignupResult> call, Throwable t) {
        dismissProgressDialog();
        Log.v(t.getLocalizedMessage());
        showSnackBar(snackBarView, getString(R.string.internet_error));
      }
    });
  }

  @Override public void refresh() {

  }

  @Override public void onBackPressed() {
    App.userData.logout();
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    if(isNeedToDeleteToken)
      App.userData.logout();
    super.onDestroy();
  }

  public void checkSystemRegister() {
    showProgressDialog(R.string.otp_activity_verifying_confirmation_code);
    API.System client = App.retrofit.create(API.System.class);
    client.getStartupData().enqueue(new Callback<StartupData>() {
      @Override public void onResponse(Call<StartupData> call, Response<StartupData> response) {
        StartupData data = response.body();
        if (response.isSuccessful() && data != null) {
          // If the account is not registered to the system, registration runs first; otherwise the
          // task is cleared and system selection opens.
          if (!data.data.registered_to_system) {
            registerSystem();
          } else {
            AppUtils.CLEAR_START(SignupActivity.this, SystemSelectionActivity.class);
          }
        } else {
          showAPIError(response, snackBarView);
        }
      }

      @Override public void onFailure(Call<StartupData> call, Throwable t) {
        dismissProgressDialog();
        showSnackBar(snackBarView, getString(R.string.internet_error));
      }
    });
  }

  public void registerSystem() {
    showProgressDialog(getString(R.string.register_activity_registering));
    API.System client = App.retrofit.create(API.System.class);
    // Either success path ends the same way, by clearing the task and opening
    // SystemSelectionActivity.
    client.registerOnSystem(new SystemRegisterRequest("Brite")).enqueue(new Callback<APIResult>() {
      @Override public void onResponse(Call<APIResult> call, Response<APIResult> response) {
        dismissProgressDialog();

        if (response.isSuccessful()) {
          AppUtils.CLEAR_START(SignupActivity.this, SystemSelectionActivity.class);
        } else {
          // Errors here are shown against whichever view has focus.
          showAPIError(response, getCurrentFocus());
        }
      }

      @Override public void onFailure(Call<APIResult> call, Throwable t) {
        dismissProgressDialog();
        showSnackBar(getCurrentFocus(), getString(R.string.internet_error));
      }
    });
  }
}
