/*
 * Gson model for a forecast hour's time, keeping epoch as the JSON string.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FCTTIME {

    @SerializedName("epoch")
    @Expose
    public String epoch;

}
