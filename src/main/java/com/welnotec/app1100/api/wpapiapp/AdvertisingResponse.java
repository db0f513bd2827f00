/*
 * Gson model that maps the JSON key url onto its single public field; it is Serializable.
 */
package com.welnotec.app1100.api.wpapiapp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdvertisingResponse implements Serializable {

    @SerializedName("url")
    @Expose
    public String url;

}
