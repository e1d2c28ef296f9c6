/*
 * Provides a sticker search panel shown in place of the keyboard, with a query field, a clear
 * button, a button that asks to close the panel, and a horizontal list showing either suggested
 * keywords or search results. onAttached reads which image types the target editor accepts and
 * binds the sticker provider; once it is bound, keywords are fetched in the background and shown
 * if the query is still empty. Every edit of the query passes through afterTextChanged, which
 * switches between the two adapters and starts a background search for a non-empty query. Choosing
 * a result logs counters, records it in recent stickers when the provider is this app's own
 * package, exports it to a short-lived URI and hands that URI to the editor.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardInputAddOn;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.R;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.persistent.RecentStickerProvider;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.sticker.provider.ISticker;
import com.quadeno.laban.sticker.provider.IStickerProvider;
import com.quadeno.laban.sticker.provider.OnBindListener;
import com.quadeno.laban.sticker.provider.StickerExporter;
import com.quadeno.laban.sticker.provider.StickerImageLoader;
import com.quadeno.laban.sticker.provider.StickerProviderInfo;

class StickerSearchAddon extends KeyboardInputAddOn implements TextWatcher, View.OnClickListener {
    private final Context mContext;
    private EditText mInput;
    private View mClearQueryBtn;
    private TextView mErrorMsgTextView;
    private RecyclerView mRecyclerView;
    private KeywordAdapter mKeywordAdapter;
    private SearchResultAdapter mSearchResultAdapter;
    private StickerProviderInfo mAddon;
    private LayoutInflater mInflater;
    private IStickerProvider mProvider;
    /**
     * Taken once in inflate and used to pick the keyword grid's row count, so a later rotation is
     * not reflected until the view is inflated again.
     */
    private int mOrientation;
    /**
     * Refilled from the editor on every attach, and consulted when a result is sent to choose the
     * MIME type.
     */
    private StickerSpec mStickerSpec = new StickerSpec();
    /**
     * Created on first request from the query field and then reused.
     */
    private InputConnection mSearchInputConnection;
    /**
     * True when the bound provider's package is this app's own package; only then are chosen
     * results added to recent stickers.
     */
    private boolean mIsZamoji;

    StickerSearchAddon(Context context, StickerProviderInfo addon) {
        mContext = context;
        mAddon = addon;
    }

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_keyboard_sticker_search,
                parent, false);
        mInput = (EditText) view.findViewById(R.id.edit_query);
        // Long click, text selection and click are all turned off so the field acts only as a
        // display of the typed query.
        mInput.setLongClickable(false);
        mInput.setTextIsSelectable(false);
        mInput.setClickable(false);
        mInput.addTextChangedListener(this);
        disableSystemPopupWindowWhenSelectText(mInput);
        forceCursorStayAtLastPosition(mInput);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_search_result);
        // The result adapter exists from inflation on, while the keyword adapter is created only
        // after the provider binds.
        mSearchResultAdapter = new SearchResultAdapter();
        mClearQueryBtn = view.findViewById(R.id.btn_clear);
        mClearQueryBtn.setOnClickListener(this);
        mErrorMsgTextView = (TextView) view.findViewById(R.id.text_err_msg);
        view.findViewById(R.id.btn_open_keyboard).setOnClickListener(this);
        mInflater = inflater;
        mOrientation = inflater.getContext().getResources()
                .getConfiguration().orientation;
        return view;
    }

    @Override
    public int getLayoutHeightType(int orientation) {
        // Portrait wraps the panel to its content; any other orientation fills the parent.
        return orientation == Configuration.ORIENTATION_PORTRAIT ?
                ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onAttached(AddOnActionListener listener, EditorInfo editorInfo) {
        super.onAttached(listener, editorInfo);
        // The spec is parsed before binding, so it is ready before any result can be tapped.
        mStickerSpec.parse(editorInfo);
        mAddon.bind(mContext, new OnBindListener() {
            @Override
            public void onBound(String packageName, IStickerProvider provider) {
                mProvider = provider;
                mIsZamoji = mContext.getPackageName().equals(packageName);

                new StatedAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The keyword fetch is a remote call, so it runs off the main thread.
                            mKeywordAdapter = new KeywordAdapter(mProvider.getSearchKeywords());
                        } catch (Exception e) {
                            fail(e);
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        // Keywords are installed only when the query is still blank, since the
                        // user may have typed while they were loading.
                        if (TextUtils.isEmpty(mInput.getText().toString().trim())) {
                            // With horizontal orientation the span count is the number of rows:
                            // two in portrait, three otherwise.
                            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(mOrientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3, StaggeredGridLayoutManager.HORIZONTAL));
                            mRecyclerView.setAdapter(mKeywordAdapter);
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        showError(e);
                    }
                }.execute();
            }

            @Override
            public void onUnBound(String packageName) {
            }
        });
    }

    @Override
    public void onDetached(AddOnActionListener listener) {
        super.onDetached(listener);
        // Releases the provider binding made in onAttached.
        mAddon.unBind(mContext);
    }

    @Override
    public InputConnection getInputConnection(Context context) {
        // The field's connection is built once with a plain text input type and the same object is
        // returned afterwards.
        if (mSearchInputConnection == null) {
            EditorInfo editorInfo = new EditorInfo();
            editorInfo.inputType = InputType.TYPE_CLASS_TEXT;
            mSearchInputConnection = mInput.onCreateInputConnection(editorInfo);
        }
        return mSearchInputConnection;
    }

    @Override
    public void onClick(View v) {
        // Only the clear button and the open-keyboard button register this listener, so any other
        // view is the open-keyboard button.
        if (v == mClearQueryBtn) {
            mInput.setText("");
            // Clearing the field also resets the keyboard's word composer, so leftover composing
            // state does not carry over into the empty query.
            if (mListener != null) {
                ((LatinIME) mListener).resetWordComposer();
            }
        } else {
            // request to open the keyboard
            mListener.onCustomRequest(LatinIME.CODE_CLOSE_ADDON, null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The error text replaces the list; the check keeps a repeated error from toggling anything.
     */
    private void showError(Throwable ex) {
        ex.printStackTrace();
        if (mErrorMsgTextView.getVisibility() == View.GONE) {
            mErrorMsgTextView.setVisibility(View.VISIBLE);

            mRecyclerView.setVisibility(View.GONE);
        }
    }

    private void hideError() {
        // Restores the list only when an error is currently shown.
        if (mErrorMsgTextView.getVisibility() == View.VISIBLE) {
            mErrorMsgTextView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit clears a previous error before the query is handled.
        hideError();
        final String query = s.toString().trim();

        if (TextUtils.isEmpty(query)) {
            // Adapters and layout managers are replaced only when switching modes, not on every
            // keystroke in the same mode.
            if (mKeywordAdapter != null && mRecyclerView.getAdapter() != mKeywordAdapter) {
                mRecyclerView.setAdapter(mKeywordAdapter);
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(mOrientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3, StaggeredGridLayoutManager.HORIZONTAL));
            }

            mClearQueryBtn.setVisibility(View.GONE);
        } else {
            if (mRecyclerView.getAdapter() != mSearchResultAdapter) {
                mRecyclerView.setAdapter(mSearchResultAdapter);
                // Results are shown as a single horizontal row.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            }

            mClearQueryBtn.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(query)) {
                mSearchResultAdapter.setResult(new ISticker[0]);
            } else {
                // Each edit with a non-empty query starts its own background search, and each
                // result array replaces the list when it arrives.
                new StatedAsyncTask<String, Void, ISticker[]>() {
                    @Override
                    protected ISticker[] doInBackground(String... params) {
                        ISticker[] stickers = null;
                        try {
                            // The search counter is logged once per search attempt, before the
                            // remote call.
                            CounterLogger.log(mContext, "stick_s");
                            stickers = mProvider.searchSticker(params[0]);
                        } catch (Exception e) {
                            fail(e);
                        }
                        return stickers;
                    }

                    @Override
                    public void onSuccess(ISticker[] iStickers) {
                        mSearchResultAdapter.setResult(iStickers);
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        showError(e);
                    }
                }.execute(query);
            }
        }
    }

    private class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ISticker[] mStickers;

        void setResult(ISticker[] stickers) {
            this.mStickers = stickers;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(mInflater.inflate(R.layout.item_sticker_search, parent, false)) {
            };
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ISticker sticker = mStickers[position];
            StickerImageLoader.loadTo(mContext, sticker, (ImageView) holder.itemView.findViewById(R.id.img));
            // add click listener
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CounterLogger.log(mContext, "stick_s_strk");
                    // Prefers the template id from the local sticker record for the counter key.
                    Sticker _sticker = Stickers.getInstance(mContext).getById(sticker.id);
                    if (_sticker != null) {
                        CounterLogger.log(mContext, "kb_stc_" + _sticker.templateId);
                    } else {
                        // Without a local record, the template is whatever follows the first
                        // hyphen in the id; for example "pack-42" gives "42" and "a-b-c" gives
                        // "b-c". An id without a hyphen logs no template counter.
                        String id = sticker.id;
                        if (id.contains("-")) {
                            String template = id.substring(id.indexOf('-') + 1, id.length());
                            CounterLogger.log(mContext, "kb_stc_" + template);
                        }
                    }
                    if (mListener != null) {
                        if (mIsZamoji) {
                            // Recent stickers are updated and written out only for this app's own
                            // stickers found in local storage.
                            _sticker = Stickers.getInstance(mContext).getSticker(sticker.id);
                            if (_sticker != null) {
                                RecentStickerProvider.getInstance(mContext).add(_sticker);
                                RecentStickerProvider.getInstance(mContext).flushStickers(mContext);
                            }
                        }

                        StickerExporter.GetUriCallback callback = new StickerExporter.GetUriCallbackImpl() {
                            @Override
                            public void onGet(Uri uri) {
                                // Sends the URI as PNG when the editor accepts PNG, and as GIF in
                                // every other case.
                                mListener.onDataInput(uri, mStickerSpec.supportPNG() ? "image/png" : "image/gif", "Sticker");
                            }

                            @Override
                            public void onFailed(Exception e) {
                                // A failed export shows a message and sends nothing to the editor.
                                Toast.makeText(mContext, R.string.err_send_sticker, Toast.LENGTH_LONG).show();
                            }
                        };
                        // Exporting and sending happen only when an action listener is attached.
                        StickerExporter.getShortTimeUri(mContext, sticker, callback);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mStickers != null ? mStickers.length : 0;
        }
    }

    private class KeywordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String[] mKeywords;

        KeywordAdapter(String[] keywords) {
            this.mKeywords = keywords;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(
                    mContext).inflate(R.layout.item_sticker_search_keyword, parent, false)) {
            };
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((TextView) holder.itemView).setText(mKeywords[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the text runs afterTextChanged, which switches to results and starts
                    // the search for this keyword.
                    mInput.setText(mKeywords[position]);
                    // Puts the cursor after the inserted keyword.
                    mInput.setSelection(mKeywords[position].length());
                    CounterLogger.log(mContext, "kb_t_suggest");
                }
            });
        }

        @Override
        public int getItemCount() {
            return mKeywords.length;
        }
    }
}
