package com.quadeno.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A preference that asks its question in a CustomDialog, built from the preference's dialog
 * attributes (dialogTitle, dialogMessage, positiveButtonText, negativeButtonText), instead of going
 * through the fragment's preference dialog. Subclasses act on the answer in onDialogClosed.
 */
public class CustomDialogPreference extends DialogPreference {

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final CustomDialog dialog = new CustomDialog(getContext());
        final CharSequence title = TextUtils.isEmpty(getDialogTitle()) ? getTitle() : getDialogTitle();
        dialog.setTitle(title);
        if (getDialogMessage() != null) {
            dialog.setMessage(getDialogMessage().toString());
        }
        final boolean[] positive = {false};
        final CharSequence positiveText = getPositiveButtonText();
        dialog.setPositiveButton(positiveText != null ? positiveText.toString()
                : getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                positive[0] = true;
            }
        });
        final CharSequence negativeText = getNegativeButtonText();
        dialog.setNegativeButton(negativeText != null ? negativeText.toString()
                : getContext().getString(android.R.string.cancel), null);
        // Called once however the dialog goes away: a button, back or a touch outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onDialogClosed(positive[0]);
            }
        });
        dialog.show();
    }

    /**
     * Called when the dialog closes; positiveResult is true only after the positive button.
     */
    protected void onDialogClosed(boolean positiveResult) {
    }
}
