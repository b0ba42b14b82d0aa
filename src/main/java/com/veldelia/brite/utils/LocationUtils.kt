/*
 * Reverse-geocodes a latitude and longitude with the platform Geocoder in the device locale, and
 * turns the first match into a short place label or a street line. Both helpers live in the
 * companion object and ask for one result. Each returns "NA" when no address comes back or the
 * lookup throws IOException.
 */
package com.veldelia.brite.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.io.IOException
import java.util.Locale

/**
 * Class LocationUtils to return place and street names from the latitude and longitude
 **/
class LocationUtils {
    private val TAG = "Location Utils"

    companion object{
        fun getPlaceName(context: Context,lat: Double,lng:Double):String {
            val gcd = Geocoder(context, Locale.getDefault())
            val addresses: List<Address>
            try {

                // The geocoder may return null or an empty list, and both end as "NA".
                addresses = gcd.getFromLocation(lat, lng, 1) ?: listOf()

                return when {

                    addresses.isEmpty() -> "NA"


                    else -> {

                        val address = addresses[0]
                        when {

                            // Picks the most specific field that is set, from premises down to
                            // sub-admin area. For example, an address with no premises or
                            // sub-locality returns its locality.
                            address!=null -> when {
                                address.getPremises()!=null -> address.getPremises()
                                address.getSubLocality()!=null -> address.getSubLocality()
                                address.getLocality()!=null -> address.getLocality()
                                address.getSubAdminArea()!=null -> address.getSubAdminArea()
                                // When only the admin area is set, the block's last expression,
                                // the country name, is the result. The same happens when none of
                                // these fields is set.
                                address.getAdminArea()!=null -> {
                                    address.getSubAdminArea()
                                    address.getCountryName()
                                }
                                else -> address.getCountryName()
                            }
                            else ->  "NA"
                        }
                    }
                }


            } catch (e: IOException) {

                e.printStackTrace()

            }

            return "NA"
        }


        fun getStreetName(context: Context,lat: Double,lng:Double):String {

            val gcd = Geocoder(context, Locale.getDefault())
            val addresses: List<Address>

            try {
                addresses = gcd.getFromLocation(lat, lng, 1) ?: listOf()

                return when {
                    addresses.isEmpty() -> "NA"
                    else -> {
                        // Joins feature name, thoroughfare and locality with commas: "12", "Main
                        // St" and "Springfield" give "12,Main St,Springfield". With no feature
                        // name, the text starts with a comma.
                        val strAdd = StringBuffer()
                        val address = addresses[0]
                        when {
                            address != null -> {
                                if (address.featureName!=null)
                                    strAdd.append(address.featureName)
                                if (address.thoroughfare!=null)
                                    strAdd.append(","+address.thoroughfare)
                                // This return leaves the whole function, not just the when.
                                return if (address.getLocality()!=null)
                                    strAdd.append(","+address.getLocality()).toString()
                                else  strAdd.toString()
                            }

                            else -> "NA"

                        }
                    }
                }
            } catch (e: IOException) {

                e.printStackTrace()

            }

            return "NA"
        }

    }
}
