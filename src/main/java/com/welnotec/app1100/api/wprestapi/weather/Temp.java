/*
 * Gson model for a temperature given as two strings, english and metric.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Temp {

    @SerializedName("english")
    @Expose
    public String english;
    @SerializedName("metric")
    @Expose
    public String metric;

}
