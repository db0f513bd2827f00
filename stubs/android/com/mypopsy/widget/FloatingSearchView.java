// Stand-in for com.mypopsy:floatingsearchview: not served, so this is a plain search bar
// (nav icon, query box, ActionMenuView menu) above a RecyclerView of results shown while activated.
package com.mypopsy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class FloatingSearchView extends LinearLayout {

    public interface OnIconClickListener {
        void onNavigationClick();
    }

    public interface OnSearchListener {
        void onSearchAction(CharSequence text);
    }

    public interface OnSearchFocusChangedListener {
        void onFocusChanged(boolean focused);
    }

    private final EditText query;
    private final ActionMenuView menuView;
    private final RecyclerView results;
    private OnIconClickListener iconClickListener;
    private OnSearchListener searchListener;
    private OnSearchFocusChangedListener focusListener;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
        int dp48 = Math.round(48 * getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp48);

        ImageButton nav = new ImageButton(context);
        nav.setImageResource(android.R.drawable.ic_menu_search);
        nav.setBackgroundColor(Color.TRANSPARENT);
        nav.setOnClickListener(v -> {
            if (iconClickListener != null) iconClickListener.onNavigationClick();
        });
        bar.addView(nav, new LayoutParams(dp48, dp48));

        query = new EditText(context);
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setTextColor(Color.BLACK);
        query.setBackgroundColor(Color.TRANSPARENT);
        query.setOnEditorActionListener((v, actionId, event) -> {
            boolean search = actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
            if (search && searchListener != null) searchListener.onSearchAction(query.getText());
            return search;
        });
        bar.addView(query, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        menuView = new ActionMenuView(context);
        bar.addView(menuView,
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        results = new RecyclerView(context);
        results.setLayoutManager(new LinearLayoutManager(context));
        results.setVisibility(GONE);
        addView(results, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Only fsv_menu is read from the styled attributes, so the library's other styled
        // attributes set on this view in a layout have no effect in this stub.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingSearchView);
        int menuRes = a.getResourceId(R.styleable.FloatingSearchView_fsv_menu, 0);
        a.recycle();
        if (menuRes != 0) new SupportMenuInflater(context).inflate(menuRes, menuView.getMenu());
    }

    public CharSequence getText() {
        return query.getText();
    }

    public void setText(CharSequence text) {
        query.setText(text == null ? "" : text);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        query.addTextChangedListener(watcher);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        results.setAdapter(adapter);
    }

    public Menu getMenu() {
        return menuView.getMenu();
    }

    public void setOnMenuItemClickListener(ActionMenuView.OnMenuItemClickListener listener) {
        menuView.setOnMenuItemClickListener(listener);
    }

    public void setOnIconClickListener(OnIconClickListener listener) {
        iconClickListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public void setOnSearchFocusChangedListener(OnSearchFocusChangedListener listener) {
        focusListener = listener;
    }

    /** Opens (focuses the query, shows the results) or closes the search. */
    @Override
    public void setActivated(boolean activated) {
        boolean changed = activated != isActivated();
        super.setActivated(activated);
        if (query == null) return; // called before construction finished
        results.setVisibility(activated ? VISIBLE : GONE);
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activated) {
            query.requestFocus();
            if (imm != null) imm.showSoftInput(query, 0);
        } else {
            if (imm != null) imm.hideSoftInputFromWindow(query.getWindowToken(), 0);
            query.clearFocus();
        }
        if (changed && focusListener != null) focusListener.onFocusChanged(activated);
    }
}
