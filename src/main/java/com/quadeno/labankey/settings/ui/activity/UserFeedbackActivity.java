/*
 * Collects a name, phone number and feedback text and sends them in the background with
 * SendUserFeedbackAsync, once the feedback field has text and the network is up. A TextWatcher on
 * the feedback field turns the send button on and off. A click passes through isSendingFeedback,
 * handleSendFeedback and sendFeedback, and the result comes back to mSendFeedbackCallback, which
 * shows a toast and clears the form on success. The screen also shows the app version as a link
 * and opens the licences screen or the terms page in a browser.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.OpenSourceLicencesActivity;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.settings.async.SendUserFeedbackAsync;

/**
 * Screen for sending user feedback.
 */
public class UserFeedbackActivity extends TransitionActivity implements View.OnClickListener {
    public static final String URL_TERM = "http://app.example/sticker/terms";
    /**
     * Together with the isEmpty check in checkChangeStageOfSendButton, a value of 1 lets any
     * single character enable sending.
     */
    private static final int MIN_LENGTH_TEXT_ENABLE_SENT_BUTTON = 1;
    private TextView mUserName;
    private TextView mPhoneNumber;
    private Button mSendBtn;
    private TextView mFeedbackContent;
    private TextWatcher mTextWatcher;
    /**
     * Built once in onCreate and shared by every send task started from this screen.
     */
    private SendUserFeedbackAsync.UserFeedbackCallBack mSendFeedbackCallback;
    /**
     * Latest send task, kept so that isSendingFeedback can check its status.
     */
    private SendUserFeedbackAsync mSendingAsync;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.about_and_user_feedback_title));
        setContentView(R.layout.activity_user_feedback);

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        mSendBtn = findViewById(R.id.btnSendFeedback);
        mUserName = findViewById(R.id.aboutUserName);
        mPhoneNumber = findViewById(R.id.aboutPhoneNumber);
        mFeedbackContent = findViewById(R.id.aboutFeedbackContent);

        View btnLicences = findViewById(R.id.btn_licences);
        btnLicences.setOnClickListener(this);

        View btnTerm = findViewById(R.id.btn_term);
        btnTerm.setOnClickListener(this);

        mSendBtn.setOnClickListener(this);
        // Starts disabled because the feedback field is empty and the watcher only reacts to later
        // edits.
        mSendBtn.setEnabled(false);

        initTextWatcher();
        mFeedbackContent.addTextChangedListener(mTextWatcher);

        // Show version string
        TextView tvVersion = findViewById(R.id.textAboutVersion);
        if (tvVersion != null) {
            try {
                String versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

                // The version text is wrapped in an anchor so it shows as a link.
                // LinkMovementMethod, set below, is what makes tapping the span open it.
                Spanned version = Html.fromHtml("<a href=\"http://app.example/key\">"
                        + getString(R.string.app_name) + " " + versionName + "</a>");
                tvVersion.setText(version);
                tvVersion.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        mSendFeedbackCallback = new SendUserFeedbackAsync.UserFeedbackCallBack() {
            @Override
            public void onSendSuccess() {
                showToast(getString(R.string.about_user_feedback_send_success));
                // Clearing the form also turns the send button off through the watcher.
                clearFeedbackData();
            }

            @Override
            public void onSendFail(Exception e) {
                // The fields are kept on failure, so the same text can be sent again.
                showToast(getString(R.string.about_user_feedback_send_fail));
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean finished;
        switch (id) {
            case android.R.id.home:
                handleBackPress();
                finished = true;
                break;

            default:
                finished = super.onOptionsItemSelected(item);
                break;
        }
        return finished;
    }

    /**
     * Only the toolbar arrow comes through here. The system back key goes straight to
     * onBackPressed and leaves the fields as typed.
     */
    private void handleBackPress() {
        clearFeedbackData();
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_licences) {
            // Show all license info
            Intent licencesIntent = new Intent(this, OpenSourceLicencesActivity.class);
            licencesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(licencesIntent);
        } else if (id == R.id.btn_term) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(URL_TERM));
            startActivity(browserIntent);
        } else if (id == R.id.btnSendFeedback && !isSendingFeedback()) {
            handleSendFeedback();
        }
    }

    private void initTextWatcher() {
        mTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                checkChangeStageOfSendButton();
            }
        };
    }

    private void checkChangeStageOfSendButton() {
        CharSequence feedbackContent = mFeedbackContent.getText();
        // Example: one character gives length 1, which is at least 1, so the button is enabled;
        // deleting it leaves an empty field and disables the button.
        if (!TextUtils.isEmpty(feedbackContent) && feedbackContent.length() >= MIN_LENGTH_TEXT_ENABLE_SENT_BUTTON) {
            enableSendButton();
        } else {
            disableSendButton();
        }
    }

    private void enableSendButton() {
        if (mSendBtn != null) {
            mSendBtn.setEnabled(true);
        }
    }

    private void disableSendButton() {
        if (mSendBtn != null) {
            mSendBtn.setEnabled(false);
        }
    }

    private void showToast(String content) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void handleSendFeedback() {
        // Without a connection only a toast is shown, and the form stays as typed.
        if (!LabanKeyUtils.isNetworkConnected(this)) {
            showToast(getString(R.string.network_not_available));
        } else {
            sendFeedback();
        }
    }

    private void sendFeedback() {
        //send the feedback in the background
        String userName = mUserName.getText().toString();
        String phoneNumber = mPhoneNumber.getText().toString();
        String feedbackContent = mFeedbackContent.getText().toString();
        // sk comes from a string resource and travels inside FeedbackInfo together with the three
        // field values.
        String sk = getString(R.string.user_fb_sk);

        SendUserFeedbackAsync.FeedbackInfo feedbackInfo = new SendUserFeedbackAsync.FeedbackInfo(userName, phoneNumber, feedbackContent, sk);
        // A new task is made for each send and given the application context rather than this
        // activity.
        mSendingAsync = new SendUserFeedbackAsync(feedbackInfo, mSendFeedbackCallback, getApplicationContext());
        // Returns at once; the outcome arrives later through mSendFeedbackCallback on success or
        // failure.
        mSendingAsync.executeParallel();
        hideKeyboard();
    }

    private void clearFeedbackData() {
        // Emptying the feedback field fires the watcher, which disables the send button.
        mFeedbackContent.setText("");
        mUserName.setText("");
        mPhoneNumber.setText("");
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            // Uses the focused view's window token. If nothing has focus, the keyboard is left
            // alone.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isSendingFeedback() {
        // False until the first send; after that, true only while the latest task is running.
        return mSendingAsync != null && mSendingAsync.getStatus() == AsyncTask.Status.RUNNING;
    }

}
