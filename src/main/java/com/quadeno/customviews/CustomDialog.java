package com.quadeno.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * A dialog in the app's own look: an optional title, a message or a custom content view, and up to
 * two buttons. Parts that are never set stay hidden.
 */
public class CustomDialog extends Dialog {
    private final TextView mTitleView;
    private final TextView mMessageView;
    private final FrameLayout mContentFrame;
    private final View mButtonBar;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;
    /**
     * When true (the default) a button click dismisses the dialog after its listener has run.
     */
    private boolean mAutoDismissAfterButtonClick = true;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        mTitleView = (TextView) findViewById(R.id.custom_dialog_title);
        mMessageView = (TextView) findViewById(R.id.custom_dialog_message);
        mContentFrame = (FrameLayout) findViewById(R.id.custom_dialog_content);
        mButtonBar = findViewById(R.id.custom_dialog_buttons);
        mPositiveButton = (Button) findViewById(R.id.custom_dialog_positive);
        mNegativeButton = (Button) findViewById(R.id.custom_dialog_negative);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            }
        });
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    private void onButtonClick(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
        if (mAutoDismissAfterButtonClick) {
            dismiss();
        }
    }

    public void setDialogTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    /**
     * The window has no title bar of its own, so the title goes into the dialog's title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setDialogTitle(titleId);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getString(messageId));
    }

    /**
     * Shows the view below the title, in place of the message.
     */
    public void setCustomContentView(View view) {
        mContentFrame.removeAllViews();
        mContentFrame.addView(view);
        mContentFrame.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
    }

    /**
     * A null listener gives a button that only closes the dialog.
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        showButton(mPositiveButton, text);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
        showButton(mNegativeButton, text);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
    }

    private void showButton(Button button, String text) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        mButtonBar.setVisibility(View.VISIBLE);
    }

    /**
     * With false the buttons leave the dialog open, and their listeners decide when to dismiss it.
     */
    public void setAutoDismissAfterButtonClick(boolean autoDismiss) {
        mAutoDismissAfterButtonClick = autoDismiss;
    }

    /**
     * Asks a yes/no question; the listener runs only on yes.
     */
    public static void showConfirmation(Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(R.string.no, null);
        dialog.setPositiveButton(R.string.yes, listener);
        dialog.show();
    }

    public static void showMessage(Context context, String message, String title) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.show();
    }
}
