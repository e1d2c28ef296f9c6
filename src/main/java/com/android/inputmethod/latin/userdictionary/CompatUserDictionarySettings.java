/*
 * Lists every shortcut and its target word from the ShortcutManager singleton. It opens
 * CompatUserDictionaryAddWordActivity to add a new entry or to edit a tapped row. The activity
 * registers as a ShortcutChangedListener in onCreate and unregisters in onDestroy. A change only
 * sets mNeedReload, and onResume rebuilds the list and adapter when that flag is set, so the first
 * onResume always loads. The bundle sent to the edit screen uses the same "mode", "word",
 * "shortcut" and "locale" keys that UserDictionaryAddWordContents reads.
 */
package com.android.inputmethod.latin.userdictionary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.ShortcutDefinition;
import com.quadeno.inputmethod.labankey.ShortcutManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

import java.util.ArrayList;

/**
 * An activity providing a list of shortcuts of the personal dictionary for editing.
 */
public class CompatUserDictionarySettings extends TransitionActivity
        implements ShortcutManager.ShortcutChangedListener, AdapterView.OnItemClickListener {

    protected String mLocale;  // locale passed on to the add/edit screen; may be null

    /**
     * Starts true so the first onResume loads the list. onShortcutChanged sets it again, and it is
     * cleared once the list is reloaded.
     */
    private boolean mNeedReload = true;
    private Toolbar mToolbar;
    /**
     * The row source for the adapter and for getWord/getShortcut. It is replaced on each reload,
     * so positions always refer to the latest load.
     */
    private ArrayList<ShortcutDefinition> mShortcutList;
    private ShortcutManager mShortcutMgr;
    private ListView mListView;
    private Button mAddBtn;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        SettingsValues.setupSettingsLanguage(this);

        // Setup view
        setContentView(R.layout.user_dictionary_preference_list_fragment);
        setTitle(R.string.edit_personal_dictionary);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        final Intent intent = getIntent();
        // Null when there is no intent or no "locale" extra. It is passed on unchanged to the edit
        // screen.
        mLocale = (intent == null) ? null : intent.getStringExtra("locale");

        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.user_dict_settings_empty_text);

        mShortcutMgr = ShortcutManager.getInstance();
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setFastScrollEnabled(true);
        // The empty view takes the list's place whenever the adapter has no rows.
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);
        // Registered here and undone in onDestroy; between the two the manager holds this activity
        // as a listener.
        mShortcutMgr.registerShortcutChangedListener(this);

        mAddBtn = (Button) findViewById(R.id.add_btn);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOrEditDialog(null, null);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShortcutMgr != null) {
            mShortcutMgr.unregisterShortcutChangedListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reread only when flagged, not on every resume. For example, if the manager
        // reports a change while the edit screen is in front, returning here reads the list again
        // and shows the new entry.
        if (mNeedReload) {
            mNeedReload = false;
            mShortcutList = mShortcutMgr.getShortcutList(this);
            ShortcutAdapter adapter = new ShortcutAdapter(this, R.layout.user_dictionary_item, mShortcutList);
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;
        // Only the home item is handled. Any other item returns false without reaching the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isConsumed = true;
                break;
        }
        return isConsumed;
    }

    /**
     * Open the add/edit screen: if the edited word is not null, it's an edit, else it's an add.
     */
    private void showAddOrEditDialog(String editingWord, String editingShortcut) {
        Bundle args = new Bundle();
        // The mode is chosen from the word alone: a null word means insert, even if a shortcut is
        // given.
        args.putInt("mode", (editingWord == null)
                ? UserDictionaryAddWordContents.MODE_INSERT
                : UserDictionaryAddWordContents.MODE_EDIT);
        args.putString("word", editingWord);
        args.putString("shortcut", editingShortcut);
        args.putString("locale", mLocale);

        final Intent intent = new Intent(this, CompatUserDictionaryAddWordActivity.class);
        // ADD_NEW_SHORTCUT is set only when both values are null, as from the add button. A row
        // click always passes a non-null word, so it opens the edit layout.
        if (editingWord == null && editingShortcut == null) {
            intent.putExtra(CompatUserDictionaryAddWordActivity.ADD_NEW_SHORTCUT, true);
        }

        intent.putExtra("args", args);
        startActivity(intent);
    }

    /**
     * The position indexes mShortcutList, which is the same list the adapter shows, so it matches
     * the clicked row.
     */
    private String getWord(int position) {
        return mShortcutList.get(position).mTarget;
    }

    private String getShortcut(int position) {
        return mShortcutList.get(position).mShortcut;
    }

    @Override
    public void onShortcutChanged(int action, String shortcut, String target) {
        // The arguments are ignored. Any change just flags a full reload for the next onResume.
        mNeedReload = true;
    }

    /**
     * Caches a row's two TextViews in the row's tag so that recycled rows skip findViewById.
     */
    static class ShortcutHolder {
        TextView shortcut;
        TextView target;
    }

    private static class ShortcutAdapter extends ArrayAdapter<ShortcutDefinition> {
        int mRowLayout;

        public ShortcutAdapter(Context context, int textViewResourceId, ArrayList<ShortcutDefinition> shortcutList) {
            super(context, textViewResourceId, shortcutList);
            mRowLayout = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ShortcutHolder holder;

            // A new row and its holder are inflated only when no recycled view is given. Reused
            // rows get their holder back from the tag.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(mRowLayout, parent, false);
                holder = new ShortcutHolder();
                holder.shortcut = (TextView) v.findViewById(android.R.id.text1);
                holder.target = (TextView) v.findViewById(android.R.id.text2);
                v.setTag(holder);
            } else {
                holder = (ShortcutHolder) v.getTag();
            }

            ShortcutDefinition shortcutDef = getItem(position);
            holder.shortcut.setText(shortcutDef.mShortcut);
            holder.target.setText(shortcutDef.mTarget);

            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String word = getWord(position);
        String shortcut = getShortcut(position);
        // Rows whose target word is null open nothing.
        if (word != null) {
            showAddOrEditDialog(word, shortcut);
        }
    }
}
