/*
 * Request body carrying only system_id, which the constructor sets. Gson serialises the value
 * under that key.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SystemRegisterRequest {


    @SerializedName("system_id")
    @Expose
    public String systemId;

    public SystemRegisterRequest(String systemId) {
        this.systemId = systemId;
    }
}
