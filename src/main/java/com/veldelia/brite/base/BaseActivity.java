package com.veldelia.brite.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.activity.LoginActivity;
import com.veldelia.brite.activity.PendingActivatonActivity;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.bike.Bike;
import com.veldelia.brite.api.rental.EndRentalReason;
import com.veldelia.brite.api.rental.Rental;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.constant.Constants;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.model.BloomBike;
import com.veldelia.brite.utils.AppUtils;
import com.veldelia.brite.utils.logger.Log;
import com.veldelia.brite.views.BloomDialog;
import com.veldelia.brite.views.BloomNewAlert;
import com.veldelia.brite.views.LoaderView;

import java.util.List;

import kotlin.Unit;

import retrofit2.Response;

/**
 * Base activity providing a set of methods commonly required in activities which have change of states.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private BloomDialog dialog;
    /**
     * True between onPause or onSaveInstanceState and the next onResume, onRestoreInstanceState or
     * onActivityResult. While it is true, dialogs and the session alert are suppressed.
     */
    public boolean isBackground = false;
    /**
     * Created during construction, so it posts to the main looper.
     */
    public Handler handler = new Handler();
    boolean isAlertDialogShown = false;
    protected RecyclerView listView;
    protected SwipeRefreshLayout swipeContainer;
    LoaderView loaderView;
    View successView;
    boolean isListViewGrid = false;
    private boolean isPendingActivationShown = false;

    /**
     * Initialises swipe to refresh
     */
    protected void initialiseSwipeToRefresh() {
        swipeContainer = findViewById(R.id.swipeRefreshLayout);
        swipeContainer.setOnRefreshListener(this::refresh);
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    /**
     * Makes the statusbar translusent
     */
    @SuppressLint("ObsoleteSdkInt")
    protected void makeStatusBarTranslucent() {
        // The translucent flag is used only on KitKat. From Lollipop on it is cleared below and a
        // transparent status bar colour is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        // LIGHT_STATUS_BAR needs API 23. It gives dark icons on a light bar. Older versions get
        // layout-only flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    protected void setStatusBarThemeLight() {
        // Leaves out LIGHT_STATUS_BAR, which gives light status bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    protected void setStatusBarThemeDark() {
        // Below API 23 nothing changes, since dark icons are not available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Sets or clears the given bits in the window flags. For example, flags 0b1100 with bits
     * 0b0100 and on=false gives 0b1000.
     */
    private void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void showToast(@StringRes int message) {
        showToast(getString(message));
    }

    /**
     * Shows a toast message
     *
     * @param message message to be shown as a toast
     */
    public void showToast(String message) {
        Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showSnackBar(View view, int message) {
        showSnackBar(view, getString(message));
    }

    public void showSnackBar(View view, String message) {
        if (view == null) return;
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    protected void hideActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    protected void showActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().show();
    }

    /**
     * Lets Java method references act as Kotlin lambdas that return Unit.
     */
    protected Unit nothing() {
        return Unit.INSTANCE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so the flag is cleared early to let result
        // handlers show dialogs.
        isBackground = false;
    }

    /**
     * Used to get the string from the views . Returns null if the view does not exists.
     *
     * @param viewId id of the view from which data is required
     * @return returns the string to be obtained from the view
     */
    protected String getTextString(int viewId) {
        View targetView = findViewById(viewId);
        if (targetView == null) return null;
        // Any view that is not an EditText must be a TextView, or the cast throws.
        if (targetView instanceof EditText)
            return ((EditText) targetView).getText().toString();
        return ((TextView) targetView).getText().toString();
    }

    /**
     * Used to handle the response from the api calls . To make sure that on all the calls there is
     * a check for the status code
     *
     * @param code status code
     */
    protected void handleUserStatus(int code) {
        switch (code) {
            case 401:
                sessionExpiredLogout();
                break;
            case 406:
                // The pending activation screen is launched at most once per activity instance,
                // however many 406 responses arrive.
                if (!isPendingActivationShown) {
                    isPendingActivationShown = true;
                    AppUtils.CLEAR_START(this, PendingActivatonActivity.class);
                }
                break;

        }
    }

    /**
     * The 401 check comes first, so getApiError is not reached for an expired session.
     */
    public void showAPIError(@NonNull Response response, @NonNull View anchor) {
        dismissProgressDialog();
        int statusCode = response.code();
        if (statusCode == 401) {
            sessionExpiredLogout();
            return;
        }

        showSnackBar(anchor, getApiError(response));
    }

    /**
     * Used to set the string to the views . Does nothing if the view does not exists.
     *
     * @param viewId     id of the view to which data is set
     * @param stringText string resource to be set to the view
     */
    public void setTextString(int viewId, @StringRes int stringText) {
        setTextString(viewId, getString(stringText));
    }

    /**
     * Does the same as above. But just takes in the string instead of string res
     *
     * @param viewId     id of the view to which data is set
     * @param stringText text to be set to the view
     */
    public void setTextString(int viewId, String stringText) {
        View targetView = findViewById(viewId);
        if (targetView == null) return;
        if (targetView instanceof EditText) {
            EditText editText = (EditText) targetView;
            editText.setText(stringText);
            // Puts the cursor after the new text. stringText must not be null for an EditText
            // view.
            editText.setSelection(stringText.length());
        } else
            ((TextView) targetView).setText(stringText);
    }

    /**
     * Shows a progress dialog with the message from the given string resource
     */
    protected void showProgressDialog(int message) {
        showProgressDialog(getString(message));
    }


    /**
     * Shows progress dialog with the specified message
     *
     * @param message message to be shown using the dialog
     */
    public void showProgressDialog(String message) {
        showProgressDialog(message, BloomAnimations.LOADING);
    }

    protected void showInfoDialog(int message) {
        showInfoDialog(getString(message));
    }

    protected void showInfoDialog(String message) {
        showInfoDialog(message, BloomAnimations.LOADING);
    }

    public void showInfoDialog(String message, BloomAnimations animationType) {
        if (message == null) return;
        showProgressDialog(message, animationType);
        dismissProgressDialogDelayed(3000);
    }

    protected void showInfoDialog(String message, BloomAnimations animationType, long duration) {
        showProgressDialog(message, animationType);
        dismissProgressDialogDelayed(duration);
    }

    protected void showProgressDialog(String message, BloomAnimations animationType) {
        // All dialog work is posted to the UI thread, so this may be called from network
        // callbacks.
        runOnUiThread(() -> {
            // No fragment transaction is attempted after onPause or onSaveInstanceState. The
            // request is dropped, not queued.
            if (isBackground) return;
            // A dialog that is already showing is reused by swapping its text and animation. This
            // avoids stacking a second "loading_dialog" fragment.
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                dialog.updateText(message);
                dialog.updateAnimation(animationType);
                return;
            }
            // A leftover dialog that is no longer showing is dismissed before the field is
            // replaced, so the old fragment does not stay attached.
            if (dialog != null) dialog.dismissAllowingStateLoss();
            dialog = BloomDialog.Companion.newInstance(message, animationType);
            dialog.setCancelable(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "loading_dialog");
            // The transaction is built but only committed while the activity is alive. Otherwise
            // the new dialog is never shown, and the field still points to it until the next
            // dismiss.
            if (!isFinishing() && !isDestroyed()) {
                transaction.commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog fragment does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        isBackground = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        isBackground = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        isBackground = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isBackground = true;
        super.onPause();
    }

    /**
     * Dismisses an currently active dialog
     */
    public void dismissProgressDialog() {
        if (dialog != null) {
            try {
                // Exceptions from a fragment whose host is already gone are swallowed. The field
                // is nulled regardless, so the next show builds a fresh dialog.
                dialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v("Dismissing dialog");
            dialog = null;
        } else {
            Log.v("Dialog is null");
        }
    }

    protected void dismissProgressDialogDelayed(long delay) {
        // This dismisses whatever dialog is current when the delay ends, not the one shown by the
        // caller. For example, a progress dialog opened 1000 ms after showInfoDialog is closed
        // 2000 ms later.
        handler.postDelayed(this::dismissProgressDialog, delay);
    }

    /**
     * Hides the keyboard if any
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Use this method to show the loader view with the given message and hide the success view
     *
     * @param message Message which needs to be shown
     */
    protected void showLoading(String message) {
        if (loaderView == null) return;
        loaderView.showLoading(message);
        if (successView != null) successView.setVisibility(View.GONE);
    }

    /**
     * Hides the loader and shows the succes view or the error
     *
     * @param status   one of the the status posted in {@link Constants.InternetStatus}
     * @param errorMsg Message to be shown
     */
    protected void showError(int status, String errorMsg) {
        if (loaderView == null) return;
        loaderView.hideLoading(status, errorMsg);
        if (successView != null)
            successView.setVisibility(status == Constants.InternetStatus.SUCCESS ? View.VISIBLE : View.GONE);
    }

    public String getApiError(@NonNull Response response) {
        // A 401 logs out here and returns null, so callers must accept a null message.
        if (response.code() == 401) {
            dismissProgressDialog();
            sessionExpiredLogout();
            return null;
        }
        try {
            // Parses the error body as an APIResult. A null error body, malformed JSON or a
            // missing data object all land in the catch below and yield the generic internet_error
            // text.
            APIResult result = new Gson().fromJson(response.errorBody().string(), APIResult.class);
            // 409 carries the user's active rentals. When the app does not yet think it is in a
            // rental, the first rental is restored into TripData and the activity is recreated to
            // show it. Null is returned either way, so callers get no message for 409.
            if (response.code() == 409) {
                List<Rental> rentals = result.data.getActiveRentals();
                // The isInRental check stops the restore and recreate() from running again when a
                // 409 arrives after the rental has already been restored.
                if (rentals != null && rentals.size() > 0 && !App.userData.isInRental()) {
                    Rental rental = rentals.get(0);
                    Bike selectedBike = new Bike();

                    selectedBike.macAddress = rental.macAddress;
                    selectedBike.latitude = rental.latitude;
                    selectedBike.longitude = rental.longitude;
                    selectedBike.id = rental.id;
                    selectedBike.description = rental.description;
                    selectedBike.model = rental.model;
                    selectedBike.name = rental.name;
                    selectedBike.lockType = rental.lockType;
                    selectedBike.unlockCode = rental.unlockCode;
                    selectedBike.lockTypeVersion = rental.lockTypeVersion;
                    selectedBike.assetType = rental.assetType;
                    selectedBike.remaining_distance = rental.remaining_distance;
                    selectedBike.battery_percentage = rental.battery_percentage;


                    App.userData.setInRental(true);
                    TripData.getInstance().isTripPaused = rental.paused;
                    TripData.getInstance().setTripStarted(rental.startTime);
                    TripData.getInstance().rentalID = rental.rentalId.toString();
                    TripData.getInstance().setSelectedBike(new BloomBike(selectedBike));
                    recreate();
                }
                return null;
            } else {
                return result.data.getMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return getString(R.string.internet_error);
        }
    }


    /**
     * Use if no message has to be shown to the loader i.e msg is not required
     */
    @SuppressWarnings("unused")
    protected void hideLoader() {
        if (loaderView == null) return;
        loaderView.hideLoading(Constants.InternetStatus.SUCCESS, "");
        if (successView != null) successView.setVisibility(View.VISIBLE);
    }

    /**
     * Call this method to configure the listview for grid issue . Do it before calling {@link BaseActivity#configureBaseViews()}
     */
    @SuppressWarnings("unused")
    protected void configureListViewForGrid() {
        // Only has an effect if called before configureBaseViews, which reads the flag.
        isListViewGrid = true;
    }

    /**
     * Call this method to setup the listview , loader view and restart on error functionalities
     */
    protected void configureBaseViews() {
        // The loader's retry action calls refresh.
        loaderView = findViewById(R.id.loaderView);
        if (loaderView != null) {
            loaderView.setOnFailedListener(this::refresh);
        }
        listView = findViewById(R.id.itemList);
        if(listView == null) return;
        // The list doubles as the success view. Without an itemList view, successView stays null
        // and the loader helpers only touch loaderView.
        successView = listView;
        if (!isListViewGrid) {
            listView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    /**
     * Clears the access token and restarts the app at the login screen.
     */
    private Unit sessionExpiredAction() {
        // The stack is cleared and the login screen started, then this activity is finished.
        App.userData.setAccessToken("");
        AppUtils.CLEAR_START(BaseActivity.this, LoginActivity.class);
        finish();
        return Unit.INSTANCE;
    }

    /**
     * This function will be called when user has to get logged out due to session expiry.
     * The login action is done by {@link #sessionExpiredAction()}.
     * The alert is shown only once, this is checked by {@link #isAlertDialogShown}
     */
    public void sessionExpiredLogout() {
        // The token is cleared before the early return, so a session expiry seen in the background
        // still logs the user out of the API, even though no alert is shown.
        App.userData.setAccessToken("");
        // The alert is shown at most once per activity instance. Later 401s only clear the token
        // again.
        if (isBackground || isAlertDialogShown || isFinishing() || isDestroyed()) return;
        BloomNewAlert.Companion.newInstance(this).withTitle(R.string.base_session_expired).
                withMessage(R.string.base_session_expired_dialog).setCancelable(false)
                .withPositiveButton(R.string.base_login, this::sessionExpiredAction).show();
        // Local user data is cleared right away. The Login button only navigates.
        App.userData.logout();
        isAlertDialogShown = true;
    }

    /**
     * This is used to refresh data based on pull to refresh
     * Mostly used at activities which are populated from the Api
     */
    public abstract void refresh();

    protected Dialog getImageDialog(int drawble, String title, String message, ImageDialogDismissCallback callback) {
        // requestFeature must run before setContentView, or the window throws.
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

        // no title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // set content view
        dialog.setContentView(R.layout.dialog_with_image);
        // Back and outside touches are disabled, so the dialog closes only through the close
        // button callback, which must dismiss it itself.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //Get the components of the dialog
        SimpleDraweeView img_dialog = dialog.findViewById(R.id.img_dialog);
        AppCompatImageView close_btn = dialog.findViewById(R.id.close_btn);
        TextView txt_title = dialog.findViewById(R.id.textTitle);
        TextView txt_message = dialog.findViewById(R.id.textMessage);

        //Set the image / title / message

        img_dialog.setImageResource(drawble);

        txt_title.setText(title);
        txt_message.setText(message);
        //Set a callback for exit
        close_btn.setOnClickListener(view1 -> callback.onDismissClicked(dialog));

        return dialog;
    }

    protected Dialog getImageDialog(String image, String title, String message, ImageDialogDismissCallback callback) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

        // no title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // set content view
        dialog.setContentView(R.layout.dialog_with_image);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //Get the components of the dialog
        SimpleDraweeView img_dialog = dialog.findViewById(R.id.img_dialog);
        AppCompatImageView close_btn = dialog.findViewById(R.id.close_btn);
        TextView txt_title = dialog.findViewById(R.id.textTitle);
        TextView txt_message = dialog.findViewById(R.id.textMessage);

        //Set the image / title / message

        img_dialog.setImageURI(image);

        txt_title.setText(title);
        txt_message.setText(message);
        //Set a callback for exit
        close_btn.setOnClickListener(view1 -> callback.onDismissClicked(dialog));

        return dialog;
    }


    /**
     * Callback for {@link #getImageDialog(int, String, String, ImageDialogDismissCallback)}
     */
    protected interface ImageDialogDismissCallback {
        void onDismissClicked(Dialog dialog);
    }

    protected Dialog getEndRentalPopUp(final List<EndRentalReason> data, EndRentalDialogCallback callback) {
        // An empty reason list gives null instead of a dialog.
        if (data.size() > 0) {
            final Dialog newDialog = new Dialog(this);
            // no title
            newDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // transparent background
            newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            newDialog.setContentView(R.layout.dialog_end_rentel);
            newDialog.setCancelable(false);
            newDialog.setCanceledOnTouchOutside(false);

            //Get the components of the dialog
            RadioGroup rd_group = newDialog.findViewById(R.id.rd_group);
            LinearLayout btnSubmit = newDialog.findViewById(R.id.btnSubmit);
            AppCompatImageView close_btn = newDialog.findViewById(R.id.close_btn);
            final EditText other_reason = newDialog.findViewById(R.id.other_reason);
            TextView txtEndTitle = newDialog.findViewById(R.id.txtEndTitle);
            // Buttons are added in the same order as data, so a child index equals the reason's
            // index in data. RadioGroup gives each added button a generated id, which checkedId
            // relies on.
            rd_group.removeAllViews();
            RadioButton otherButton = null;
            for (EndRentalReason item : data) {
              RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_rtl, null);
                rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT));
                rb.setText(item.reason);
                // Matching "Other" is case-sensitive and must match the reason text exactly.
                if (item.reason.equals("Other")) {
                    otherButton = rb;
                }
                rd_group.addView(rb);
            }
            rd_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int index = rd_group.indexOfChild(newDialog.findViewById(checkedId));
                    // The free-text field is tied to the last reason, not to the "Other" button.
                    // This assumes the list ends with "Other".
                    if (index == data.size() - 1) {
                        other_reason.setVisibility(View.VISIBLE);
                        other_reason.setText("");
                    } else {
                        other_reason.setVisibility(View.GONE);
                        other_reason.setText("");
                    }
                }
            });
            // A list holding only "Other" is pre-selected and the choices are hidden. The listener
            // is already set, so checking it also reveals the text field.
            if (data.size() == 1 && otherButton != null) {
                otherButton.setChecked(true);
                rd_group.setVisibility(View.GONE);
                txtEndTitle.setVisibility(View.VISIBLE);
            }


            //Set a callback for exit
            close_btn.setOnClickListener(view1 -> callback.onDismissClicked(newDialog));
            // With nothing checked, the id is -1, no view is found and the index passed is -1.
            btnSubmit.setOnClickListener(view1 -> callback.onSubmit(rd_group.indexOfChild(newDialog.findViewById(rd_group.getCheckedRadioButtonId())), other_reason.getText().toString(), newDialog));
            return newDialog;
        } else {
            return null;
        }
    }

    /**
     * Callback for {@link #getEndRentalPopUp(List, EndRentalDialogCallback)}
     */
    protected interface EndRentalDialogCallback {
        void onDismissClicked(Dialog dialog);

        /**
         * index is the position in the reason list, or -1 when nothing is selected.
         */
        void onSubmit(int index, String reson, Dialog dialog);
    }

}
