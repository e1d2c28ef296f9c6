/*
 * Shows the full-screen form for one shortcut and its replacement word. The form is filled from
 * the "args" bundle in the starting intent and backed by a UserDictionaryAddWordContents that does
 * the storage work. The add button does not save: it only checks that both fields are filled and
 * goes back, and the entry is written by mContents.apply in onPause. The delete button removes the
 * entry first and sets mIsDeleting, so the onPause that follows skips apply. The ADD_NEW_SHORTCUT
 * extra decides whether the delete area is hidden or the add button is relabelled.
 */
package com.android.inputmethod.latin.userdictionary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

/**
 * A screen for adding a shortcut to the personal dictionary or editing an existing one.
 *
 * Note : this activity is used to bring users to either the AddWords page or the Edit page,
 * depending on which intent is used to start this activity.
 */
public class CompatUserDictionaryAddWordActivity extends TransitionActivity {
    /**
     * Intent extra key. When it is true the screen is in add mode and the delete area is hidden.
     * CompatUserDictionarySettings sets it only when it passes neither a word nor a shortcut.
     */
    public static final String ADD_NEW_SHORTCUT = "CompatUserDictionaryAddWordActivity.addNew";

    private Context mContext;
    private UserDictionaryAddWordContents mContents;
    private Toolbar mToolbar;

    private View mRootView;
    private Button mAddBtn;
    private Button mDeleteBtn;
    /**
     * Set only by the delete button. It keeps onPause from writing the just-deleted entry back
     * through apply.
     */
    private boolean mIsDeleting = false;

    private EditText mShortcutEditText;
    private EditText mWordEditText;
    private View mDeleteContainerView;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Setup view
        setContentView(R.layout.user_dictionary_add_word_fullscreen);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar!= null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        mRootView = findViewById(R.id.user_dict_settings_add_dialog_top);
        mDeleteContainerView = findViewById(R.id.deleteBtnContainer);

        mShortcutEditText = (EditText) findViewById(R.id.user_dictionary_add_shortcut);
        mWordEditText = (EditText) findViewById(R.id.user_dictionary_add_word_text);
        setTitle(R.string.edit_personal_dictionary);
        mIsDeleting = false;

        // The contents read the mode, word and shortcut from the "args" bundle. With no bundle
        // they start in insert mode with the layout's own field text.
        if (mContents == null) {
            mContents = new UserDictionaryAddWordContents(mRootView,
                    getIntent().getBundleExtra("args"));
        } else {

            // reinitialize a new content when editing finished
            mContents = new UserDictionaryAddWordContents(mRootView, mContents);
        }

        mAddBtn = (Button) findViewById(R.id.add_btn);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                onAddButtonClick();
            }
        });

        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: delete, then set the flag, then go back. Going back pauses
                // the activity, and onPause checks mIsDeleting.
                mContents.delete(mContext);
                mIsDeleting = true;
                onBackPressed();
            }
        });

        mShortcutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text is cleaned only when the field loses focus, so typing is not disturbed.
                // apply cleans the shortcut again with the same helper when saving.
                if (!hasFocus) {
                    String text = mShortcutEditText.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        mShortcutEditText.setText(LabanKeyUtils.removeUnacceptableCharsInShortcutMode(text));
                    }
                }
            }
        });

        setupFunctionalButtonView();
    }

    /**
     * Hide the delete button when adding a new shortcut, otherwise relabel the add button.
     */
    private void setupFunctionalButtonView() {
        Intent intent = getIntent();

        // Without an intent nothing changes: the delete area stays visible and the add button
        // keeps its layout label.
        if (intent != null) {

            // A missing extra counts as false, so the screen is treated as an edit.
            boolean addNewShortcut = intent.getBooleanExtra(ADD_NEW_SHORTCUT, false);
            if (addNewShortcut) {
                mDeleteContainerView.setVisibility(View.GONE);
            } else {
                mAddBtn.setText(getResources().getString(R.string.add_shortcut_done));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isConsumed = true;
                break;

            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause, including leaving by back, home or the add button, so any
        // pause stores the current fields. In edit mode apply skips an unchanged pair.
        if (!mIsDeleting) {
            mContents.apply(this, null);
        }
    }

    private void onAddButtonClick() {
        // The counter is logged before validation, so it also counts clicks that are rejected for
        // empty fields.
        CounterLogger.logAsync(getApplicationContext(), "as", 1);
        String shortcutStr, replacementStr;
        if (mShortcutEditText != null && mWordEditText != null) {
            shortcutStr = mShortcutEditText.getText().toString();
            replacementStr = mWordEditText.getText().toString();

            // The shortcut is checked first. If either field is empty, a toast names the missing
            // one and the screen stays open.
            if (TextUtils.isEmpty(shortcutStr)) {
                showToast(getResources().getString(R.string.missing_shortcut_text));
                return;
            } else if (TextUtils.isEmpty(replacementStr)) {
                showToast(getResources().getString(R.string.missing_replacement_text));
                return;
            }
        }

        // Leaving here triggers onPause, which is where apply actually stores the entry.
        onBackPressed();
    }

    private void showToast(final String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }
}
