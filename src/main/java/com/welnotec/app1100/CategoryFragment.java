package com.welnotec.app1100;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wprestapi.Taxonomy;

/**
 * The categories to follow, narrowed by a filter text; the selection is synced to the server
 * when the screen is hidden.
 */
public class CategoryFragment extends Fragment {

    private OnCategoryListFragmentInteractionListener mListener;
    private CategoryRecyclerViewAdapter mAdapter;

    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);

        mAdapter = new CategoryRecyclerViewAdapter(mListener);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recycler.setAdapter(mAdapter);

        ((EditText) view.findViewById(R.id.filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAdapter.setFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mAdapter.refreshFromAPI(null);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hide that MainActivity's start makes (before resume) is not the user leaving the
        // screen: syncing then would replace the server's selection before it is adopted.
        if (hidden && isResumed()) {
            Storage.getInstance().commit(true);
        } else if (mAdapter != null) {
            mAdapter.refreshFromAPI(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCategoryListFragmentInteractionListener) {
            mListener = (OnCategoryListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCategoryListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnCategoryListFragmentInteractionListener {

        // whether the category shows as selected; one the server reports selected is adopted
        boolean onCategoryListFragmentLoadItem(Taxonomy taxonomy);

        // toggles the category; returns whether it is now selected
        boolean onCategoryListFragmentInteraction(Taxonomy taxonomy, boolean sync);
    }
}
