package com.quadeno.inputmethod.labankey.addon;

import android.content.Context;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * An add-on with a text field of its own: while it is attached, the keyboard types into that field
 * through the connection it gives instead of into the application's editor.
 */
public abstract class KeyboardInputAddOn extends KeyboardAddOn {

    /**
     * @return the connection the keyboard types through while this add-on is attached
     */
    public abstract InputConnection getInputConnection(Context screenContext);

    /**
     * @return the add-on container's height for the orientation:
     *     ViewGroup.LayoutParams.WRAP_CONTENT, or MATCH_PARENT to fill what the keyboard leaves
     */
    public abstract int getLayoutHeightType(int orientation);

    /**
     * A plain text connection to the field.
     */
    protected InputConnection createInputConnection(final EditText editText) {
        final EditorInfo editorInfo = new EditorInfo();
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT;
        return editText.onCreateInputConnection(editorInfo);
    }

    /**
     * No cut/copy/paste bar opens over the field: the system would show it in a window of its
     * own above the keyboard.
     */
    protected void disableSystemPopupWindowWhenSelectText(final EditText editText) {
        final ActionMode.Callback noActionMode = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setCustomSelectionActionModeCallback(noActionMode);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            editText.setCustomInsertionActionModeCallback(noActionMode);
        }
    }

    /**
     * Touches on the field do not move the cursor: it goes back to the end of the text, so the
     * keyboard always appends there.
     */
    protected void forceCursorStayAtLastPosition(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editText.setSelection(editText.length());
                return true;
            }
        });
    }
}
