/*
 * Shows a form for publishing a custom theme under a shared name, with a username field that
 * appears only when the account has no name yet. shareTheme(CustomizationInfo) builds every view
 * and must run before any button click reaches onClick. The Share button runs its checks in order:
 * terms checkbox, network, then the username update through StoreApi, then theme-name validation.
 * onPrepare and resetView toggle mRunning together with the enabled state of the inputs. Every
 * failure goes through resetView, so the form becomes editable again and can be resubmitted.
 */
package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.ResponseListener;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Dialog for sharing a custom theme.
 */
public class ShareThemeDialog implements DialogInterface.OnClickListener {
    /**
     * Length limits count UTF-16 chars of the edit text; the same limits are applied by the typing
     * watchers and by the submit-time checks.
     */
    private static final int THEME_NAME_MAX_LENGTH = 30;
    private static final int USERNAME_MAX_LENGTH = 18;
    private static final int MIN_LENGTH = 4;
    /**
     * \p{So} is the Unicode "other symbol" category, which covers most emoji; a single such char
     * anywhere in a name rejects it.
     */
    private static final Pattern sEmojiPattern = Pattern.compile("\\p{So}+");

    private EditText mUserNameEdit;
    private EditText mThemeNameEdit;
    private TextInputLayout mUsernameInput;
    private TextInputLayout mThemeNameInput;
    private ProgressBar mProgress;
    private TextView mErrMsgTextView;
    private CheckBox mTermCheck;
    private ScrollView mScroll;

    private UserInfo mUserInfo;

    private SharedCustomizationInfo mTheme;

    private CustomDialog mDialog;
    private Context mContext;

    /**
     * True from onPrepare until resetView; while true, extra Share taps are ignored, so a slow
     * network call cannot be started twice.
     */
    private boolean mRunning = false;

    public ShareThemeDialog(Context context) {
        mContext = context;
        mUserInfo = UserInfo.getInstance(mContext);
    }

    public void shareTheme(CustomizationInfo theme) {
        // The record is reloaded from the database by id so that its stored sharedName, if any,
        // can prefill the theme-name field.
        mTheme = CustomizationDb.getIntance(mContext).customThemes.loadByIdWithSharingInfo(theme.id);

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_share_theme, null);
        mScroll = (ScrollView) contentView.findViewById(R.id.scroll_view);
        mUsernameInput = (TextInputLayout) contentView.findViewById(R.id.input_layout_username);
        mUserNameEdit = (EditText) contentView.findViewById(R.id.edit_user_name);
        mThemeNameInput = (TextInputLayout) contentView.findViewById(R.id.input_layout_theme_name);
        mThemeNameEdit = (EditText) contentView.findViewById(R.id.edit_theme_name);
        mProgress = (ProgressBar) contentView.findViewById(R.id.progress);
        mErrMsgTextView = (TextView) contentView.findViewById(R.id.text_err_msg);

        // Each watcher caps its own field, so pasting past the limit is cut instead of being
        // rejected later.
        mThemeNameEdit.addTextChangedListener(genTextLengthCheck(mThemeNameEdit, THEME_NAME_MAX_LENGTH));

        mUserNameEdit.addTextChangedListener(genTextLengthCheck(mUserNameEdit, USERNAME_MAX_LENGTH));

        if (!TextUtils.isEmpty(mTheme.sharedName)) {
            mThemeNameEdit.setText(mTheme.sharedName);
            // Puts the cursor after the prefilled name rather than at position 0.
            mThemeNameEdit.setSelection(mTheme.sharedName.length());
        }

        ImageView snapshot = (ImageView) contentView.findViewById(R.id.img_snapshot);
        snapshot.setImageURI(Uri.parse(theme.snapshotUri));

        // With a name already stored, the username field is hidden, and onClick skips the username
        // update and validation.
        if (!TextUtils.isEmpty(mUserInfo.getName())) {
            mUsernameInput.setVisibility(View.GONE);
        }

        mTermCheck = (CheckBox) contentView.findViewById(R.id.check_term);
        TextView textTerm = (TextView) contentView.findViewById(R.id.text_term);
        Spanned link = Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                        "http://app.example/sticker/terms",
                        mContext.getString(R.string.term_of_share))
        );
        textTerm.setText(link);
        textTerm.setMovementMethod(LinkMovementMethod.getInstance());

        mDialog = new CustomDialog(mContext);
        mDialog.setDialogTitle(R.string.themestore_share_theme);
        mDialog.setCustomContentView(contentView);
        mDialog.setPositiveButton(R.string.share, this);
        mDialog.setNegativeButton(R.string.cancel, this);
        // Keeps the dialog open after a button press so validation errors can be shown in place;
        // Cancel therefore dismisses explicitly.
        mDialog.setAutoDismissAfterButtonClick(false);
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                mDialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // onPrepare runs before the checks, so each failing branch must end in resetView
                // (directly or through onError) to clear mRunning.
                if (!mRunning) {
                    onPrepare();
                    if (!mTermCheck.isChecked()){
                        onError(new IOException(mContext.getString(R.string.err_accept_term_of_share)));
                    } else if (!NetworkUtils.isNetworkConnected(mContext)) {
                        onError(new IOException(mContext.getString(R.string.err_not_internet)));
                    } else if (TextUtils.isEmpty(mUserInfo.getName())) {
                        updateUserName();
                    } else {
                        shareTheme();
                    }
                }
                break;
        }
    }

    /**
     * Locks both inputs, shows the spinner, and clears old error text from earlier attempts before
     * a new attempt starts.
     */
    private void onPrepare() {
        mRunning = true;
        mUserNameEdit.setEnabled(false);
        mThemeNameEdit.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        mErrMsgTextView.setVisibility(View.GONE);
        mUsernameInput.setErrorEnabled(false);
        mThemeNameInput.setErrorEnabled(false);
    }

    private void resetView() {
        mProgress.setVisibility(View.GONE);
        mErrMsgTextView.setVisibility(View.GONE);
        mUserNameEdit.setEnabled(true);
        mThemeNameEdit.setEnabled(true);
        mRunning = false;
    }

    /**
     * Shows the exception message as the form-level error; the IOExceptions built in onClick carry
     * localized strings for this purpose.
     */
    private void onError(Exception e) {
        resetView();
        mErrMsgTextView.setVisibility(View.VISIBLE);
        mErrMsgTextView.setText(e.getMessage());
        scrollToBot();
    }

    private void scrollToBot() {
        // The 200 ms delay lets the view lay out the newly shown error before scrolling, so the
        // scroll reaches the real bottom.
        mScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScroll.fullScroll(View.FOCUS_DOWN);
            }
        }, 200);
    }

    /**
     * Closes the share form and opens a separate confirmation dialog in its place.
     */
    private void onSuccess() {
        mProgress.setVisibility(View.GONE);
        mDialog.dismiss();
        CustomDialog.showMessage(mContext, mContext.getString(R.string.msg_share_theme_success),
                mContext.getString(R.string.share_theme_success));
    }

    /**
     * Checks stop at the first failure: symbols in the username, symbols in the theme name, then
     * username length, then theme-name length. For example, a 3-char username fails the length
     * check against MIN_LENGTH 4.
     */
    private void updateUserName() {
        if (sEmojiPattern.matcher(mUserNameEdit.getText()).find()) {
            mUsernameInput.setError(mContext.getString(R.string.err_sympol_name));
            resetView();
            scrollToBot();
        } else if (sEmojiPattern.matcher(mThemeNameEdit.getText()).find()) {
            mThemeNameInput.setError(mContext.getString(R.string.err_sympol_name));
            resetView();
            scrollToBot();
        } else if (mUserNameEdit.getText().length() < MIN_LENGTH
                || mUserNameEdit.getText().length() > USERNAME_MAX_LENGTH) {
            mUsernameInput.setError(mContext.getString(R.string.err_username_length));
            resetView();
            scrollToBot();
        } else if (mThemeNameEdit.getText().length() < MIN_LENGTH
                || mThemeNameEdit.getText().length() > THEME_NAME_MAX_LENGTH) {
            mThemeNameInput.setError(mContext.getString(R.string.err_themename_length));
            resetView();
            scrollToBot();
        } else {
            // The server returns the accepted name, which is stored locally before continuing, so
            // later shares skip this step.
            StoreApi.User.updateUserNameAsync(mContext, mUserNameEdit.getText().toString(),
                    new ResponseListener<String>() {
                        @Override
                        public void onResponsed(String result) {
                            UserInfo.getInstance(mContext).setName(result);
                            shareTheme();
                        }

                        @Override
                        public void onFailed(Exception e) {
                            // Network or server failures surface through onError, which also
                            // clears mRunning.
                            onError(e);
                        }
                    });
        }
    }

    /**
     * Checks the theme name with length first and symbols second. This is the only validation on
     * the path where a username already exists.
     */
    private void shareTheme() {
        if (mThemeNameEdit.getText().length() < MIN_LENGTH
                || mThemeNameEdit.getText().length() > THEME_NAME_MAX_LENGTH) {
            mThemeNameInput.setError(mContext.getString(R.string.err_themename_length));
            resetView();
            scrollToBot();
        } else if (sEmojiPattern.matcher(mThemeNameEdit.getText()).find()) {
            mThemeNameInput.setError(mContext.getString(R.string.err_sympol_name));
            resetView();
            scrollToBot();
        }
    }

    /**
     * Standalone static helper; it shares no state with the share form, and its OK button has no
     * listener.
     */
    public static void showTip(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setCustomContentView(
                LayoutInflater.from(context).inflate(R.layout.dialog_share_theme_tip, null));
        dialog.setDialogTitle(R.string.themestore_share_theme);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Builds a watcher that truncates its field to maxLength. For example, pasting 35 chars into
     * the theme name keeps the first 30 and moves the cursor to 30. The setText call fires
     * onTextChanged again, but the length then equals maxLength, so the watcher does not recurse
     * further.
     */
    private TextWatcher genTextLengthCheck(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().length() > maxLength) {
                    editText.setText(editText.getText().subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }
}
