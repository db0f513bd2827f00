/*
 * Gson model for an ad: AdCode is the markup OpenXWebViewWidget puts inside its ad div, and
 * TrackerCode is placed after that div.
 */
package com.welnotec.app1100.api.wpapiapp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Advertisment implements Serializable {

    @SerializedName("AdCode")
    @Expose
    public String AdCode;

    @SerializedName("TrackerCode")
    @Expose
    public String TrackerCode;

}
