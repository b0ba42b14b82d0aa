/*
 * Gson-mapped user profile: the user's identity, driving-license details with front and back
 * images and an approval status, and whether the user may ride an e-scooter together with a
 * related message.
 */
package com.veldelia.brite.api.profile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {

    @Expose
    @SerializedName("username")
    var username: String? = null
    @Expose
    @SerializedName("email")
    var email: String? = null
    @Expose
    @SerializedName("first_name")
    var firstName: String? = null
    @Expose
    @SerializedName("last_name")
    var lastName: String? = null
    @Expose
    @SerializedName("license_number")
    var licenseNumber: String? = null
    @Expose
    @SerializedName("license_back")
    var licenseBack: String? = null
    @Expose
    @SerializedName("license_front")
    var licenseFront: String? = null
    @Expose
    @SerializedName("license_approval_status")
    var licenseApprovalStatus: String? = null
    /**
     * Starts as false, so it stays false when the response omits this key.
     */
    @Expose
    @SerializedName("ride_escooter")
    var ride_escooter: Boolean = false
    @Expose
    @SerializedName("ride_escooter_message")
    var ride_escooter_message: String? = null
}
