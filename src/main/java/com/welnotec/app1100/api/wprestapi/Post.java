package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Post {

    /**
     * The element that ArticleFragment's page looks up to place the floating ad.
     */
    private static final String DYNAMIC_AD = "<div id=\"app-dynamic-ad\"></div>";

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("link")
    @Expose
    private String link;
    @SerializedName("title")
    @Expose
    private Rendered title;
    @SerializedName("content")
    @Expose
    private Rendered content;
    @SerializedName("excerpt")
    @Expose
    private Rendered excerpt;
    @SerializedName("categories")
    @Expose
    private List<Integer> categories = new ArrayList<Integer>();
    @SerializedName("read_app")
    @Expose
    private Boolean readApp;
    @SerializedName("_embedded")
    @Expose
    private Embedded embedded;

    public Integer getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public Rendered getTitle() {
        return title;
    }

    public Rendered getContent() {
        return content;
    }

    public Rendered getExcerpt() {
        return excerpt;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    /**
     * False when the server has not said the user read the post.
     */
    public boolean getReadApp() {
        return readApp != null && readApp;
    }

    public Embedded getEmbedded() {
        return embedded;
    }

    /**
     * The post's date as the server gives it, e.g. "2026-12-01T08:30:00", in the device's time
     * zone; null when it can't be read.
     */
    public Date getDateObject() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The rendered content with the floating ad's element after the first paragraph, or at the
     * end when there is none.
     */
    public String transformedContent() {
        String html = content.getRendered();
        int end = html.indexOf("</p>");
        if (end < 0) {
            return html + DYNAMIC_AD;
        }
        end += "</p>".length();
        return html.substring(0, end) + DYNAMIC_AD + html.substring(end);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Post) {
            return ((Post) object).id.equals(this.id);
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * The {"rendered": ...} object of a title, content or excerpt.
     */
    public static class Rendered {

        @SerializedName("rendered")
        @Expose
        private String rendered;

        public String getRendered() {
            return rendered;
        }
    }
}
