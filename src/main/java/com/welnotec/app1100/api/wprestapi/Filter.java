/*
 * Gson model for three groups of Taxonomy entries under main, other and tags. Each starts as an
 * empty list, and @Valid makes Bean Validation check every element.
 */
package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

public class Filter {

    @SerializedName("main")
    @Expose
    @Valid
    public List<Taxonomy> main = new ArrayList<Taxonomy>();
    @SerializedName("other")
    @Expose
    @Valid
    public List<Taxonomy> other = new ArrayList<Taxonomy>();
    @SerializedName("tags")
    @Expose
    @Valid
    public List<Taxonomy> tags = new ArrayList<Taxonomy>();

}
