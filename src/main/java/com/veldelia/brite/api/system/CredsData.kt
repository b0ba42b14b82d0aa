/*
 * Gson-mapped credentials sent by the server: a storage bucket name with its access and secret
 * keys, a payment key and a places key.
 */
package com.veldelia.brite.api.system

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CredsData {

    @Expose
    @SerializedName("S3_BUCKET_NAME")
    var bucket: String? = null

    @Expose
    @SerializedName("S3_ACCESS_KEY")
    var access: String? = null

    @Expose
    @SerializedName("S3_SECRET_KEY")
    var secret: String? = null

    @Expose
    @SerializedName("STRIPE_KEY")
    var stripe_key: String? = null

    /**
     * Unlike the other fields this one starts as an empty string, so it is empty rather than null
     * when the key is absent.
     */
    @Expose
    @SerializedName("GOOGLE_PLACES_KEY")
    var places_key: String? = ""

}
