package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.quadeno.laban.gif.utils.SearchHistory;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Sticker search: the server's keywords before any search, suggestions while typing, a search
 * that pages through its results, and the history of searches offered next time.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static List<String> words(ListView list) {
        final List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add((String) list.getAdapter().getItem(i));
        }
        return words;
    }

    private static int results(SearchStickerActivity search) {
        // One section header, then the stickers.
        return ((RecyclerView) search.findViewById(R.id.recycleView)).getAdapter().getItemCount() - 1;
    }

    @Test
    public void keywordsSuggestionsPagedResultsAndHistory() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final SearchStickerActivity search = Robolectric.buildActivity(SearchStickerActivity.class).setup().get();
            final ListView list = search.findViewById(R.id.list_words);
            final EditText query = search.findViewById(R.id.edit_query);
            waitFor(() -> list.getAdapter().getCount() == 10);
            assertTrue(words(list).contains("xin chào"));

            // Typing offers the server's suggestions; tapping one searches it.
            query.setText("vu");
            waitFor(() -> words(list).contains("vui"));
            list.performItemClick(null, words(list).indexOf("vui"), 0);
            waitFor(() -> results(search) == 1);
            assertEquals(View.GONE, list.getVisibility());

            // "a" finds eight stickers: the first page of six, then the second one.
            query.setText("a");
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitFor(() -> results(search) == 8);
            assertEquals(2, SearchStickerActivity.mTotalPage);

            // Cleared, the query offers past searches first, then the keywords not among them.
            query.setText("");
            waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 11);
            assertEquals("a", words(list).get(0));
            assertEquals("vui", words(list).get(1));
            assertEquals("a", SearchHistory.getInstance(app).getSearchHistory().get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWordSearchedAgainWhileLoadingShowsItsResultsOnce() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final SearchStickerActivity search = Robolectric.buildActivity(SearchStickerActivity.class).setup().get();
            final EditText query = search.findViewById(R.id.edit_query);
            query.setText("vui");
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Both searches have been answered once the tasks queued before this one have run.
            final CountDownLatch answered = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
            answered.await();
            waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
            assertEquals(1, results(search));
        } finally {
            server.stop();
        }
    }
}
