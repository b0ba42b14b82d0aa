/*
 * Reads and writes the signed-in user's profile, session flags and the currently selected system's
 * settings as keyed preferences, using the preferences, getString, getBoolean, savePreference and
 * clear members of BasePreference. Each property maps to one key from the companion object: its
 * getter reads that key and its setter writes it back through savePreference. saveSystemData
 * copies a startup Data response into most of the system keys in one pass. Six flags have private
 * setters, and saveSystemData is their only writer in this class. isUserLoggedIn is derived from
 * the access token, and logout wipes the store before resetting the QR flag.
 */
package com.veldelia.brite.constant

import android.content.Context
import com.google.maps.model.Unit
import com.veldelia.brite.api.startup.Data

class UserPreference(context: Context) : BasePreference(context) {


    /**
     * Reads preferences directly and passes false as the default, instead of going through the
     * getBoolean helper used by most flags below.
     */
    var isInRental: Boolean
        get() = preferences.getBoolean(IS_IN_RENTAL, false)
        set(isInRental) = savePreference(IS_IN_RENTAL, isInRental)

    var rated_in_store: Boolean
        get() = preferences.getBoolean(IS_RATED, false)
        set(isRated) = savePreference(IS_RATED,  isRated)

    var accessToken: String
        get() = getString(PREF_APP_ACCESS_TOKEN)
        set(accessToken) = savePreference(PREF_APP_ACCESS_TOKEN, accessToken)

    var topLogger: String
        get() = getString(PREF_APP_TOP_LOGGER)
        set(topLogger) = savePreference(PREF_APP_TOP_LOGGER, topLogger)

    var tripDistance: String
        get() = getString(PREF_TRIP_DISTANCE)
        set(tripDistance) = savePreference(PREF_TRIP_DISTANCE, tripDistance)

    var currency: String
        get() = getString(PREF_APP_CURRENCY)
        set(currency) = savePreference(PREF_APP_CURRENCY, currency)

    val firstName: String
        get() = getString(LOGGED_IN_USER_FIRST_NAME)

    val lastName: String
        get() = getString(LOGGED_IN_USER_LAST_NAME)

    /**
     * Joins the two stored name parts with one space, so first "Ann" and last "Lee" give "Ann
     * Lee". It reads the keys directly rather than through firstName and lastName.
     */
    val userName: String
        get() = getString(LOGGED_IN_USER_FIRST_NAME) + " " + getString(LOGGED_IN_USER_LAST_NAME)

    val systemID: String
        get() = getString(CURRENT_SYSTEM_ID)

    val systemName: String
        get() = getString(PREF_SYSTEM_NAME)

    val systemDescription: String
        get() = getString(PREF_SYSTEM_DESCRIPTION)

    val systemAdditionalInfo: String
        get() = getString(PREF_SYSTEM_ADDITIONAL_INFO)

    val systemEmail: String
        get() = getString(PREF_SYSTEM_EMAIL)

    val systemPhone: String
        get() = getString(PREF_SYSTEM_PHONE)

    val mobile: String
        get() = getString(LOGGED_IN_USER_MOBILE)

    val email: String
        get() = getString(LOGGED_IN_USER_EMAIL)

    val isQRShown: Boolean
        get() = getBoolean(PREF_IS_QR_SHOWN)

    /**
     * No stored logged-in flag exists. The state comes from the access token alone, so saving an
     * empty accessToken makes this false.
     */
    val isUserLoggedIn: Boolean
        get() = getString(PREF_APP_ACCESS_TOKEN).isNotEmpty()


    var isPauseEnabled: Boolean
        get() = getBoolean(CURRENT_IS_PAUSE_ENABLED)
        /**
         * Private setter: only saveSystemData writes this flag, from system.isPauseNeeded.
         */
        private set(isPauseEnabled) = savePreference(CURRENT_IS_PAUSE_ENABLED, isPauseEnabled)


    var isGuideShown: Boolean
        get() = getBoolean(PREF_SHOWN_GUIDE)
        set(isGuideShown) = savePreference(PREF_SHOWN_GUIDE, isGuideShown)

    var isSystemPaid: Boolean
        get() = getBoolean(CURRENT_SYSTEM_IS_PAID)
        private set(isSystemPaid) = savePreference(CURRENT_SYSTEM_IS_PAID, isSystemPaid)

    /**
     * Stored under CURRENT_SYSTEM_TYPE. The instant/non-instant system type is kept separately
     * under CURRENT_SYSTEM_IS_INSTANT.
     */
    var isFreemium: Boolean
        get() = getBoolean(CURRENT_SYSTEM_TYPE)
        set(isFreemium) = savePreference(CURRENT_SYSTEM_TYPE, isFreemium)

    /**
     * Takes a nullable Boolean and hands it to savePreference unchanged. The nullable String
     * setters further down map null to "" instead.
     */
    fun setQRShown(isShown: Boolean?) {
        savePreference(PREF_IS_QR_SHOWN, isShown)
    }

    var isPlanPurchased: Boolean
        get() = getBoolean(USER_IS_PLAN_PURCHASED)
        set(isPurchased) = savePreference(USER_IS_PLAN_PURCHASED, isPurchased)

    var isCardAdded: Boolean
        get() = getBoolean(USER_IS_CARD_ADDED)
        set(isCardAdded) = savePreference(USER_IS_CARD_ADDED, isCardAdded)

    var isSystemStationless: Boolean
        get() = getBoolean(CURRENT_SYSTEM_IS_STATION_LESS)
        private set(isStationLess) = savePreference(CURRENT_SYSTEM_IS_STATION_LESS, isStationLess)

    val systemImage: String
        get() = getString(CURRENT_SYSTEM_IMAGE)

    var isSystemInstant: Boolean
        get() = getBoolean(CURRENT_SYSTEM_IS_INSTANT)
        private set(isInstant) = savePreference(CURRENT_SYSTEM_IS_INSTANT, isInstant)

    var isReserveEnabled: Boolean
        get() = getBoolean(PREF_SYSTEM_RESERVE_ENABLED)
        private set(isReserveEnabled) = savePreference(PREF_SYSTEM_RESERVE_ENABLED, isReserveEnabled)

    var isTopLockBeepEnabled: Boolean
        get() = getBoolean(PREF_SYSTEM_TOP_LOCK_BEEP_ENABLED)
        private set(isTopLockBeepEnabled) = savePreference(PREF_SYSTEM_TOP_LOCK_BEEP_ENABLED, isTopLockBeepEnabled)



    /**
     * The only flag read with a default of true, so QR capture counts as required until a value
     * has been saved.
     */
    var isMechanicalLockNeedQRForEnding: Boolean
        get() = getBooleanDefaultTrue(PREF_SYSTEM_NEED_MECHANICAL_QR_FOR_END)
        set(isNeeded) = savePreference(PREF_SYSTEM_NEED_MECHANICAL_QR_FOR_END, isNeeded)

    var isMechanicalLockNeedImageForEnding: Boolean
        get() = getBoolean(PREF_SYSTEM_NEED_MECHANICAL_IMAGE_FOR_END)
        set(isNeeded) = savePreference(PREF_SYSTEM_NEED_MECHANICAL_IMAGE_FOR_END, isNeeded)


    var canRideEscooter: Boolean
        get() = getBoolean(PREF_CAN_RIDE_ESCOOTER)
        set(canRideEscooter) = savePreference(PREF_CAN_RIDE_ESCOOTER, canRideEscooter)

    var systemUnitType: String
        get() {
            // Lowercases the stored text so that any casing of the metric name matches.
            val unitType = getString(PREF_SYSTEM_UNIT_TYPE).toLowerCase()
            // Only a case-insensitive match of "metric" yields METRIC, and any other value (empty,
            // "km", "imperial") yields IMPERIAL. The enum name is returned, so callers always get
            // "METRIC" or "IMPERIAL", even though the setter stores the raw server value.
            return (if (unitType == Unit.METRIC.name.toLowerCase()) Unit.METRIC else Unit.IMPERIAL).name
        }
        set(unitType) = savePreference(PREF_SYSTEM_UNIT_TYPE, unitType)

    var outsidefence: String
        get() = getString(PREF_SYSTEM_OUTSIDE_FENCE)
        set(outsidefence) = savePreference(PREF_SYSTEM_OUTSIDE_FENCE, outsidefence)

    var ride_escooter_message: String
        get() = getString(PREF_RIDE_ESCOOTER_MESSAGE)
        set(ride_escooter_message) = savePreference(PREF_RIDE_ESCOOTER_MESSAGE, ride_escooter_message)


    /**
     * Declared nullable, but the setter stores null as "", so the licence fields and URLs below
     * never save a null.
     */
    var licenceNumber: String?
        get() = getString(PREF_LICENCE_NUMBER)
        set(licenceNumber) = savePreference(PREF_LICENCE_NUMBER, licenceNumber ?: "")

    var licenceFront: String?
        get() = getString(PREF_LICENCE_FRONT)
        set(licenceFront) = savePreference(PREF_LICENCE_FRONT, licenceFront ?: "")

    var licenceBack: String?
        get() = getString(PREF_LICENCE_BACK)
        set(licenceBack) = savePreference(PREF_LICENCE_BACK, licenceBack ?: "")

    var isLicenseRequired: Boolean
        get() = getBoolean(PREF_SYSTEM_IS_LICENSE_REQUIRED)
        set(isLicenseRequired) = savePreference(PREF_SYSTEM_IS_LICENSE_REQUIRED, isLicenseRequired)

    var webUrl: String?
        get() = getString(PREF_SYSTEM_WEB_URL)
        set(webUrl) = savePreference(PREF_SYSTEM_WEB_URL, webUrl ?: "")

    var fbUrl: String?
        get() = getString(PREF_SYSTEM_FB_URL)
        set(fbUrl) = savePreference(PREF_SYSTEM_FB_URL,fbUrl ?: "")

    var instaUrl: String?
        get() = getString(PREF_SYSTEM_INSTA_URL)
        set(instaUrl) = savePreference(PREF_SYSTEM_INSTA_URL,instaUrl ?: "")


    /**
     * Used only by isMechanicalLockNeedQRForEnding so that a missing key reads as true.
     */
    private fun getBooleanDefaultTrue(key: String): Boolean = preferences.getBoolean(key, true)


    fun saveSystemID(id: String) {
        savePreference(CURRENT_SYSTEM_ID, id)
    }

    fun saveSystemName(system: String) {
        savePreference(PREF_SYSTEM_NAME, system)
    }

    fun saveSystemDescription(system: String?){
        savePreference(PREF_SYSTEM_DESCRIPTION, system ?: "")
    }

    fun saveSystemAdditional(system: String?){
        savePreference(PREF_SYSTEM_ADDITIONAL_INFO, system ?: "")
    }

    fun saveSystemEmail(system: String?){
        savePreference(PREF_SYSTEM_EMAIL, system ?: "")
    }

    fun saveSystemPhone(system: String?){
        savePreference(PREF_SYSTEM_PHONE, system ?: "")
    }

    fun saveFirstName(firstName: String) {
        savePreference(LOGGED_IN_USER_FIRST_NAME, firstName)
    }

    fun saveLastName(lastName: String) {
        savePreference(LOGGED_IN_USER_LAST_NAME, lastName)
    }

    fun saveMobile(mobile: String) {
        savePreference(LOGGED_IN_USER_MOBILE, mobile)
    }

    fun saveEmail(email: String) {
        savePreference(LOGGED_IN_USER_EMAIL, email)
    }



    /**
     * Writes each system and user field from a startup response in sequence. Private setters and
     * saveSystemImage can be reached only from here.
     */
    fun saveSystemData(startupData: Data) {
        systemUnitType = startupData.system.unitType
        saveSystemName(startupData.system.name)
        // The numeric id is stored as text, and systemID hands it back as a String.
        saveSystemID(startupData.system.id.toString())
        saveSystemDescription(startupData.system.description)
        saveSystemAdditional(startupData.system.additionalInfo)
        saveSystemEmail(startupData.system.email)
        saveSystemPhone(startupData.system.phone)
        isPlanPurchased = startupData.planPurchased
        // Case-insensitive match, so a charge of "Paid" stores true and "free" stores false.
        isSystemPaid = startupData.system.charge.equals("paid", ignoreCase = true)
        // Likewise, a systemType of "INSTANT" stores true, and any other type stores false.
        isSystemInstant = startupData.system.systemType.equals("instant", ignoreCase = true)
        isCardAdded = startupData.cardAdded
        isSystemStationless = startupData.system.stationLess
        saveSystemImage(startupData.system.systemImage)
        isPauseEnabled = startupData.system.isPauseNeeded
        isReserveEnabled = startupData.system.reserveEnabled
        isTopLockBeepEnabled = startupData.system.topLockBeepEnabled
        isLicenseRequired = startupData.system.is_license_required
        webUrl = startupData.system.website_url
        fbUrl = startupData.system.facebook_url
        instaUrl = startupData.system.instagram_url
        canRideEscooter = startupData.ride_escooter

        // A missing message is stored as "", which keeps the key non-null.
        ride_escooter_message = startupData.ride_escooter_message ?: ""
        // A null currency falls back to "$", so currency always holds a symbol after this call.
        currency = startupData.system.currency ?: "$"
        // Overwrites the default-true key, so from here on the server value decides whether a QR
        // scan is needed to end a ride.
        isMechanicalLockNeedQRForEnding = startupData.system.captureSystemQrCode
        isMechanicalLockNeedImageForEnding = startupData.system.captureLockedBikeImage

        // saving system outside of fence
        outsidefence = startupData.system.outside_geofence.toString()


        // The !! turns a null system_plan into a NullPointerException. That happens after every
        // earlier field in this method has already been saved. The value is lowercased before
        // comparing, so "Freemium" matches.
        isFreemium = startupData.system.system_plan!!.toLowerCase() == "freemium"
    }

    /**
     * Private because its only caller in this class is saveSystemData.
     */
    private fun saveSystemImage(image: String) {
        savePreference(CURRENT_SYSTEM_IMAGE, image)
    }

    /**
     * Calls clear before setQRShown. Because of this order, the explicit false is written after
     * the clear has run, rather than being cleared by it.
     */
    fun logout() {
        clear()
        setQRShown(false)
    }

    /**
     * The string values are the storage keys. Changing one makes its getter stop seeing data saved
     * under the old key.
     */
    companion object {

        private const val LOGGED_IN_USER_FIRST_NAME = "pref_logged_in_user_first_name"
        private const val LOGGED_IN_USER_LAST_NAME = "pref_logged_in_user_last_name"
        private const val LOGGED_IN_USER_EMAIL = "pref_logged_in_user_email"
        private const val LOGGED_IN_USER_MOBILE = "pref_logged_in_user_mobile"
        private const val CURRENT_SYSTEM_ID = "pref_current_system_id"
        /**
         * Backs isFreemium, not a system-type string.
         */
        private const val CURRENT_SYSTEM_TYPE = "pref_current_system_type"
        private const val CURRENT_SYSTEM_IS_PAID = "pref_current_system_is_paid"
        private const val CURRENT_SYSTEM_IS_INSTANT = "pref_current_system_is_instant"
        private const val CURRENT_IS_PAUSE_ENABLED = "pref_current_system_is_pause_enabled"
        private const val CURRENT_SYSTEM_IS_STATION_LESS = "pref_current_system_is_station_less"
        private const val CURRENT_SYSTEM_IMAGE = "pref_current_system_image"
        /**
         * Despite the USER_ prefix, this key and the next sit under the pref_current_system_
         * naming used for system settings.
         */
        private const val USER_IS_PLAN_PURCHASED = "pref_current_system_plan_purchased"
        private const val USER_IS_CARD_ADDED = "pref_current_system_is_card_added"
        private const val PREF_SHOWN_GUIDE = "pref_shown_guide"
        private const val PREF_IS_QR_SHOWN = "pref_is_qr_shown"
        /**
         * isUserLoggedIn reads this key as well as accessToken, so both depend on it.
         */
        private const val PREF_APP_ACCESS_TOKEN = "app_access_token"
        private const val PREF_APP_TOP_LOGGER = "app_top_logger"
        private const val PREF_APP_CURRENCY = "app_currency"
        private const val PREF_TRIP_DISTANCE = "pref_trip_distance"
        private const val PREF_SYSTEM_NAME = "pref_system_name"

        /**
         * Key text is shortened but must stay exactly as is, because saveSystemDescription and
         * systemDescription both use it.
         */
        private const val PREF_SYSTEM_DESCRIPTION = "pref_system_de"
        private const val PREF_SYSTEM_ADDITIONAL_INFO = "pref_system_additional_info"
        private const val PREF_SYSTEM_EMAIL = "pref_system_email"
        private const val PREF_SYSTEM_PHONE = "pref_system_phone"

        private const val PREF_SYSTEM_RESERVE_ENABLED="pref_system_reserve_enabled"
        /**
         * Backs isTopLockBeepEnabled. Only saveSystemData writes it, from
         * system.topLockBeepEnabled.
         */
        private const val PREF_SYSTEM_TOP_LOCK_BEEP_ENABLED="pref_system_top_lock_enabled"

        private const val IS_IN_RENTAL = "pref_user_in_rental"
        private const val IS_RATED = "pref_user_rated"

        /**
         * These two keys use the property names as their text rather than the pref_ prefix. They
         * are read and written only through their matching properties.
         */
        private const val PREF_SYSTEM_NEED_MECHANICAL_QR_FOR_END = "isMechanicalLockNeedQRForEnding"
        private const val PREF_SYSTEM_NEED_MECHANICAL_IMAGE_FOR_END = "isMechanicalLockNeedImageForEnding"

        private const val PREF_CAN_RIDE_ESCOOTER = "pref_can_ride_escooter"
        /**
         * Holds the raw unit text from the server. The getter reduces it to METRIC or IMPERIAL
         * when read.
         */
        private const val PREF_SYSTEM_UNIT_TYPE = "system_unit_type"
        private const val PREF_SYSTEM_OUTSIDE_FENCE = "pref_system_outside_fence"
        private const val PREF_RIDE_ESCOOTER_MESSAGE = "pref_ride_escooter_message"


        /**
         * The three licence keys are written only through their nullable setters and are not set
         * by saveSystemData.
         */
        private const val PREF_LICENCE_NUMBER = "pref_licence_number"
        private const val PREF_LICENCE_FRONT = "pref_licence_front"
        private const val PREF_LICENCE_BACK = "pref_licence_back"
        /**
         * Filled by saveSystemData from system.is_license_required through the public
         * isLicenseRequired setter.
         */
        private const val PREF_SYSTEM_IS_LICENSE_REQUIRED = "pref_system_is_license_required"
        private const val PREF_SYSTEM_WEB_URL = "pref_system_web_url"
        private const val PREF_SYSTEM_FB_URL = "pref_system_fb_url"
        private const val PREF_SYSTEM_INSTA_URL = "pref_system_insta_url"
    }


}
