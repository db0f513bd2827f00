/*
 * Top-level Gson model that joins current conditions, the text forecast and hourly forecasts into
 * one response. @Valid extends validation into each nested object and list element.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

public class Underground {

    @SerializedName("current_observation")
    @Expose
    @Valid
    public CurrentObservation currentObservation;
    @SerializedName("forecast")
    @Expose
    @Valid
    public Forecast forecast;
    /**
     * Starts empty, so a reply without hourly_forecast yields an empty list rather than null.
     */
    @SerializedName("hourly_forecast")
    @Expose
    @Valid
    public List<HourlyForecast> hourlyForecast = new ArrayList<HourlyForecast>();

}
