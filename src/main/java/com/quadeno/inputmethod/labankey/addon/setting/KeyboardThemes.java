/*
 * Add-on panel that lists keyboard themes in a vertical grid. inflate creates the RecyclerView,
 * gives it a grid layout manager with a column count taken from an integer resource, sizes it like
 * a keyboard, then attaches an adapter and has it load the themes. onAttached passes the action
 * listener to the adapter, and onDetached releases the adapter. inflate must run first, because
 * the other calls use the adapter it creates.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.AddOnUtils;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;

public class KeyboardThemes extends KeyboardAddOn {
    private RecyclerView mView;
    private ToolbarThemeAdapter mThemeAdapter;

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        final Context context = parent.getContext();
        mView = (RecyclerView) inflater.inflate(R.layout.view_addon_theme, parent, false);
        // The column count is an integer resource; a value of 3, for example, lays the themes out
        // three per row, filling downward.
        int numOfCol = context.getResources().getInteger(R.integer.toolbar_theme__num_of_col);
        mView.setLayoutManager(
                new GridLayoutManager(context, numOfCol, GridLayoutManager.VERTICAL, false)
        );

        AddOnUtils.layoutAsKeyboard(context, mView, false);

        // The adapter receives the RecyclerView as well as the context, and themes are loaded only
        // after the adapter is set on the list.
        mThemeAdapter = new ToolbarThemeAdapter(context, mView);
        mView.setAdapter(mThemeAdapter);
        mThemeAdapter.loadThemes();
        return mView;
    }

    @Override
    public void onAttached(AddOnActionListener listener, EditorInfo editorInfo) {
        super.onAttached(listener, editorInfo);
        mThemeAdapter.setListener(listener);
    }

    @Override
    public void onDetached(AddOnActionListener listener) {
        mThemeAdapter.release();
    }
}
