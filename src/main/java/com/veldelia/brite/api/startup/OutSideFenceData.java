/*
 * Pairs two popup texts, one under the unlocked key and one under the locked key, each decoded as
 * OutSideFencePopup.
 */
package com.veldelia.brite.api.startup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutSideFenceData {

    @SerializedName("unlocked")
    @Expose
    public OutSideFencePopup unlocked;
    @SerializedName("locked")
    @Expose
    public OutSideFencePopup locked;

}
