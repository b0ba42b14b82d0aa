/*
 * Request body naming a rental by id, plus a boxed pause flag that is null until set.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PauseRentalRequest {

    @SerializedName("rental_id")
    @Expose
    public String rentalId;

    @SerializedName("pause")
    @Expose
    public Boolean pause;
}
