/*
 * Shows the detail screen for the tapped cluster on the UI thread, reaching the activity through
 * its listener.
 */
package com.veldelia.brite.base

import com.google.maps.android.clustering.Cluster
import com.veldelia.brite.model.BloomBike

internal class ClusterClickRunnable(
    private val listener: ClusterClickListener,
    private val cluster: Cluster<BloomBike>,
) : Runnable {

    override fun run() {
        listener.activity.showClusterDetailScreen(cluster)
    }
}
