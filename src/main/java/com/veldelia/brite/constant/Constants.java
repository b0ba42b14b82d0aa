/*
 * Groups app-wide constants into nested classes by use: network outcome codes, broadcast action
 * strings, result codes and extra keys for address lookup results, and a network error message.
 * Every member is static, so values are read as Constants.Group.NAME without creating any
 * instance.
 */
package com.veldelia.brite.constant;

public class Constants {

    /**
     * Network outcome codes.
     */
    public static class InternetStatus {
        public static int ERROR = 1;
        public static int SUCCESS = 2;
    }

    /**
     * Action strings for broadcast intents.
     */
    public static class ACTIONS {
        public static String CHECK_IN_SUCCESS_ACTION = "check_in_success_action";
        public static String CHANGE_TAB_REQUEST_ACTION = "change_tab_request_action";
        /**
         * Unlike the other actions this one is final, so it cannot be reassigned at run time.
         */
        public static final String OTP_RECEIVED = "action_otp_received";
    }

    public static class AddressIntent {

        /**
         * Here success is 0 and failure is 1, the opposite order from InternetStatus, so the two
         * sets of codes must not be mixed.
         */
        public static int FAILURE_RESULT = 1;
        public static int SUCCESS_RESULT = 0;
        public static String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
        public static String RECEIVER = "$PACKAGE_NAME.RECEIVER";
        public static String RESULT_DATA_KEY = "${PACKAGE_NAME}.RESULT_DATA_KEY";
        public static String LOCATION_DATA_EXTRA = "${PACKAGE_NAME}.LOCATION_DATA_EXTRA";
    }

    public static class ERROR {
        public static final String HTTP_REQUEST_NETWORK_ERROR = "No network access";
    }
}
