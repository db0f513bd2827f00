/*
 * Drives the categories screen of MainActivity under Robolectric and checks both what its list
 * shows and which selection reaches the server. Each test starts the activity with start(), which
 * waits for the list's ten rows, and reads the list back as one string with rows(). rows() and
 * tap() both rely on holder(), which lays the list out at a fixed size so every position has a
 * view holder. Selections are made by clicking category rows or by invoking a chip's
 * ClickableSpan. selectedOnServer() then reads the server's filters for EMAIL. The first test
 * seeds the server filter and the stored user before start(), because the app reads both at
 * launch.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtato.RoundedBackgroundSpan;
import com.google.gson.Gson;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Filter;
import com.welnotec.app1100.api.wprestapi.Taxonomy;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * The user whose filters the first test seeds and reads back. It is stored as the current user
     * and used in every selectedOnServer() query.
     */
    private static final String EMAIL = "cats@test.example";
    private MainActivity activity;
    private View screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Both tests start MainActivity, and the first writes filters to the server, so shared
        // test state is reset through TestSupport before each one.
        TestSupport.reset();
    }

    @Test
    public void categoriesSelectFilterAndSync() throws Exception {
        // Seeds the server with a selection of 107 for EMAIL before the app starts. The first
        // assertion can then show that launching leaves that selection as it is.
        RestClient.getWordPressRESTInstance().filters(EMAIL, "", "Android", Arrays.asList(107)).execute();
        User user = new User();
        user.setEmail(EMAIL);
        Storage.getInstance().updateUser(user);
        start();
        assertEquals("the start syncs nothing", "[107]", selectedOnServer());
        // Showing the tab starts a reload, so the rows are read only after that reload has
        // notified the adapter.
        showReloaded();
        // One token per row. A category's name carries + or - for its button icon, a chip row
        // gives each chip's text with its own mark, and a header appears as "| NAME |". The ten
        // rows are six categories, a header, a chip row, a header and a chip row.
        String listed = "News- Crops- Livestock+ Machinery- Markets- Farm Business- | OTHER INTERESTS | Podcasts- Canola- "
                + "Beef Cattle- Precision Ag- Soil Health- | PEOPLE & COMPANIES | Prairie Seed Co-op- Northfield Equipment- "
                + "Statistics Canada- Maple Grain Exchange- Dr. Anna Kowalski-";
        assertEquals(listed, rows());
        // the adopted Livestock is synced at once; its answer must not race the taps below
        TestSupport.waitForRequests();

        // Rows 1 and 2 are category rows; clicking them flips Crops on and Livestock off. Rows 7
        // and 9 are the chip rows that follow the two headers at 6 and 8.
        holder(1).itemView.performClick();
        holder(2).itemView.performClick();
        tap(7, "Canola");
        tap(9, "Prairie Seed Co-op");
        // Each replace targets a substring that occurs once in listed. For example, "Co-op-"
        // appears only in "Prairie Seed Co-op-", so only that chip becomes +.
        String chosen = listed.replace("Crops-", "Crops+").replace("Livestock+", "Livestock-").replace("Canola-", "Canola+")
                .replace("Co-op-", "Co-op+");
        assertEquals(chosen, rows());
        EditText filter = screen.findViewById(R.id.filter);
        // The match ignores case, since "CATTLE" keeps "Beef Cattle". Header rows stay in the
        // filtered list.
        filter.setText("CATTLE");
        assertEquals("Markets- | OTHER INTERESTS | Beef Cattle- | PEOPLE & COMPANIES | Dr. Anna Kowalski-", rows());
        filter.setText("");
        // Clearing the filter restores every row with the taps intact, including Livestock, which
        // stays - although the server had it selected.
        assertEquals("a deselected server choice stays deselected", chosen, rows());

        activity.findViewById(R.id.tab_feed).performClick();
        // The sync is expected once the feed tab is shown. The string is the sorted TreeSet of ids
        // from selectedOnServer(), so the server's order does not matter.
        TestSupport.waitFor("selection synced", () -> selectedOnServer().equals("[104, 131, 2101]"));
    }

    @Test
    public void filterTextStaysOnTheReloadedList() throws Exception {
        // Text typed while the screen is still hidden must survive the reload that showing it
        // starts. "Oil" keeps "Soil Health", so the match is a case-insensitive substring.
        start();
        ((EditText) screen.findViewById(R.id.filter)).setText("Oil");
        showReloaded();
        assertEquals("Markets- | OTHER INTERESTS | Soil Health- | PEOPLE & COMPANIES | Maple Grain Exchange-", rows());
    }

    /** MainActivity, with the categories screen loaded while hidden. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment at index 1 is taken as the categories screen; it exists with its view after
        // setup even though it is hidden.
        screen = activity.getSupportFragmentManager().getFragments().get(1).getView();
        list = screen.findViewById(R.id.list);
        // Ten is the full row count: six categories, two headers and two chip rows.
        TestSupport.waitFor("categories", () -> list.getAdapter().getItemCount() == 10);
    }

    /** Shows the categories screen and waits for the reload that showing it starts. */
    private void showReloaded() throws Exception {
        // A one-element array, because the anonymous observer can only change a captured variable
        // through an effectively final reference.
        int[] reloads = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        // The item count is already ten before the click, so the reload is detected through
        // onChanged rather than through a count.
        activity.findViewById(R.id.tab_categories).performClick();
        TestSupport.waitFor("categories reloaded", () -> reloads[0] > 0);
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Measures and lays out the list again on every call, 9000 px tall, so all ten rows are
        // bound with current data. Without a layout, findViewHolderForAdapterPosition returns null
        // for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 9000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Each row: a category's name and + (selected icon) or -, a header, or its chips and their icons. */
    private String rows() throws Exception {
        // Reads the private mDrawable of RoundedBackgroundSpan by reflection; it holds the chip
        // icon's resource id that mark() compares.
        Field icon = RoundedBackgroundSpan.class.getDeclaredField("mDrawable");
        icon.setAccessible(true);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = holder(i);
            // A category row contributes its name and the mark of its button's drawable, which the
            // Robolectric shadow resolves back to the resource it was created from.
            if (h instanceof CategoryRecyclerViewAdapter.CategoryViewHolder) {
                CategoryRecyclerViewAdapter.CategoryViewHolder c = (CategoryRecyclerViewAdapter.CategoryViewHolder) h;
                out.append(c.mContentView.getText()).append(mark(shadowOf(c.mButton.getDrawable()).getCreatedFromResId())).append(' ');
            } else if (h instanceof CategoryRecyclerViewAdapter.TagsViewHolder) {
                Spanned text = (Spanned) ((TextView) h.itemView).getText();
                // A chip row contributes each span's covered text, trimmed, followed by its icon
                // mark, in the order getSpans returns them.
                for (RoundedBackgroundSpan chip : text.getSpans(0, text.length(), RoundedBackgroundSpan.class)) {
                    out.append(text.subSequence(text.getSpanStart(chip), text.getSpanEnd(chip)).toString().trim())
                            .append(mark(icon.getInt(chip))).append(' ');
                }
            } else {
                // Any other holder is a header; its padding of bars and spaces produces "Farm
                // Business- | OTHER INTERESTS | Podcasts-" when joined with its neighbours.
                out.append("| ").append(((TextView) h.itemView.findViewById(R.id.content)).getText()).append(" | ");
            }
        }
        // Drops the trailing space left by the last row.
        return out.toString().trim();
    }

    private static String mark(int drawable) {
        // Any resource other than the selected icon, including 0, counts as "-".
        return drawable == R.drawable.ic_add_category_selected ? "+" : "-";
    }

    /** Taps a chip the way LinkMovementMethod does: the ClickableSpan under it. */
    private void tap(int row, String chip) {
        TextView view = (TextView) holder(row).itemView;
        Spanned text = (Spanned) view.getText();
        // Takes the first occurrence of the chip text in the row and invokes the ClickableSpan
        // covering its first character. If no span covers it, indexing [0] throws.
        int at = text.toString().indexOf(chip);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    private static String selectedOnServer() throws Exception {
        // Parses the server's filter JSON and gathers every selected id across main, other and
        // tags. The TreeSet sorts the ids and merges duplicates, so the result reads like "[104,
        // 131, 2101]".
        Filter f = new Gson().fromJson(TestSupport.get("wp-json/wp-api-app/v2/filters?email=" + EMAIL), Filter.class);
        TreeSet<Integer> ids = new TreeSet<>();
        for (List<Taxonomy> group : Arrays.asList(f.main, f.other, f.tags)) {
            for (Taxonomy t : group) {
                if (t.selected) {
                    ids.add(t.id);
                }
            }
        }
        return ids.toString();
    }
}
