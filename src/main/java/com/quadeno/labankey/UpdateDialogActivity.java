/*
 * Shows an update prompt for an app package, with a message taken from the launching intent, and
 * sends the user to that app's store listing if they accept. The activity exists only to host the
 * dialog and finishes when the dialog is dismissed, or at once when either extra is missing or
 * empty.
 */
package com.quadeno.labankey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;

/**
 * Activity that displays an update dialog for the given package and message.
 */
public class UpdateDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        final String packageName = extras.getString("packageName");
        final String message  = extras.getString("message");
        
        // Without both extras there is nothing to show, so the activity closes before any dialog
        // is built.
        if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(message)){
            finish();
            return;
        }

        final CustomDialog alertDialog = new CustomDialog(this);
        alertDialog.setDialogTitle(R.string.app_name);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                linkToGooglePlay(packageName);
            }
        });
        alertDialog.setNegativeButton(R.string.not_now, null);
        // Finishing on dismiss ties the activity's life to the dialog, so the host activity does
        // not stay open after the dialog closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }            
        });
        alertDialog.show();
    }

    /**
     * Method to link to Google Play market, falling back to the web page.
     * 
     * @param packageName
     */
    public void linkToGooglePlay(String packageName) {
        // Tries the market scheme first; if no app handles it, the same intent is retried with the
        // web listing URL, and a failure there is swallowed so the tap simply does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                        + packageName));
                startActivity(intent);
            } catch (Exception anfe2) {
            }
        }
    }
}
