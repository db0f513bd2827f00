/*
 * Gson model holding a location's full display name, read from the key full.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DisplayLocation {

    @SerializedName("full")
    @Expose
    public String full;

}
