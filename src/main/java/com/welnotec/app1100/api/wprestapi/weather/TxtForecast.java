/*
 * Gson model for the list of text forecast days; it starts empty, so a missing forecastday key
 * leaves an empty list.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

public class TxtForecast {

    @SerializedName("forecastday")
    @Expose
    @Valid
    public List<Forecastday> forecastday = new ArrayList<Forecastday>();

}
