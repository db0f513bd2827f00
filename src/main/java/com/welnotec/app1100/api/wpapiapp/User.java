package com.welnotec.app1100.api.wpapiapp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    @SerializedName("email")
    @Expose
    private String email;

    /**
     * A local flag, on until something turns it off; the feed's weather cell loads only while it is on.
     */
    private Boolean allowLocationTracking = true;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getAllowLocationTracking() {
        return allowLocationTracking;
    }

    public void setAllowLocationTracking(Boolean allowLocationTracking) {
        this.allowLocationTracking = allowLocationTracking;
    }
}
