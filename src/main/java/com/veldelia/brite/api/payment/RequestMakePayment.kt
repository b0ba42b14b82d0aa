/*
 * Request body that carries only a rental id, serialized as "rental_id".
 */
package com.veldelia.brite.api.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestMakePayment(rentalId: String) {

    @Expose
    @SerializedName("rental_id")
    var rentalId: String = rentalId

}
