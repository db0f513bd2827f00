/*
 * Shows categories loaded from the REST `filters` call as one list: each main category gets its
 * own row, followed by a header, a tag row for `other`, a second header and a tag row for `tags`.
 * `mOriginalFilter` keeps the last loaded data and `mFilter` the part currently shown.
 * `refreshFromAPI` replaces the former and then calls `setFilter` so that any active search text
 * applies again. Every row position is derived from `mFilter.main.size()` alone. Selection state
 * lives in the listener: `onCategoryListFragmentLoadItem` decides the icon a row starts with, and
 * `onCategoryListFragmentInteraction` toggles it on a tap and reports the new state.
 */
package com.welnotec.app1100;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wprestapi.Filter;
import com.welnotec.app1100.api.wprestapi.Taxonomy;
import com.galtato.TagsTextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = CategoryRecyclerViewAdapter.class.getSimpleName();
    /**
     * Asked for each row's selected state while binding and told of taps; only the row click
     * handler checks it for null, so binding needs a non-null listener.
     */
    private final CategoryFragment.OnCategoryListFragmentInteractionListener mListener;

    /**
     * Unfiltered data from the last successful load. When the filter text is empty, `mFilter` is
     * this same object; otherwise it is a separate `Filter` built by `setFilter`.
     */
    private Filter mOriginalFilter = new Filter();
    private Filter mFilter = new Filter();

    /**
     * getItemViewType returns these values, and onCreateViewHolder switches on them.
     */
    final int ViewHolderTypeCategory = 1;
    final int ViewHolderTypeHeader = 2;
    final int ViewHolderTypeTags = 3;
    /**
     * Lowercased search text, or null for none; kept so that `refreshFromAPI` can apply it again
     * to new data.
     */
    private String filterText;

    public CategoryRecyclerViewAdapter(CategoryFragment.OnCategoryListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Loads asynchronously through Retrofit's `enqueue`; the optional raw-typed callback is told
     * after the adapter has updated itself, in both the success and the failure case.
     */
    public void refreshFromAPI(final Callback callback) {

        // The signed-in user's email is sent as the token, so `Storage` must already hold a user
        // when this runs.
        String token = Storage.getInstance().getUser().getEmail();

        Call<Filter> call = RestClient.getWordPressRESTInstance().filters(token);

        call.enqueue(new Callback<Filter>() {
                         @Override
                         public void onResponse(Call<Filter> call, Response<Filter> response) {
                             // Applying the stored filter text again keeps an active search in
                             // effect on the newly loaded data. An error status (no body) keeps
                             // the data loaded earlier.
                             if (response.body() != null) {
                                 mOriginalFilter = response.body();
                             }
                             setFilter(filterText);

                             notifyDataSetChanged();

                             if (callback != null)
                                callback.onResponse(call, response);
                         }

                         @Override
                         public void onFailure(Call<Filter> call, Throwable t) {
                             // A failed load leaves both filters unchanged; the list is only
                             // redrawn.
                             Log.e(TAG, "failed to filters posts. " + t.getMessage(), t);

                             notifyDataSetChanged();

                             if (callback != null)
                                callback.onFailure(call, t);
                         }
                     }
        );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewholder = null;

        // Any other type leaves the holder null.
        switch (viewType) {

            case ViewHolderTypeCategory:
                viewholder = new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_category, parent, false));
                break;

            case ViewHolderTypeHeader:
                viewholder = new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_category_header, parent, false));
                break;

            case ViewHolderTypeTags:
                viewholder = new TagsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_category_tags, parent, false));
                break;
        }

        return viewholder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder commonHolder, int position) {

        // Matches the exact holder class rather than using `instanceof`, so a subclass of these
        // holders would bind to nothing.
        if(commonHolder.getClass().equals(CategoryViewHolder.class)) {
            final CategoryViewHolder holder = (CategoryViewHolder) commonHolder;
            // A category row exists only for positions below `mFilter.main.size()`, so the
            // position indexes `main` directly.
            holder.mItem = mFilter.main.get(position);

            // `Html.fromHtml(...).toString()` turns the name's markup and entities into plain
            // text.
            holder.mContentView.setText(Html.fromHtml(mFilter.main.get(position).name).toString());

            int drawableID = R.drawable.ic_add_category_unselected;

            // The icon shows the selection the listener already holds for this item.
            if(mListener.onCategoryListFragmentLoadItem(holder.mItem)) {
                drawableID = R.drawable.ic_add_category_selected;
            }

            Drawable drawable = ContextCompat.getDrawable(App.getContext(), drawableID);
            holder.mButton.setImageDrawable(drawable);
            // The icon only shows the state and takes no input itself; selection changes through
            // the row's click listener below.
            holder.mButton.setEnabled(false);

            // Each bind installs a new listener, and it reads `holder.mItem` at click time, so a
            // recycled holder acts on the item it currently shows.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {

                        int drawableID = R.drawable.ic_add_category_unselected;

                        // The boolean result is the item's state after the toggle: true picks the
                        // selected icon, false the unselected one.
                        if(mListener.onCategoryListFragmentInteraction(holder.mItem, false)) {
                            drawableID = R.drawable.ic_add_category_selected;
                        }

                        Drawable drawable = ContextCompat.getDrawable(App.getContext(), drawableID);
                        holder.mButton.setImageDrawable(drawable);
                    }
                }
            });

        } else
        if(commonHolder.getClass().equals(HeaderViewHolder.class)) {
            HeaderViewHolder holder = (HeaderViewHolder) commonHolder;

            // The same holder type serves both headers, so position picks the text. With 5 main
            // categories, position 5 reads "OTHER INTERESTS" and position 7 reads "PEOPLE &
            // COMPANIES".
            if (position == mFilter.main.size()) {
                holder.mTextView.setText("OTHER INTERESTS");
            } else
            if (position == mFilter.main.size() + 2) {
                holder.mTextView.setText("PEOPLE & COMPANIES");
            }
        } else
        if(commonHolder.getClass().equals(TagsViewHolder.class)) {
            TagsViewHolder holder = (TagsViewHolder) commonHolder;

            ArrayList<String> list = new ArrayList<String>();

            // Position `main.size()+1` is the `other` row; the only other tags position,
            // `main.size()+3`, takes the else branch and shows `mFilter.tags`.
            if (position == mFilter.main.size() + 1) {
                for(Taxonomy tax : mFilter.other) {
                    list.add(Html.fromHtml(tax.name).toString());
                }

                // The tag view knows only display strings, so each callback maps a string back to
                // its `Taxonomy` by comparing decoded names; with duplicate names the first match
                // wins, and 0 is returned when nothing matches.
                holder.mTextView.setTags(list, new TagsTextView.OnClickListener() {
                    @Override
                    public int onClickInteraction(String str) {
                        Log.d(TAG, "Clicked Category " + str);

                        for(Taxonomy tax : mFilter.other) {
                            if(Html.fromHtml(tax.name).toString().equals(str)) {

                                int drawableID = R.drawable.ic_add_category_unselected;

                                if(mListener.onCategoryListFragmentInteraction(tax, false)) {
                                    drawableID = R.drawable.ic_add_category_selected;
                                }

                                return drawableID;
                            }
                        }
                        return 0; // do nothing
                    }

                    @Override
                    public int initialDrawable(String str) {
                        for(Taxonomy tax : mFilter.other) {
                            if(Html.fromHtml(tax.name).toString().equals(str)) {

                                int drawableID = R.drawable.ic_add_category_unselected;

                                if(mListener.onCategoryListFragmentLoadItem(tax)) {
                                    drawableID = R.drawable.ic_add_category_selected;
                                }

                                return drawableID;
                            }
                        }
                        return 0; // do nothing
                    }
                });
            } else {
                // The `tags` row works like the `other` row above, with the same
                // string-to-`Taxonomy` lookup.
                for(Taxonomy tax : mFilter.tags) {
                    list.add(Html.fromHtml(tax.name).toString());
                }

                holder.mTextView.setTags(list, new TagsTextView.OnClickListener() {
                    @Override
                    public int onClickInteraction(String str) {
                        Log.d(TAG, "Clicked Category " + str);

                        for(Taxonomy tax : mFilter.tags) {
                            if(Html.fromHtml(tax.name).toString().equals(str)) {

                                int drawableID = R.drawable.ic_add_category_unselected;

                                if(mListener.onCategoryListFragmentInteraction(tax, false)) {
                                    drawableID = R.drawable.ic_add_category_selected;
                                }

                                return drawableID;
                            }
                        }
                        return 0; // do nothing
                    }

                    @Override
                    public int initialDrawable(String str) {
                        for(Taxonomy tax : mFilter.tags) {
                            if(Html.fromHtml(tax.name).toString().equals(str)) {

                                int drawableID = R.drawable.ic_add_category_unselected;

                                if(mListener.onCategoryListFragmentLoadItem(tax)) {
                                    drawableID = R.drawable.ic_add_category_selected;
                                }

                                return drawableID;
                            }
                        }
                        return 0; // do nothing
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds two headers and two tag rows to the categories. With 3 main categories there are 7
        // rows: 0 to 2 are categories, 3 is a header, 4 is `other`, 5 is a header and 6 is `tags`.
        return mFilter.main.size() + 4;
    }

    @Override
    public int getItemViewType(int position) {
        // A position of `main.size()+4` or beyond keeps 0, which `onCreateViewHolder` does not
        // handle; `getItemCount` keeps positions below that.
        int viewHolderType = 0;

        if (position < mFilter.main.size()) {
            viewHolderType = ViewHolderTypeCategory;
        } else
        if (position == mFilter.main.size()) {
            viewHolderType = ViewHolderTypeHeader;
        } else
        if (position == mFilter.main.size() + 1) {
            viewHolderType = ViewHolderTypeTags;
        } else
        if (position == mFilter.main.size() + 2) {
            viewHolderType = ViewHolderTypeHeader;
        } else
        if (position == mFilter.main.size() + 3) {
            viewHolderType = ViewHolderTypeTags;
        }

        return viewHolderType;
    }

    /**
     * Filters all three lists by a case-insensitive substring match against the raw name or
     * description. With text "ai", a category named "Retail" is kept. Null or empty text shows the
     * original data unchanged.
     */
    public void setFilter(String filterText) {

        if (filterText != null) {
            // `toLowerCase()` uses the default locale, and the fields compared below are lowered
            // the same way.
            this.filterText = filterText.toLowerCase();
        } else {
            this.filterText = null;
        }

        // Ensures there is always something to show or filter, even before any load.
        if (mOriginalFilter == null) {
            mOriginalFilter = new Filter();
        }

        if (this.filterText == null || this.filterText.length() == 0) {

            // Shows the original object itself; the filtering branch never writes to it, because
            // it builds fresh lists.
            mFilter = mOriginalFilter;
            notifyDataSetChanged();
        } else {

            mFilter = new Filter();
            mFilter.main = new ArrayList<>();

            for (Taxonomy category : mOriginalFilter.main) {

                // Both `name` and `description` are read, so each entry must have both non-null.
                if (category.name.toLowerCase().contains(this.filterText)
                ||  category.description.toLowerCase().contains(this.filterText))
                    mFilter.main.add(category);
            }

            mFilter.other = new ArrayList<>();

            for (Taxonomy category : mOriginalFilter.other) {

                if (category.name.toLowerCase().contains(this.filterText)
                        ||  category.description.toLowerCase().contains(this.filterText))
                    mFilter.other.add(category);
            }

            mFilter.tags = new ArrayList<>();

            for (Taxonomy category : mOriginalFilter.tags) {

                if (category.name.toLowerCase().contains(this.filterText)
                        ||  category.description.toLowerCase().contains(this.filterText))
                    mFilter.tags.add(category);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Row holding the tag view found under `R.id.content`.
     */
    public class TagsViewHolder extends RecyclerView.ViewHolder {
        public final TagsTextView mTextView;

        public TagsViewHolder(View view) {
            super(view);
            mTextView = (TagsTextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText() + "'";
        }
    }

    /**
     * Section title row; its text is set by position in `onBindViewHolder`.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTextView;

        public HeaderViewHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText() + "'";
        }
    }

    /**
     * Row for one main category; its icon view `mButton` shows the selection state.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mContentView;
        public final ImageView mButton;
        /**
         * Set on every bind and read when the row is tapped, so it always follows the current
         * position.
         */
        public Taxonomy mItem;

        public CategoryViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.image);
            mContentView = (TextView) view.findViewById(R.id.content);
            mButton = (ImageView) view.findViewById(R.id.button);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
