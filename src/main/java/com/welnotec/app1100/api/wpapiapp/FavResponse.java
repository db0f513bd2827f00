/*
 * Gson model for a reply carrying an id and a changed flag. It has no accessors, so Gson fills the
 * fields by reflection.
 */
package com.welnotec.app1100.api.wpapiapp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FavResponse implements Serializable {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("changed")
    @Expose
    private Boolean changed;

}
