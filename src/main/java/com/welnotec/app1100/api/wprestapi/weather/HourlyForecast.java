/*
 * Gson model for one hourly entry: time under FCTTIME, temperature in both units, condition text
 * and icon address; @Valid extends validation into both nested objects.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;

public class HourlyForecast {

    @SerializedName("FCTTIME")
    @Expose
    @Valid
    public FCTTIME FCTTIME;
    @SerializedName("temp")
    @Expose
    @Valid
    public Temp temp;
    @SerializedName("condition")
    @Expose
    public String condition;
    @SerializedName("icon_url")
    @Expose
    public String iconUrl;

}
