/*
 * Posts each distance matrix result to the UI thread, where DistanceMatrixRunnable fills the
 * distance and duration views; failures are ignored.
 */
package com.veldelia.brite.base

import com.google.maps.PendingResult
import com.google.maps.model.DistanceMatrix

class DistanceMatrixCallback(
    val activity: BaseMapActivityKotlin
) : PendingResult.Callback<DistanceMatrix> {

    override fun onResult(result: DistanceMatrix) {
        activity.runOnUiThread(DistanceMatrixRunnable(this, result))
    }

    override fun onFailure(e: Throwable) {}
}
