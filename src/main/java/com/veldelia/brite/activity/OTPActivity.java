/*
 * Verifies a phone number by one-time code: the code either arrives through the SMS Retriever
 * broadcast or is typed into a hidden field whose characters are mirrored into four display boxes.
 * Both paths end in verifyOTP, which sends the number, the code and the device identifiers. On
 * success it either stores the returned profile and goes on to check system registration, or hands
 * the access token to signup. checkSystemRegister and registerSystem chain so an account not yet
 * on the system is registered before system selection opens. The smsBroadcast field is shared by
 * onCreate, onOTPReceived and onDestroy, which register and unregister it.
 */
package com.veldelia.brite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.Login.OTPRequest;
import com.veldelia.brite.api.Login.OTPVerifyRequest;
import com.veldelia.brite.api.Login.OTPVerifyResult;
import com.veldelia.brite.api.startup.StartupData;
import com.veldelia.brite.api.system.SystemRegisterRequest;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.receiver.MySMSBroadcastReceiver;
import com.veldelia.brite.utils.AppUtils;
import com.veldelia.brite.utils.logger.Log;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the receiver's listener so a code read from SMS is delivered straight to
 * onOTPReceived.
 */
public class OTPActivity extends BaseActivity implements MySMSBroadcastReceiver.OTPReceiveListener {
    EditText inputMobile;
    EditText inputMobile1;
    EditText inputOTP;

    /**
     * Filled from the "mobile" extra in onCreate and sent in both the resend and verify requests.
     */
    String mobileNumber = "";

    /**
     * Kept so a new resend can cancel an earlier request that is still running.
     */
    Call<APIResult> resendOTP;

    /**
     * Set when a verification starts and cleared in both of its callbacks, so an SMS-read code and
     * a manual submit cannot send two verifications at once.
     */
    boolean isVerifyingOTP = false;
    /**
     * Nulled once a code arrives, so onDestroy does not unregister it a second time; Android
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    MySMSBroadcastReceiver smsBroadcast=new MySMSBroadcastReceiver();

    /**
     * The "mobile" key must match the one onCreate reads back.
     */
    public static void START(Context c, String mobile) {
        Intent intent = new Intent(c, OTPActivity.class);
        intent.putExtra("mobile", mobile);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        setSupportActionBar(findViewById(R.id.toolbar));

        hideActionBar();
        // Both task listeners are empty, so if the retriever fails to start, manual entry is the
        // only way in.
        startSMSListener();
        smsBroadcast.initOTPListener(this);
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registered on the application context, so it outlives this activity unless onDestroy or
        // onOTPReceived unregisters it.
        getApplicationContext().registerReceiver(smsBroadcast,intentFilter);
        makeStatusBarTranslucent();

        mobileNumber = getIntent().getExtras().getString("mobile", "");

        inputOTP = findViewById(R.id.inputOTP);

        inputMobile =  findViewById(R.id.inputMobile);
        inputMobile1 = findViewById(R.id.inputMobile1);

        inputMobile.setText(mobileNumber);
        inputMobile1.setText(mobileNumber);

        inputOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit redraws all four boxes from the whole current text, so deletions
                // clear boxes too.
                displayOTP(editable.toString());
            }
        });

        // Moves the cursor to the end on tap so new digits are always appended.
        inputOTP.setOnClickListener(view -> inputOTP.setSelection(inputOTP.getText().length()));

        // The Done key verifies only when exactly 4 characters are present; returning false leaves
        // the default handling of the action in place.
        inputOTP.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (textView.getText().length() == 4)
                    verifyOTP(textView.getText().toString());
            }
            return false;
        });
    }

    private void startSMSListener(){

        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(this, new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    private void clearOTP() {
        setTextString(R.id.textOTP1, "");
        setTextString(R.id.textOTP2, "");
        setTextString(R.id.textOTP3, "");
        setTextString(R.id.textOTP4, "");
    }

    /**
     * Clears the boxes, then places each character by position. For example, "42" puts '4' in box
     * 1 and '2' in box 2 and leaves boxes 3 and 4 empty. Index 3 and above all go to box 4, so
     * "12345" shows 1, 2, 3, 5.
     */
    private void displayOTP(String OTP) {
        clearOTP();

        for (int i = 0; i < OTP.length(); i++) {
            switch (i) {
                case 0:
                    setTextString(R.id.textOTP1, String.valueOf(OTP.charAt(i)));
                    break;
                case 1:
                    setTextString(R.id.textOTP2, String.valueOf(OTP.charAt(i)));
                    break;
                case 2:
                    setTextString(R.id.textOTP3, String.valueOf(OTP.charAt(i)));
                    break;
                default:
                    setTextString(R.id.textOTP4, String.valueOf(OTP.charAt(i)));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onOTPReceived has already unregistered the receiver.
        if (smsBroadcast != null) getApplicationContext().unregisterReceiver(smsBroadcast);
        super.onDestroy();
    }

    public void editNumber(View v) {
        finish();
    }

    public void resendOTP(View v) {

        showProgressDialog(R.string.otp_activity_getting_confirmation_code);

        API.Login loginAPI = App.retrofit.create(API.Login.class);

        OTPRequest request = new OTPRequest();
        request.phoneNumber = mobileNumber;
        request.hash_key = App.hash;

        // Cancels a previous resend before starting a new one, so that one resend is active at a
        // time.
        if (resendOTP != null && !resendOTP.isCanceled()) {
            resendOTP.cancel();
        }

        resendOTP = loginAPI.getOTP(request);

        resendOTP.enqueue(new Callback<APIResult>() {
            @Override
            public void onResponse(Call<APIResult> call, Response<APIResult> response) {
                dismissProgressDialog();

                // A successful resend only closes the dialog; the new code then arrives by SMS or
                // manual entry.
                if (!response.isSuccessful()) {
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

    public void verifyOTP(String otp) {

        // Returns quietly while another verification is in flight.
        if (isVerifyingOTP) return;

        isVerifyingOTP = true;

        showProgressDialog(R.string.otp_activity_verifying_confirmation_code);

        API.Login loginAPI = App.retrofit.create(API.Login.class);

        OTPVerifyRequest request = new OTPVerifyRequest();
        request.phoneNumber = mobileNumber;
        request.otp = String.valueOf(otp);
        // Sends the instance ID and the Firebase messaging token with the code, which ties the
        // login to this install.
        request.deviceID = InstanceID.getInstance(this).getId();
        request.deviceToken = FirebaseInstanceId.getInstance().getToken();

        Call<OTPVerifyResult> call = loginAPI.verifyOTP(request);

        call.enqueue(new Callback<OTPVerifyResult>() {
            @Override
            public void onResponse(@NonNull Call<OTPVerifyResult> call, @NonNull Response<OTPVerifyResult> response) {
                dismissProgressDialog();

                isVerifyingOTP = false;

                if (response.isSuccessful() &&
                        response.body() != null) {
                    Log.v(response.raw().toString());

                    // Save Mobile
                    App.userData.saveMobile(mobileNumber);

                    // A non-empty email marks an existing account: its token and profile are saved
                    // and registration is checked. A missing or empty email sends the token to
                    // signup instead.
                    if (response.body().data.email != null &&
                            response.body().data.email.length() != 0) {
                        App.userData.setAccessToken(response.body().data.accessToken);
                        App.userData.saveFirstName(response.body().data.firstName);
                        App.userData.saveLastName(response.body().data.lastName);
                        App.userData.saveEmail(response.body().data.email);

                        // Null licence fields are stored as empty strings.
                        App.userData.setLicenceNumber(response.body().data.licenceNo == null ? "" : response.body().data.licenceNo);
                        App.userData.setLicenceFront(response.body().data.licenceFront == null ? "" : response.body().data.licenceFront);
                        App.userData.setLicenceBack(response.body().data.licenceBack == null ? "" : response.body().data.licenceBack);

                        checkSystemRegister();
                    } else {
                        SignupActivity.START(OTPActivity.this, response.body().data.accessToken);
                    }

                } else {
                    // Errors are anchored to the resend text view so the user can request a new
                    // code from there.
                    showAPIError(response, findViewById(R.id.textResenOTP));
                }
            }

            @Override
            public void onFailure(Call<OTPVerifyResult> call, Throwable t) {
                isVerifyingOTP = false;

                dismissProgressDialog();
                Log.v(t.getLocalizedMessage());
                showSnackBar(findViewById(R.id.textResenOTP), getString(R.string.internet_error));
            }
        });
    }

    public void submitOTP(View v) {
        // Reads from the hidden input field; anything other than exactly 4 characters shows a
        // prompt instead of verifying.
        String otp = getTextString(R.id.inputOTP);

        if (otp.length() != 4) {
            showSnackBar(v, R.string.otp_activity_please_enter_confirmation_code);
        } else {
            verifyOTP(otp);
        }
    }


    public void goBack(View v) {
        finish();
    }

    public void enterOTPManually(View v) {
        // Reveals the manual entry layout and hides the link that opened it.
        findViewById(R.id.layoutManualOTP).setVisibility(View.VISIBLE);
        findViewById(R.id.viewEnterOTPManually).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving this screen by back also logs out the stored user data.
        App.userData.logout();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onOTPReceived(@NotNull String otp) {
            // Unregisters first so later broadcasts are not delivered; onDestroy sees null and
            // skips its own unregister.
            if (smsBroadcast!=null){
                getApplicationContext().unregisterReceiver(smsBroadcast);
                smsBroadcast = null;
            }
            // Setting the text fires afterTextChanged, which fills the four boxes; verification
            // then reads the same text back without a length check.
            inputOTP.setText(otp);
            verifyOTP(inputOTP.getText().toString());
            // The code itself is kept out of the log
            Log.e("OTP Received", "****");
    }

    @Override
    public void onOTPTimeOut() {

    }

    /**
     * Fetches startup data. If registered_to_system is false it calls registerSystem. Otherwise it
     * saves "Brite" as the system name and clears the task into system selection.
     */
    public void checkSystemRegister() {

        showProgressDialog(R.string.otp_activity_verifying_confirmation_code);

        API.System api = App.retrofit.create(API.System.class);

        api.getStartupData().enqueue(new Callback<StartupData>() {
            @Override
            public void onResponse(Call<StartupData> call, Response<StartupData> response) {
                StartupData data = response.body();
                if (response.isSuccessful() && data != null) {
                    if (!data.data.registered_to_system) {
                        registerSystem();
                    } else {
                        App.userData.saveSystemName("Brite");
                        AppUtils.CLEAR_START(OTPActivity.this, SystemSelectionActivity.class);
                    }
                } else {
                    showAPIError(response, findViewById(R.id.textResenOTP));
                }
            }

            @Override
            public void onFailure(Call<StartupData> call, Throwable t) {
                dismissProgressDialog();
                showSnackBar(findViewById(R.id.textResenOTP), getString(R.string.internet_error));
            }
        });
    }

    /**
     * Registers the account on "Brite"; success clears the task into system selection, and errors
     * are shown against the OTP field.
     */
    public void registerSystem() {

        showProgressDialog(getString(R.string.register_activity_registering));

        API.System api = App.retrofit.create(API.System.class);

        Call<APIResult> call = api.registerOnSystem(new SystemRegisterRequest("Brite"));

        call.enqueue(new Callback<APIResult>() {
            @Override
            public void onResponse(Call<APIResult> call, Response<APIResult> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    AppUtils.CLEAR_START(OTPActivity.this, SystemSelectionActivity.class);
                } else {
                    showAPIError(response, inputOTP);
                }
            }

            @Override
            public void onFailure(Call<APIResult> call, Throwable t) {
                dismissProgressDialog();
                showSnackBar(inputOTP, getString(R.string.internet_error));
            }
        });
    }

}
