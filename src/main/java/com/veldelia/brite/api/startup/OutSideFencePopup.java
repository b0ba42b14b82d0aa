/*
 * Title and description text for one popup, read from the title and description keys.
 */
package com.veldelia.brite.api.startup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutSideFencePopup {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("description")
    @Expose
    public String description;

}
