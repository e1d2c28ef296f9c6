package com.quadeno.laban.gif;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.view.OnStickerClickListener;
import com.quadeno.laban.gif.view.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's stickers by keyword, one page at a time: the first page on a new search,
 * the next one when the list is scrolled to its end, until mTotalPage (set by StickerAPI from the
 * answer) is reached. A tapped result opens the share screen.
 */
public class SearchStickerActivity extends AppCompatActivity implements OnStickerClickListener {
    public static int mTotalPage = 1;

    private final List<Sticker> mResults = new ArrayList<>();
    private SearchResultAdapter mAdapter;
    private EditText mQuery;
    private String mKeyword;
    private int mPage;
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_sticker);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new SearchResultAdapter(this);
        mAdapter.setSticker(mResults);
        mAdapter.setOnClickListener(this);
        final RecyclerView list = (RecyclerView) findViewById(R.id.recycleView);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mAdapter.setLayoutManager(layoutManager);
        list.setLayoutManager(layoutManager);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(1) && mPage < mTotalPage) {
                    load(mPage + 1);
                }
            }
        });
        mQuery = (EditText) findViewById(R.id.edit_query);
        mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    void search(String keyword) {
        if (keyword.trim().isEmpty()) {
            return;
        }
        mKeyword = keyword;
        mResults.clear();
        mAdapter.notifyDataSetChanged();
        mPage = 0;
        mTotalPage = 1;
        load(1);
    }

    private void load(final int page) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        final String keyword = mKeyword;
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<Sticker>>() {
            @Override
            protected List<Sticker> doInBackground(Void... params) {
                try {
                    return StickerAPI.searchStickersApp(SearchStickerActivity.this, keyword, String.valueOf(page));
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Sticker> stickers) {
                mLoading = false;
                findViewById(R.id.progress).setVisibility(View.GONE);
                if (!keyword.equals(mKeyword)) {
                    return;
                }
                final TextView error = (TextView) findViewById(R.id.text_err_msg);
                if (stickers == null) {
                    error.setText(R.string.no_internet_connection);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                error.setVisibility(View.GONE);
                mPage = page;
                mResults.addAll(stickers);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onClick(Sticker sticker, Pack pack) {
        ShareActivity.doShare(this, sticker);
    }
}
