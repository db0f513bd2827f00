/*
 * Gson model that groups related records as lists of authors, featured media and terms, where
 * terms are nested as a list of lists. Each list starts empty, so a key missing from the JSON
 * leaves an empty list rather than null. The full constructor and the setters store whatever is
 * passed, null included, and the getters return the stored list itself, so changes a caller makes
 * show up in this object.
 */
package com.welnotec.app1100.api.wprestapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Embedded {

    @SerializedName("author")
    @Expose
    private List<Author> author = new ArrayList<Author>();
    @SerializedName("featuredmedia")
    @Expose
    private List<Featuredmedium> featuredmedia = new ArrayList<Featuredmedium>();
    /**
     * One inner list per group of terms, in the order the JSON gives them.
     */
    @SerializedName("term")
    @Expose
    private List<List<Term>> term = new ArrayList<List<Term>>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public Embedded() {
    }

    public Embedded(List<Author> author, List<Featuredmedium> featuredmedia, List<List<Term>> term) {
        this.author = author;
        this.featuredmedia = featuredmedia;
        this.term = term;
    }

    /**
     * 
     * @return
     *     The author
     */
    public List<Author> getAuthor() {
        return author;
    }

    /**
     * 
     * @param author
     *     The author
     */
    public void setAuthor(List<Author> author) {
        this.author = author;
    }

    /**
     * 
     * @return
     *     The featuredmedia
     */
    public List<Featuredmedium> getFeaturedmedia() {
        return featuredmedia;
    }

    /**
     * 
     * @param featuredmedia
     *     The featuredmedia
     */
    public void setFeaturedmedia(List<Featuredmedium> featuredmedia) {
        this.featuredmedia = featuredmedia;
    }

    /**
     * 
     * @return
     *     The term
     */
    public List<List<Term>> getTerm() {
        return term;
    }

    /**
     * 
     * @param term
     *     The term
     */
    public void setTerm(List<List<Term>> term) {
        this.term = term;
    }

}
