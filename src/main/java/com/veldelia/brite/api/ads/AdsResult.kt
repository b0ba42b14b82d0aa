/*
 * Gson-mapped list of ads returned with a numeric status. Each inner Ad is a ClusterItem, so it
 * can be put straight on a clustered map: its offer is used as the snippet, its title as the
 * title, and its coordinates as the position.
 */
package com.veldelia.brite.api.ads

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.maps.android.clustering.ClusterItem

class AdsResult {

    @Expose
    @SerializedName("status")
    var status: Int? = null

    @Expose
    @SerializedName("data")
    var data: List<Ad>? = null

    inner class Ad : ClusterItem {

        @Expose
        @SerializedName("id")
        var id: Int? = 0

        @Expose
        @SerializedName("title")
        var tittle: String? = null

        @Expose
        @SerializedName("description")
        var description: String? = null

        @Expose
        @SerializedName("image")
        var image: String? = null

        @Expose
        @SerializedName("icon")
        var icon: String? = null

        @Expose
        @SerializedName("offer")
        var offer: String? = null

        @Expose
        @SerializedName("longitude")
        var longitude: Double? = null

        @Expose
        @SerializedName("latitude")
        var latitude: Double? = null

        /**
         * Maps the upper-case key "SYSTEM" from the response.
         */
        @Expose
        @SerializedName("SYSTEM")
        var system: String? = null

        @Expose
        @SerializedName("valid_from")
        var validFrom: Long? = 0

        @Expose
        @SerializedName("valid_to")
        var validTo: Long? = 0

        /**
         * Maps the JSON key "radius".
         */
        @Expose
        @SerializedName("radius")
        var addRadius: Double? = 0.0

        /**
         * Caches the LatLng that getPosition builds on its first call.
         */
        private var location: LatLng? = null

        override fun getSnippet(): String {
            return offer ?: ""
        }

        override fun getTitle(): String {
            return tittle ?: ""
        }

        /**
         * Builds the LatLng once from latitude and longitude, then returns the cached value.
         * Changes to the coordinates made later are not reflected. If either coordinate is null on
         * the first call, the !! throws.
         */
        override fun getPosition(): LatLng? {
            if (location == null) {
                location = LatLng(latitude!!, longitude!!)
            }
            return location
        }
    }
}
