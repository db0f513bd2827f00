/*
 * Gson model for current conditions: a nested display location, observation time, weather text and
 * measurements. Temperature, wind speed and dew point are Double, while humidity, pressure,
 * feels-like, precipitation, UV and visibility stay as the strings the JSON gives. Each Double is
 * boxed, so a missing key leaves it null rather than 0.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;

public class CurrentObservation {

    @SerializedName("display_location")
    @Expose
    @Valid
    public DisplayLocation displayLocation;
    @SerializedName("observation_time")
    @Expose
    public String observationTime;
    @SerializedName("weather")
    @Expose
    public String weather;
    @SerializedName("temp_c")
    @Expose
    public Double tempC;
    @SerializedName("relative_humidity")
    @Expose
    public String relativeHumidity;
    @SerializedName("wind_string")
    @Expose
    public String windString;
    @SerializedName("wind_dir")
    @Expose
    public String windDir;
    @SerializedName("wind_kph")
    @Expose
    public Double windKph;
    @SerializedName("dewpoint_c")
    @Expose
    public Double dewpointC;
    @SerializedName("pressure_mb")
    @Expose
    public String pressureMb;
    @SerializedName("feelslike_c")
    @Expose
    public String feelslikeC;
    @SerializedName("precip_today_metric")
    @Expose
    public String precipTodayMetric;
    @SerializedName("icon_url")
    @Expose
    public String iconUrl;
    @SerializedName("UV")
    @Expose
    public String UV;
    @SerializedName("visibility_km")
    @Expose
    public String visibilityKm;

}
