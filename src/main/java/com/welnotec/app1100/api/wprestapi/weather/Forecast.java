/*
 * Gson model that wraps the text forecast found under txt_forecast; @Valid extends validation into
 * it.
 */
package com.welnotec.app1100.api.wprestapi.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;

public class Forecast {

    @SerializedName("txt_forecast")
    @Expose
    @Valid
    public TxtForecast txtForecast;

}
