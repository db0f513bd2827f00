/*
 * Supplies static helpers for post screens: a letter-based word count with a reading-time label,
 * favourite-button icons, a share chooser with an analytics event, and the favourites list.
 * Favourites live in one static list that getFavourites fills lazily from the JSON string under
 * JSONFavourites in the Favourites preferences. When the stored user has an email, that list is
 * also merged with the server's list in the background. getFavouriteState, the button helpers and
 * toggleFavouriteState all read the cached list, and each change made here is written back as JSON
 * so the next load starts from it.
 */
package com.welnotec.app1100;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.FavResponse;
import com.welnotec.app1100.api.wprestapi.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Helpers {

    private static final String TAG = Helpers.class.getSimpleName();
    /**
     * Shared cache of favourite posts, null until getFavourites loads it; reloadFavourites sets it
     * back to null to force a new load.
     */
    private static ArrayList <Post> mFavourites;

    /**
     * A word is a run of letters, counted when a non-letter ends it or when it reaches the last
     * character; digits and punctuation only separate words. For example "a b" counts 'a' at the
     * space and 'b' at the last index, giving 2, and "well-known" also gives 2. An empty string
     * returns 0; a null string throws.
     */
    public static int countWords(String s) {

        int wordCount = 0;

        boolean word = false;
        int endOfLine = s.length() - 1;

        for (int i = 0; i < s.length(); i++) {
            // if the char is a letter, word = true.
            if (Character.isLetter(s.charAt(i)) && i != endOfLine) {
                word = true;
                // if char isn't a letter and there have been letters before,
                // counter goes up.
            } else if (!Character.isLetter(s.charAt(i)) && word) {
                wordCount++;
                word = false;
                // last word of String; if it doesn't end with a non letter, it
                // wouldn't count without this.
            } else if (Character.isLetter(s.charAt(i)) && i == endOfLine) {
                wordCount++;
            }
        }
        return wordCount;
    }

    /**
     * Rounds up at 200 words a minute and never reports less than 1: 450 words gives ceil(2.25) =
     * 3, "Read in 3 minutes", and 0 words gives "Read in 1 minute".
     */
    public static String readingTime(String input) {
        int wordCount = countWords(input);
        //200 words per minute
        int readTime = (int) Math.ceil(wordCount / 200.0);
        return readTime <= 1 ? "Read in 1 minute" : "Read in " + readTime + " minutes";
    }

	/**
	 * Shows the filled or empty icon according to the cached list and stores the chosen drawable
	 * id as a string in the button's tag, the same way toggleFavouriteState does.
	 */
	public static void setInitialFavouriteState(ImageButton fav, Post post){

        int drawableID = getFavouriteState(post, fav.getContext()) ? R.drawable.fav_selected : R.drawable.fav;
        fav.setTag("" + drawableID);

        Drawable d = ContextCompat.getDrawable(fav.getContext(), drawableID);
        fav.setImageDrawable(d);
	}

    /**
     * A current favourite is removed from the cached list, and any other post is put at its front.
     * The server is told only when the stored user has a non-empty email. The list is saved before
     * the request is sent, and the icon is recomputed from the local list, so a failed server call
     * is only logged and does not undo the change.
     */
    public static void toggleFavouriteState(ImageButton fav, Post post){
        int drawableID;
        String uid =  Storage.getInstance().getUser().getEmail();
        Call<FavResponse> favCall = null;

        // Calling getFavouriteState first loads the cache if needed, so mFavourites is not null in
        // the branches below.
        if(getFavouriteState(post, fav.getContext())){
            if(mFavourites.contains(post)){
                mFavourites.remove(post);
            }
            if(uid != null && uid.length() > 0){
                favCall = RestClient.getWordPressRESTInstance().removeFavourite(post.getId(), uid);
            }

        } else {
            if(!mFavourites.contains(post)) {
                mFavourites.add(0, post);
            }
            if(uid != null && uid.length() > 0){
                favCall = RestClient.getWordPressRESTInstance().addFavourite(post.getId(), uid);
            }
        }

        //Stores value
        SharedPreferences sharedpreferences = fav.getContext().getSharedPreferences("Favourites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // The whole list is serialised each time, replacing the stored JSON; commit writes
        // synchronously.
        Gson gson = new Gson();
        editor.putString("JSONFavourites", gson.toJson(mFavourites));
        editor.commit();

        if(favCall != null) {
            favCall.enqueue(new Callback<FavResponse>() {
                @Override
                public void onResponse(Call<FavResponse> call, Response<FavResponse> response) {
                    Log.d(TAG, "Updated Fav state of post " + post.getId());
                }

                @Override
                public void onFailure(Call<FavResponse> call, Throwable t) {
                    Log.d(TAG, "Failed to update Fav state of post " + post.getId());
                }
            });
        }

        //Updates icon
        drawableID = Helpers.getFavouriteState(post, fav.getContext()) ? R.drawable.fav_selected : R.drawable.fav;

        fav.setTag(""+drawableID);

        Drawable d = ContextCompat.getDrawable(fav.getContext(), drawableID);
        fav.setImageDrawable(d);
    }

    /**
     * Loads the cache on first use without a callback, then tests membership through contains,
     * which relies on Post equality.
     */
    public static boolean getFavouriteState(Post post, Context context){
        return getFavourites(context, null).contains(post);
    }

    /**
     * Sends the rendered title as the subject and the link as the text through a system chooser,
     * then records a ui_action/share event carrying the title.
     */
    public static void sharePost(Context context, Post post) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle().getRendered());
        share.putExtra(Intent.EXTRA_TEXT, post.getLink());
        context.startActivity(Intent.createChooser(share, "Share link!"));

        Analytics.Start(context);
        Analytics.trackEvent("ui_action", "share", post.getTitle().getRendered());
    }

	/**
	 * Always returns null. Clearing the cache makes getFavourites re-read preferences and, with a
	 * user email, fetch again. Any result comes through callback.
	 */
	public static ArrayList<Post> reloadFavourites(Context context, final Callback<List<Post>> callback){
        mFavourites = null;
		getFavourites(context, callback);
        return null;
	}

	/**
	 * Loads at most once per cached list, defaulting to an empty list through "[]". The list is
	 * returned before the server merge, which later changes this same list. callback runs only
	 * when a fetch is started, never when the list was already cached or there is no email.
	 */
	public static ArrayList<Post> getFavourites(final Context context, final Callback<List<Post>> callback){

        if(mFavourites == null) {
            SharedPreferences sharedpreferences = context.getSharedPreferences("Favourites", Context.MODE_PRIVATE);
            String json = sharedpreferences.getString("JSONFavourites", "[]");

            Gson gson = new Gson();
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
            // toggleFavouriteState and the merge below can grow and shrink.
            mFavourites = new ArrayList<Post>(Arrays.asList(gson.fromJson(json, Post[].class)));

            final String uid = Storage.getInstance().getUser().getEmail();
            //Updates shared preferences
            if (uid != null && uid.length() > 0) {

                Call<List<Post>> call = RestClient.getWordPressRESTInstance().favourites(uid);
                call.enqueue(new Callback<List<Post>>() {
                    @Override
                    public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                        //Loads favs from API, and adds to local fav list
                        for(Post localPost : mFavourites){
                            if(response == null || response.body() == null || !response.body().contains(localPost)){
                                //If they don't have, add/update
                                final Integer id = localPost.getId();
                                RestClient.getWordPressRESTInstance().addFavourite(id, uid).enqueue(new Callback<FavResponse>() {
                                    @Override
                                    public void onResponse(Call<FavResponse> call, Response<FavResponse> response) {
                                        Log.d(TAG, "Updated Fav state of post " + id);
                                    }

                                    @Override
                                    public void onFailure(Call<FavResponse> call, Throwable t) {
                                        Log.d(TAG, "Failed to update Fav state of post " + id);
                                    }
                                });
                            }
                        }

                        //Adds any posts the user has favs's
                        if(response != null && response.body() != null) {
                            // Server posts not held locally are appended at the end, so local
                            // posts keep their order at the front.
                            if(mFavourites != null){
                                for(Post post : response.body()){
                                    if(!mFavourites.contains(post)){
                                        mFavourites.add(post);
                                    }
                                }
                            }
                        }

                        //Stores value
                        SharedPreferences sharedpreferences = context.getSharedPreferences("Favourites", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();

                        Gson gson = new Gson();
                        editor.putString("JSONFavourites", gson.toJson(mFavourites));
                        editor.commit();

                        // The caller receives the raw server response, while the merged list
                        // exists only in the cache.
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Post>> call, Throwable t) {
                        // On failure the cache keeps the list read from preferences, and nothing
                        // is saved.
                        Log.d(TAG, "Failed to load Fav posts for " + uid);

                        if (callback != null) {
                            callback.onFailure(call, t);
                        }
                    }
                });
            }
        }
		return mFavourites;
	}

}
