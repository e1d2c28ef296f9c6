/*
 * Shows a confirmation panel with a title, a message and two buttons, and reports which button was
 * pressed to an optional listener. The single-argument constructor inflates the layout into this
 * view and registers this view as the click handler of both buttons. The text setters and onClick
 * depend on the views found in that constructor. Callers set the texts and the listener, then
 * receive one negative or positive callback per click.
 */
package com.quadeno.inputmethod.labankey.suggestions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;

public class DeleteContentDialogView extends RelativeLayout implements
        View.OnClickListener {

    private TextView mTitle;
    private TextView mContent;
    private Button mCancelBtn;
    private Button mOkBtn;
    private DeleteContentDialogOnclickListener mListener;

    public DeleteContentDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates with attachToRoot true, so the children become part of this view. The lookups below
     * then find them by id.
     */
    public DeleteContentDialogView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_suggestion_dialog_layout,
                this, true);

        mTitle = view.findViewById(R.id.title);
        mContent = view.findViewById(R.id.message);

        mCancelBtn = view.findViewById(R.id.btnCancel);
        mOkBtn =  view.findViewById(R.id.btnOk);

        mCancelBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setDeleteSuggestionDialogOnClickListener(
            DeleteContentDialogOnclickListener onClickListener) {
        mListener = onClickListener;
    }

    public void setNegativeButtonText(String negativeText) {
        mCancelBtn.setText(negativeText);
    }

    public void setPositiveButtonText(String positiveText) {
        mOkBtn.setText(positiveText);
    }

    /**
     * Dispatches on the clicked view's id. With no listener set, the click is ignored. An id other
     * than the two buttons is also ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCancel) {
            if (mListener != null) {
                mListener.onDeleteContentDialogNegativeClick();
            }
        } else if (id == R.id.btnOk) {
            if (mListener != null) {
                mListener.onDeleteContentDialogPositiveClick();
            }
        }
    }

    /**
     * Callers implement this interface to learn which of the two buttons was pressed.
     */
    public static interface DeleteContentDialogOnclickListener {
        void onDeleteContentDialogNegativeClick();
        void onDeleteContentDialogPositiveClick();
    }
}
