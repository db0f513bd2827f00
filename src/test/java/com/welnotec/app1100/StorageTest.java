/*
 * Checks that Storage merges updates to the user, the temporary user and the selected taxonomies.
 * It also checks that these and the push token survive TestSupport.reset(), which drops Storage's
 * in-memory copies so that later reads must come from what it persisted.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Taxonomy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Storage storage = Storage.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void storageMergesAndKeepsWhatItStores() throws Exception {
        storage.updateUser(user("a@test.example"));
        // The location flag is cleared on the stored user and is still false at the end, after
        // three more updates with fresh users, so updates keep it.
        storage.getUser().setAllowLocationTracking(false);
        // An update whose email is null leaves the stored email alone; the next update replaces it
        // with the second email.
        storage.updateUser(user(null));
        storage.updateUser(user("b@test.example"));
        storage.updateTempUser(user("temp@test.example"));
        storage.updateTempUser(user(null));

        // Toggling 104 adds it and returns true; toggling it again removes it and returns false.
        assertTrue(storage.toggleTaxonomy(taxonomy(104, false), false));
        assertFalse(storage.toggleTaxonomy(taxonomy(104, false), false));
        assertFalse(storage.containsTaxonomy(taxonomy(112, true), false));
        // With true as its second argument, containsTaxonomy takes in a taxonomy only when it is
        // marked selected: 118 is not, while 107 and 139 are; 112 is selected but is asked with
        // false.
        assertFalse(storage.containsTaxonomy(taxonomy(118, false), true));
        Taxonomy serverSelected = taxonomy(107, true);
        assertTrue(storage.containsTaxonomy(serverSelected, true));
        assertFalse(storage.toggleTaxonomy(serverSelected, false));
        assertFalse("a deselected one is not adopted again", storage.containsTaxonomy(serverSelected, true));
        assertTrue(storage.toggleTaxonomy(taxonomy(131, false), false));
        assertTrue(storage.containsTaxonomy(taxonomy(139, true), true));

        assertEquals("", storage.getToken());
        storage.updateToken("reg-1");
        // Dropping the in-memory fields makes every read below come from persisted storage.
        TestSupport.reset();
        assertEquals("b@test.example", storage.getUser().getEmail());
        assertFalse(storage.getUser().getAllowLocationTracking());
        assertEquals("temp@test.example", storage.getTempUser().getEmail());
        String ids = "";
        for (Taxonomy t : storage.getTaxonomies()) {
            ids += t.id + " ";
        }
        // Only 131 and 139 remain, because 104 and 107 were toggled off.
        assertEquals("131 139 ", ids);
        assertEquals("reg-1", storage.getToken());
        // getToken reflects a push_token written straight to the preferences, with no reset in
        // between.
        RuntimeEnvironment.getApplication().getSharedPreferences("RealAgUserPrefs", Context.MODE_PRIVATE).edit()
                .putString("push_token", "push-1").commit();
        assertEquals("push-1", storage.getToken());
    }

    private static User user(String email) {
        User u = new User();
        u.setEmail(email);
        return u;
    }

    private static Taxonomy taxonomy(int id, boolean selected) {
        return new Gson().fromJson("{'id':" + id + ",'selected':" + selected + "}", Taxonomy.class);
    }
}
