/*
 * Response envelope for a profile update, pairing a numeric status with the returned Data profile.
 */
package com.veldelia.brite.api.profile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProfileUpdateResponse {

    @Expose
    @SerializedName("data")
    var data: Data? = null
    @Expose
    @SerializedName("status")
    var status: Int? = null
}
