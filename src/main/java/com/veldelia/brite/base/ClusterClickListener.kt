/*
 * Handles a tap on a BloomBike map cluster by posting the detail-screen work to the activity's UI
 * thread.
 */
package com.veldelia.brite.base

import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.veldelia.brite.model.BloomBike

internal class ClusterClickListener(
    val activity: BaseMapActivityKotlin,
) : ClusterManager.OnClusterClickListener<BloomBike> {

    override fun onClusterClick(cluster: Cluster<BloomBike>): Boolean {
        activity.runOnUiThread(ClusterClickRunnable(this, cluster))
        // Returning true tells the cluster manager the click was consumed.
        return true
    }
}
