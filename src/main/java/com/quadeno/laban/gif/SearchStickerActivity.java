/*
 * Results and word suggestions share one screen, and only one of them is visible at a time:
 * showWords shows the word list and search shows the result grid. Each background answer first
 * checks that it still fits the current state before it changes anything. For word answers, that
 * means the typed text and the visible list. For sticker pages, that means the search counter. A
 * search resets the paging state and then calls load(1). Later pages are requested only from the
 * scroll listener, and the mLoading flag lets at most one page request run at a time.
 */
package com.quadeno.laban.gif;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.utils.SearchHistory;
import com.quadeno.laban.gif.view.OnStickerClickListener;
import com.quadeno.laban.gif.view.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's stickers by keyword, one page at a time: the first page on a new search,
 * the next one when the list is scrolled to its end, until mTotalPage (set by StickerAPI from the
 * answer) is reached. Before a search, and while typing, it lists words to search for: past
 * searches (SearchHistory) and the server's keywords, or the server's suggestions for the typed
 * text. A tapped result opens the share screen.
 */
public class SearchStickerActivity extends AppCompatActivity implements OnStickerClickListener {
    /**
     * This is static, so it is shared by every instance of this screen; search resets it to 1, so
     * no second page is requested until something raises it.
     */
    public static int mTotalPage = 1;

    private final List<Sticker> mResults = new ArrayList<>();
    private final List<String> mKeywords = new ArrayList<>();
    private SearchResultAdapter mAdapter;
    private ArrayAdapter<String> mWords;
    private ListView mWordList;
    private RecyclerView mResultList;
    private EditText mQuery;
    /**
     * This stays null until the first search; the scroll listener and the text watcher both
     * compare against it.
     */
    private String mKeyword;
    /**
     * This is the last page that loaded successfully; it is 0 right after a search starts, so the
     * first request is page 1.
     */
    private int mPage;
    private boolean mLoading;
    /**
     * This counter goes up on each search; a page answer carries the value from when it started
     * and is dropped if the counter has moved on.
     */
    private int mSearch;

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
        mResultList = (RecyclerView) findViewById(R.id.recycleView);
        // The grid has three columns; the adapter gets the same layout manager that the list uses.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mAdapter.setLayoutManager(layoutManager);
        mResultList.setLayoutManager(layoutManager);
        mResultList.setAdapter(mAdapter);
        mResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a search already made has further pages.
                if (mKeyword != null && !recyclerView.canScrollVertically(1) && mPage < mTotalPage) {
                    load(mPage + 1);
                }
            }
        });

        mWords = new ArrayAdapter<>(this, R.layout.item_sticker_search_keyword);
        mWordList = (ListView) findViewById(R.id.list_words);
        mWordList.setAdapter(mWords);
        mWordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String word = mWords.getItem(position);
                // setText fires afterTextChanged before search sets mKeyword, so the word list is
                // refreshed first; search then hides it, and the suggestion answer that follows is
                // dropped by its visibility check.
                mQuery.setText(word);
                mQuery.setSelection(word.length());
                search(word);
            }
        });

        mQuery = (EditText) findViewById(R.id.edit_query);
        mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so they keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text left in place by a search equals mKeyword, so it does not reopen the
                // word list; typing "cats" after searching "cat" does.
                if (!s.toString().equals(mKeyword)) {
                    showWords(s.toString().trim());
                }
            }
        });
        loadKeywords();
    }

    /**
     * The words offered for the text typed so far: with no text, past searches then the server's
     * keywords; otherwise the matching past searches, then the server's suggestions.
     */
    private void showWords(final String typed) {
        mWordList.setVisibility(View.VISIBLE);
        mResultList.setVisibility(View.GONE);
        // The history entries are copied into a new list, so the suggestions appended later do not
        // change the history's own list.
        final List<String> words = new ArrayList<>(SearchHistory.getInstance(this).getSearchHistory(typed));
        // An empty query needs no server call; before loadKeywords has answered, mKeywords is
        // still empty and only the history is shown.
        if (typed.isEmpty()) {
            addAllNew(words, mKeywords);
            setWords(words);
            return;
        }
        // History matches show at once, and the server's suggestions are appended when they
        // arrive.
        setWords(words);
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                try {
                    return StickerAPI.getSuggestList(SearchStickerActivity.this, typed);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<String> suggestions) {
                // The answer is dropped if the text has changed since the request or if a search
                // has since hidden the word list.
                if (suggestions != null && typed.equals(mQuery.getText().toString().trim())
                        && mWordList.getVisibility() == View.VISIBLE) {
                    addAllNew(words, suggestions);
                    setWords(words);
                }
            }
        }.execute();
    }

    /**
     * Empty words and words already present are skipped, so each word appears once and history
     * entries keep their place ahead of later additions.
     */
    private static void addAllNew(List<String> words, List<String> more) {
        for (String word : more) {
            if (!word.isEmpty() && !words.contains(word)) {
                words.add(word);
            }
        }
    }

    private void setWords(List<String> words) {
        mWords.clear();
        mWords.addAll(words);
    }

    private void loadKeywords() {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                try {
                    return StickerAPI.getKeywordList(SearchStickerActivity.this);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<String> keywords) {
                // A failed request keeps whatever keywords were loaded before.
                if (keywords != null) {
                    mKeywords.clear();
                    mKeywords.addAll(keywords);
                }
                // The words are shown only if the user has not searched or typed while the
                // keywords were loading.
                if (mKeyword == null && mQuery.getText().toString().trim().isEmpty()) {
                    showWords("");
                }
            }
        }.execute();
    }

    void search(String keyword) {
        // A blank keyword leaves the current results and the paging state untouched.
        if (keyword.trim().isEmpty()) {
            return;
        }
        // The keyword is saved to history before any page is fetched, so a search that fails is
        // still remembered.
        SearchHistory.getInstance(this).addSearchHistory(keyword);
        mKeyword = keyword;
        mWordList.setVisibility(View.GONE);
        mResultList.setVisibility(View.VISIBLE);
        mResults.clear();
        mAdapter.notifyDataSetChanged();
        mPage = 0;
        mTotalPage = 1;
        // A page still pending from the previous search would otherwise block load(1); its answer
        // is later discarded by the counter check.
        mLoading = false;
        mSearch++;
        load(1);
    }

    private void load(final int page) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        // The keyword and the counter are captured now, because both fields may change before the
        // answer arrives.
        final String keyword = mKeyword;
        final int search = mSearch;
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
                // A stale answer returns without touching mLoading or the spinner, because they
                // now belong to the newer search.
                if (search != mSearch) {
                    return;
                }
                mLoading = false;
                findViewById(R.id.progress).setVisibility(View.GONE);
                final TextView error = (TextView) findViewById(R.id.text_err_msg);
                // A null list means the request threw an exception; mPage stays the same, so
                // scrolling to the end again retries the same page.
                if (stickers == null) {
                    error.setText(R.string.no_internet_connection);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                error.setVisibility(View.GONE);
                // mPage moves forward only on success, after the page's stickers have been added.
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
