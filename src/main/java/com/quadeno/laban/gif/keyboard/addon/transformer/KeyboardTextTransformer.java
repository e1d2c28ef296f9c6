/*
 * A keyboard add-on panel that converts text as it is typed and shows the result in a horizontally
 * scrolling view. inflate wires up the views and listeners. getInputConnection then binds keyboard
 * input to the edit field, so inflate must run before it. Each edit reaches afterTextChanged,
 * which shows or hides the buttons, recomputes the result and schedules one scroll to its end. The
 * send button hands the result, plus a trailing space, to the listener and dismisses the panel.
 */
package com.quadeno.laban.gif.keyboard.addon.transformer;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.addon.KeyboardInputAddOn;
import com.quadeno.laban.gif.R;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

public class KeyboardTextTransformer extends KeyboardInputAddOn implements View.OnClickListener, TextWatcher {
    private InputConnection mSearchInputConnection;
    private View mClearQueryBtn;
    private View mSendResultBtn;
    private HorizontalScrollView mResultScroller;

    private Context mContext;
    private EditText mInput;
    private TextView mResultText;
    private ITextTransformer mTransformer;

    /**
     * The transformer is fixed here; no other assignment to it appears in this class.
     */
    public KeyboardTextTransformer() {
        mTransformer = new TieqVietTransformer();
    }

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_addon_text_transformer, parent, false);
        mContext = inflater.getContext();

        mClearQueryBtn = view.findViewById(R.id.btn_clear);
        mClearQueryBtn.setOnClickListener(this);
        mSendResultBtn = view.findViewById(R.id.btn_send);
        mSendResultBtn.setOnClickListener(this);
        mResultScroller = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
        view.findViewById(R.id.btn_open_keyboard).setOnClickListener(this);

        mInput = (EditText) view.findViewById(R.id.edit_query);
        // Long-click, selection and click are all switched off, so the field only takes text from
        // the keyboard add-on path.
        mInput.setLongClickable(false);
        mInput.setTextIsSelectable(false);
        mInput.setClickable(false);
        disableSystemPopupWindowWhenSelectText(mInput);
        forceCursorStayAtLastPosition(mInput);
        mInput.addTextChangedListener(this);

        mResultText = (TextView) view.findViewById(R.id.edit_result);

        return view;
    }

    @Override
    public InputConnection getInputConnection(Context screenContext) {
        // Built once and cached. It needs mInput, so a call before inflate passes null to
        // createInputConnection.
        if (mSearchInputConnection == null)
            mSearchInputConnection = createInputConnection(mInput);

        return mSearchInputConnection;
    }

    @Override
    public int getLayoutHeightType(int orientation) {
        // In landscape the panel fills the parent's height; in any other orientation it wraps its
        // content.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity. Any other registered view, here the open-keyboard button,
        // only dismisses the panel.
        if (v == mClearQueryBtn) {
            clearText();
        } else if (v == mSendResultBtn) {
            CounterLogger.log(mContext, "se_tieq_viet");
            // A space is appended to the result before it is handed to the listener, with 0 as the
            // second argument.
            mListener.onAddOnInput(mResultText.getText() + " ", 0);
            mListener.dismissAddOn();
        } else
            mListener.dismissAddOn();
    }

    private void clearText() {
        // Setting empty text fires afterTextChanged, which hides both buttons and empties the
        // result view.
        mInput.setText("");

        // Assumes the listener is a LatinIME; any other listener type throws ClassCastException
        // here.
        if (mListener != null) {
            ((LatinIME) mListener).resetWordComposer();
            ((LatinIME) mListener).clearSuggestionStrip();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    /**
     * A one-shot listener: it unregisters itself before scrolling, so each text change causes a
     * single scroll. Returning false cancels the current draw pass, and the scroll draws a new
     * frame.
     */
    private ViewTreeObserver.OnPreDrawListener onResultRedraw = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            mResultScroller.getViewTreeObserver().removeOnPreDrawListener(this);
            // Scrolling by the full text width puts the end of the result in view, because
            // HorizontalScrollView clamps the offset to its range.
            mResultScroller.scrollTo(mResultText.getWidth(), 0);
            return false;
        }
    };
    @Override
    public void afterTextChanged(Editable s) {
        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift as the
        // text goes empty or non-empty.
        if (!TextUtils.isEmpty(s)) {
            mClearQueryBtn.setVisibility(View.VISIBLE);
            mSendResultBtn.setVisibility(View.VISIBLE);
        } else {
            mClearQueryBtn.setVisibility(View.INVISIBLE);
            mSendResultBtn.setVisibility(View.INVISIBLE);
        }

        // Empty input gives an empty result. Leading and trailing whitespace is trimmed from the
        // output.
        mResultText.setText(mTransformer.transform(s.toString()).trim());
        mResultText.getViewTreeObserver().addOnPreDrawListener(onResultRedraw);
    }
}
