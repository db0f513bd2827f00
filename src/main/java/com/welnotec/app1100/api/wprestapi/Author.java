/*
 * Gson model of a post's author: the name, plus an avatar URLs object of which only the "96" key
 * is mapped.
 */
package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Author {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("avatar_urls")
    @Expose
    private AvatarUrls avatarUrls;

    public String getName() {
        return name;
    }

    public AvatarUrls getAvatarUrls() {
        return avatarUrls;
    }

    public static class AvatarUrls {

        /**
         * The JSON key is numeric, so it is mapped by name onto a legal field name.
         */
        @SerializedName("96")
        @Expose
        private String _96;

        public String get96() {
            return _96;
        }
    }
}
