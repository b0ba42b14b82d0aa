/*
 * Response envelope wrapping a status, which is zero until set, and the CredsData payload.
 */
package com.veldelia.brite.api.system

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CredsResponse {

    @Expose
    @SerializedName("status")
    var status: Int? = 0

    @Expose
    @SerializedName("data")
    var data: CredsData? = null
}
