/*
 * Keeps a most-recent-first list of lowercase, trimmed search terms, capped at 50 and without
 * duplicates, mirrored as a JSON array under the "history" key of a private SharedPreferences
 * file. getSearchHistory loads it lazily into historyList; addSearchHistory and
 * removeSearchHistory edit that list in place and rewrite the whole array with commit after each
 * change. getSearchHistory(String) filters it by accent-insensitive substring match.
 */
package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

public class SearchHistory {
    private static final String SEARCH_HISTORY_FILE = "search_history_file";
    private static SearchHistory sInstance;
    /**
     * Shared in-memory copy; empty also means not yet loaded, so getSearchHistory rereads
     * preferences whenever it is empty.
     */
    private ArrayList<String> historyList = new ArrayList<>();
    private SharedPreferences mSharedPreferences;
    private static final int MAX_HISTORY_KEYWORDS = 50;

    public SearchHistory(Context context) {
        mSharedPreferences = context.getSharedPreferences(SEARCH_HISTORY_FILE, Context.MODE_PRIVATE);
    }

    public static SearchHistory getInstance(Context applicationContext) {
        if (sInstance == null) {
            // Holding the application context rather than the caller's keeps the singleton from
            // pinning an activity.
            sInstance = new SearchHistory(applicationContext.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void addSearchHistory(String history) {
        history = history.toLowerCase();
        history = history.trim();
        // A full list drops its oldest term, the last element, first; a repeated term is then
        // removed so it moves to the front, e.g. adding "cat" to [dog, cat] yields [cat, dog].
        if (getSearchHistory().size() == MAX_HISTORY_KEYWORDS) {
            removeSearchHistory(getSearchHistory().get(getSearchHistory().size() - 1));
        }

        if (getSearchHistory().indexOf(history) != -1) {
            removeSearchHistory(history);
        }

        getSearchHistory().add(0, history);
        try {
            // Serializing historyList works because getSearchHistory returns that same list
            // object, so the add above is already in it.
            JSONArray jsonArrayData = new JSONArray(historyList);
            mSharedPreferences.edit().putString("history", jsonArrayData.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeSearchHistory(String history) {
        getSearchHistory().remove(history);
        try {
            JSONArray jsonArrayData = new JSONArray(historyList);
            mSharedPreferences.edit().putString("history", jsonArrayData.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live internal list, not a copy, which the add and remove methods rely on.
     */
    public ArrayList<String> getSearchHistory() {
        if (historyList.size() == 0) {
            String currentData = mSharedPreferences.getString("history", null);
            try {
                if (!TextUtils.isEmpty(currentData)) {
                    JSONArray jsonArrayData = new JSONArray(currentData);
                    if (jsonArrayData.length() > 0) {
                        ArrayList<String> listHistory = new ArrayList<>();
                        HashSet<String> set = new HashSet<>();
                        String history;
                        int count = 0;
                        // Walks the stored array from its end, prepending each unseen term, so
                        // order is kept and the later copy of a duplicate wins: ["a","b","a"]
                        // loads as ["b","a"]. Stops after 50 distinct terms.
                        for (int i = jsonArrayData.length() - 1; i >= 0; i--) {
                            history = jsonArrayData.getString(i);
                            if (!set.contains(history)) {
                                listHistory.add(0, history);
                                set.add(history);
                                count++;
                                if (count >= MAX_HISTORY_KEYWORDS)
                                    break;
                            }
                        }
                        historyList = listHistory;
                        return historyList;
                    }
                }
                historyList = new ArrayList<>();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return historyList;
    }

    /**
     * Matching compares lowercase unaccented forms but returns the original strings; prepending
     * each match puts them in reverse of stored order, oldest first. Empty text returns the full
     * live list.
     */
    public ArrayList<String> getSearchHistory(String text) {
        ArrayList<String> list;
        if (TextUtils.isEmpty(text)) list = getSearchHistory();
        else {
            ArrayList<String> originList = getSearchHistory();
            list = new ArrayList<>();
            text = getStringWithoutAccent(text.toLowerCase());
            String str;
            for (String s : originList) {
                str = getStringWithoutAccent(s.toLowerCase());
                if (str.contains(text) || str.equalsIgnoreCase(text)) {
                    list.add(0, s);
                }
            }
        }
        return list;
    }

    /**
     * Maps lowercase accented vowels and đ to plain letters one character for one; uppercase forms
     * pass through unchanged, so callers lowercase first.
     */
    public String getStringWithoutAccent(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = str.replaceAll("[áàảãạăằẳẵắặâầẩẫấậ]", "a");
            str = str.replaceAll("[đ]", "d");
            str = str.replaceAll("[èẻẽéẹêềểễếệ]", "e");
            str = str.replaceAll("[ìỉĩíị]", "i");
            str = str.replaceAll("[òỏõóọôồổỗốộơờởỡớợ]", "o");
            str = str.replaceAll("[ỳỷỹýỵ]", "y");
            str = str.replaceAll("[ùủũúụưừửữứự]", "u");
        }
        return str;
    }
}
