/*
 * Keeps the signed-in user, a temporary user and the list of selected taxonomies in memory,
 * loading each lazily from SharedPreferences as Gson JSON and writing them back in commit. Updates
 * merge new user data into the cached object through reflection on getter and setter pairs. When
 * asked to sync, commit also posts the selected taxonomy ids to the server with the user's email
 * and push token. It then adds any taxonomies the server reports as selected to the local list and
 * stores the list again. The push token lives in preferences separate from the user data.
 */
package com.welnotec.app1100.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welnotec.app1100.App;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Filter;
import com.welnotec.app1100.api.wprestapi.Taxonomy;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Storage {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Storage ourInstance = new Storage();

    private static final String TAG = Storage.class.getSimpleName();

    public static Storage getInstance() {
        return ourInstance;
    }

    /**
     * Cached copies of the persisted state; each stays null until its getter loads it from
     * preferences or an update method sets it.
     */
    private User mUser;
    private User mTempUser;
    private ArrayList<Taxonomy> mTaxonomies;

    private Storage() {
    }

    /**
     * Stores the token under registration_id in both RealAgUserPrefs and the default preferences,
     * and commit blocks until each write is done.
     */
    public void updateToken(String token) {
        SharedPreferences settings = App.getContext().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("registration_id", token);
        editor.commit();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putString("registration_id", token);
        editor2.commit();
    }

    /**
     * Uses a push_token entry in RealAgUserPrefs when one exists, otherwise registration_id from
     * the default preferences, and an empty string when neither is stored; updateToken writes only
     * registration_id.
     */
    public String getToken() {
        SharedPreferences settings = App.getContext().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE);
        String out = settings.getString("push_token", null);

        if (out == null) {
            out = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("registration_id", "");
        }

        return out;
    }

    /**
     * The first update adopts u as the cached user. Later updates copy u's non-null getter values
     * onto the cached user, so fields u leaves null keep their stored values. The result is then
     * persisted without a server sync.
     */
    public void updateUser(User u) {
        if (mUser == null) {
            mUser = u;
        } else {
            // Changes the caller's object too, so u carries the stored location flag; merge itself
            // skips getters whose names contain allow, so the cached flag is kept either way.
            u.setAllowLocationTracking(mUser.getAllowLocationTracking());
            merge(mUser, u);
        }
        commit(false);
    }

    public User getUser() {
        //read user data from persistent file
        if (mUser == null) {
            //read data
            SharedPreferences settings = App.getContext().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE);
            String json = settings.getString("RealAgUserPrefs", "");
            Gson gson = new GsonBuilder().create();
            // A missing entry reads as an empty string, for which Gson returns null, and the check
            // below replaces that with an empty User.
            mUser = gson.fromJson(json, User.class);
            if (mUser == null) {
                mUser = new User();
            }
        }

        return mUser;
    }

    /**
     * Same merge-then-persist path as updateUser but for the temporary user, without any special
     * handling of the location flag.
     */
    public void updateTempUser(User u) {
        if (mTempUser == null) {
            mTempUser = u;
        } else {
            merge(mTempUser, u);
        }
        commit(false);
    }

    public User getTempUser() {
        //read user data from persistent file
        if (mTempUser == null) {
            //read data
            SharedPreferences settings = App.getContext().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE);
            // The temporary user is stored in the same preferences file under its own key, so both
            // users survive independently.
            String json = settings.getString("RealAgUserPrefsTEMP", "");
            Gson gson = new GsonBuilder().create();
            mTempUser = gson.fromJson(json, User.class);
            if (mTempUser == null) {
                mTempUser = new User();
            }
        }
        return mTempUser;
    }

    public ArrayList<Taxonomy> getTaxonomies() {
        //read selected taxonomies from persistent file
        if (mTaxonomies == null) {
            //read data
            SharedPreferences settings = App.getContext().getSharedPreferences("RealAgTaxonomies", Context.MODE_PRIVATE);
            String json = settings.getString("RealAgTaxonomies", "");
            Gson gson = new GsonBuilder().create();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Taxonomy objects rather than generic maps.
            Type listType = new TypeToken<ArrayList<Taxonomy>>() {
            }.getType();
            mTaxonomies = gson.fromJson(json, listType);
            if (mTaxonomies == null) {
                mTaxonomies = new ArrayList<>();
            }
        }
        return mTaxonomies;
    }

    /**
     * Persists each cached user that is not null and always persists the taxonomy list. With sync
     * true and a non-empty email, it then posts the selected ids asynchronously. The method
     * returns before that request completes.
     */
    public void commit(boolean sync) {
        if (mUser != null) {
            String json = new Gson().toJson(mUser);
            SharedPreferences settings = App.getContext().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("RealAgUserPrefs", json);
            editor.commit();
        }
        if (mTempUser != null) {
            String json = new Gson().toJson(mTempUser);
            SharedPreferences settings = App.getContext().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("RealAgUserPrefsTEMP", json);
            editor.commit();
        }

        // Going through getTaxonomies ensures the list is loaded, so the loop below can read
        // mTaxonomies without a null check.
        String json = new Gson().toJson(getTaxonomies());
        SharedPreferences settings = App.getContext().getSharedPreferences("RealAgTaxonomies", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RealAgTaxonomies", json);
        editor.commit();

        ArrayList<Integer> selected = new ArrayList<>();
        for (Taxonomy taxonomy : mTaxonomies) {
            selected.add(taxonomy.id);
        }

        String email = getUser().getEmail();
        // May be an empty string when no token has been stored, and it is sent as is.
        String token = getToken();

        if (sync && email != null && email.length() > 0) {
            Call<Filter> call = RestClient.getWordPressRESTInstance().filters(email, token, "Android", selected);
            call.enqueue(new Callback<Filter>() {
                @Override
                public void onResponse(Call<Filter> call, Response<Filter> response) {
                    Log.i(TAG, "Sync taxonomies done. ");
                    // The body is null on an HTTP error status, in which case the local list is
                    // left unchanged.
                    if (response.body() != null) {
                        getTaxonomies();

                        if (response.body().main != null) {
                            for (Taxonomy tax : response.body().main) {
                                // For a selected taxonomy not yet held, containsTaxonomy with true
                                // adds it itself, commits with sync and returns true, so the add
                                // below does not run and each adoption sends another sync request.
                                if (tax.selected && !containsTaxonomy(tax, true)) {
                                    mTaxonomies.add(tax);
                                }
                            }
                        }
                        if (response.body().tags != null) {
                            for (Taxonomy tax : response.body().tags) {
                                if (tax.selected && !containsTaxonomy(tax, true)) {
                                    mTaxonomies.add(tax);
                                }
                            }
                        }
                        if (response.body().other != null) {
                            for (Taxonomy tax : response.body().other) {
                                if (tax.selected && !containsTaxonomy(tax, true)) {
                                    mTaxonomies.add(tax);
                                }
                            }
                        }

                        // The server reply only adds entries; taxonomies selected locally but
                        // missing from the reply are kept.
                        String json = new Gson().toJson(mTaxonomies);
                        SharedPreferences settings = App.getContext().getSharedPreferences("RealAgTaxonomies", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("RealAgTaxonomies", json);
                        editor.commit();
                    }
                }

                @Override
                public void onFailure(Call<Filter> call, Throwable t) {
                    Log.e(TAG, "failed to Sync taxonomies. " + t.getMessage(), t);
                }
            });
        }
    }

    /**
     * Copies values from getters declared directly on to's class onto the matching setters, only
     * when from is the same class or a subclass. For example, getEmail on from is paired with
     * setEmail on to. A null value never overwrites, and a getter without a setter taking exactly
     * its return type throws inside the try, which is printed and skipped.
     */
    private void merge(Object to, Object from) {
        if (to.getClass().isAssignableFrom(from.getClass())) {
            final Method[] methods = to.getClass().getMethods();
            for (Method fromMethod : methods) {
                if (fromMethod.getDeclaringClass().equals(to.getClass()) && fromMethod.getName().startsWith("get")) {

                    final String fromName = fromMethod.getName();
                    final String toName = fromName.replace("get", "set");
                    // Properties whose getter names contain setup or allow, in any case, are never
                    // overwritten by a merge.
                    if (fromName.toLowerCase().contains("setup") || fromName.toLowerCase().contains("allow")) {
                        continue;
                    }
                    try {
                        final Method toMethod = to.getClass().getMethod(toName, fromMethod.getReturnType());
                        Object value = fromMethod.invoke(from, (Object[]) null);
                        if (value != null) {
                            toMethod.invoke(to, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Flips membership of t in the selected list, persists with the given sync flag and returns
     * the new state, true when t was added. Membership is decided by Taxonomy's equals, so an
     * equal object from another response removes the stored one.
     */
    public Boolean toggleTaxonomy(Taxonomy t, boolean sync) {
        ArrayList<Taxonomy> taxonomies = getTaxonomies();

        boolean value;
        if (taxonomies.contains(t)) {
            taxonomies.remove(t);
            value = false;
        } else {
            taxonomies.add(t);
            value = true;
        }
        // The server's flag on t follows the toggle, so containsTaxonomy(t, true) on the next
        // bind does not adopt a deselected category again.
        t.selected = value;

        commit(sync);
        return value;
    }

    /**
     * Reports whether t is in the selected list. With addIfSelected true, a server-selected t that
     * is missing is added, committed with a sync and reported as contained.
     */
    public Boolean containsTaxonomy(Taxonomy t, boolean addIfSelected) {
        ArrayList<Taxonomy> taxonomies = getTaxonomies();

        Boolean value = taxonomies.contains(t);
        if (addIfSelected && !value && t.selected) {
            taxonomies.add(t);
            commit(addIfSelected);
            value = true;
        }

        return value;
    }
}
