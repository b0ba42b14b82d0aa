/*
 * Gson model for a single guide entry: a title, a message and an image reference, all kept as
 * strings.
 */
package com.veldelia.brite.api.guide;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Guide {
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("image")
    @Expose
    public String image;
}
