/*
 * Gson model for one taxonomy entry with its id, count, text fields and selected flag, plus a
 * shared key name in PREFS_KEY. Two entries count as equal when their ids are equal, whatever
 * their other fields hold.
 */
package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Taxonomy {

    public static final String PREFS_KEY = "RealAgTaxonomies";

    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("count")
    @Expose
    public Integer count;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("link")
    @Expose
    public String link;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("taxonomy")
    @Expose
    public String taxonomy;
    @SerializedName("selected")
    @Expose
    public Boolean selected;

    @Override
    public boolean equals(Object object)
    {
        boolean sameSame = false;

        if (object instanceof Taxonomy)
        {
            // Compares ids by value through the other entry's id. If that id is null, this throws
            // NullPointerException.
            sameSame = ((Taxonomy) object).id.equals(this.id);
        }
        else
        {
            // For any object that is not a Taxonomy, this is an identity check and so returns
            // false.
            sameSame = super.equals(object);
        }

        return sameSame;

    }

}
