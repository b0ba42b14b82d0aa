/*
 * Request body with a single "rental_id" string, which is null unless set before serializing.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BluetoothFailedRequest {

    @SerializedName("rental_id")
    @Expose
    public String rentalId;

}
