/*
 * Gson request body for reporting a problem with a bike, with a description, bike name, image and
 * position.
 */
package com.veldelia.brite.api.Report;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportIssueRequest {
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("bike_name")
    @Expose
    public String bikeName;
    @SerializedName("issue_image")
    @Expose
    public String issueImage;
    /**
     * Both coordinates are Strings here rather than numbers, so callers must format them before
     * assigning.
     */
    @SerializedName("latitude")
    @Expose
    public String latitude;
    @SerializedName("longitude")
    @Expose
    public String longitude;

}
