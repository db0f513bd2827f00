/*
 * Gson model of a featured media item that keeps only its "source_url".
 */
package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Featuredmedium {

    @SerializedName("source_url")
    @Expose
    private String sourceUrl;

    public String getSourceUrl() {
        return sourceUrl;
    }
}
