/*
 * Gson model for one text-forecast period: title, icon name and address, metric forecast text, and
 * pop, all kept as the strings the JSON gives.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Forecastday {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("icon")
    @Expose
    public String icon;
    @SerializedName("icon_url")
    @Expose
    public String iconUrl;
    @SerializedName("fcttext_metric")
    @Expose
    public String fcttextMetric;
    @SerializedName("pop")
    @Expose
    public String pop;

}
