/*
 * Gson model of a taxonomy term from which only its "name" is read.
 */
package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Term {

    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
