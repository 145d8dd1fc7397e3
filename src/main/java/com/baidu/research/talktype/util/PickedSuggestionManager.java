/*
 * Remembers which word the user picks from a given set of alternatives and, once the same word has
 * been picked enough times in a row, moves it to the front of later suggestion lists. Entries live
 * in a 100-entry LRU cache keyed by the first three alternatives and are saved to and loaded from
 * a private file as a serialized list. initWithContext must run before addPickedSuggestion,
 * reloadPickedSuggestions or writeToFile, since they use the cache and context it sets. Until
 * then, overrideSuggestionOrder returns the list untouched.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class PickedSuggestionManager {
    private final static String TAG = PickedSuggestionManager.class.getSimpleName();

    /**
     * Number of consecutive picks of the same word needed before it is moved to the front.
     */
    private static final int FREQUENCY_THRESHOLD = 3;
    /**
     * LruCache counts entries by default, so this caps the map at 100 keys and drops the least
     * recently used beyond that.
     */
    private static final int CACHE_SIZE = 100;
    private String mFileName = "picked_suggestion.cache";

    private LruCache<String, PickedSuggestion> mCache;
    private Context mContext;
    private static PickedSuggestionManager sInstance = new PickedSuggestionManager();

    public static PickedSuggestionManager getInstance() {
        return sInstance;
    }

    public void initWithContext(Context context) {
        mContext = context;
        mCache = new LruCache<String, PickedSuggestion>(CACHE_SIZE);
        reloadPickedSuggestions();
    }

    /**
     * add the picked suggestion to the cache given the suggestedWordInfo
     */
    public void addPickedSuggestion(SuggestedWordInfo suggestedWordInfo) {
        // At least four alternatives are required to record a pick, though a key needs only three.
        if (suggestedWordInfo != null && suggestedWordInfo.getOtherSuggestions() != null &&
                suggestedWordInfo.getOtherSuggestions().size() >= 4) {

            // The key joins the first three alternatives with underscores, so lists that differ
            // only after the third share one entry.
            String cacheKey = getCacheKey(suggestedWordInfo.getOtherSuggestions());

            if (cacheKey != null) {
                PickedSuggestion pickedSuggestion = mCache.get(cacheKey);
                if (pickedSuggestion == null) {
                    pickedSuggestion = new PickedSuggestion();
                    pickedSuggestion.frequency = 1;
                } else {
                    // consistent addition
                    if (pickedSuggestion.pickedSuggestion.equals(suggestedWordInfo.getWord())) {
                        pickedSuggestion.frequency++;
                    } else {
                        pickedSuggestion.frequency = 1;
                    }
                }
                pickedSuggestion.pickedSuggestion = suggestedWordInfo.getWord();
                pickedSuggestion.suggestionList = suggestedWordInfo.getOtherSuggestions();
                mCache.put(cacheKey, pickedSuggestion);
            }
        }
    }

    /**
     * Returns null for a null list or one with fewer than three items, which callers treat as
     * nothing to store or look up.
     */
    protected String getCacheKey(ArrayList<String> suggestionsList) {
        String cacheKey = null;

        if (suggestionsList != null && suggestionsList.size() >= 3) {
            cacheKey = suggestionsList.get(0) + "_" + suggestionsList.get(1) + "_" + suggestionsList.get(2);
        }

        return cacheKey;
    }

    /**
     * If the cached picked suggestion for the first suggestion's alternatives has been picked at least
     * the threshold number of times and is in the list, we will move that suggestion to number 1(0) position
     */
    public ArrayList<SuggestedWordInfo> overrideSuggestionOrder(ArrayList<SuggestedWordInfo> suggestedWordInfos, ArrayList<String> suggestionList) {
        // suggestionList is only checked for being non-empty; the key comes from the first
        // suggestion's alternatives.
        if (mCache != null && suggestedWordInfos.size() > 0 && suggestionList.size() > 0) {
            SuggestedWordInfo suggestedWordInfo = suggestedWordInfos.get(0);
            String cacheKey = getCacheKey(suggestedWordInfo.getOtherSuggestions());
            if (cacheKey != null) {
                PickedSuggestion pickedSuggestion = mCache.get(cacheKey);

                if (pickedSuggestion != null && pickedSuggestion.frequency >= FREQUENCY_THRESHOLD) {
                    int indexToSwap = -1;

                    for (int i = 0; i < suggestedWordInfos.size(); i++) {
                        SuggestedWordInfo s = suggestedWordInfos.get(i);
                        if (s.getWord().equals(pickedSuggestion.pickedSuggestion)) {
                            Log.d(TAG, "OVERRIDE: " + s.getWord());
                            indexToSwap = i;
                            break;
                        }
                    }

                    // Example: with four suggestions and the picked word at index 2, it moves to
                    // index 0 and the others keep their relative order.
                    if (indexToSwap != -1) {
                        SuggestedWordInfo toSwap = suggestedWordInfos.remove(indexToSwap);
                        suggestedWordInfos.add(0, toSwap);

                        // update score to make sure the words appear in the expected order
                        for (int i = 0; i < suggestedWordInfos.size(); i++) {
                            SuggestedWordInfo s = suggestedWordInfos.get(i);
                            s.mScore = suggestedWordInfos.size() - i;
                        }
                    }
                    return suggestedWordInfos;
                }
            }
        }

        return suggestedWordInfos;
    }

    /**
     * Read the cached list out of the cache file and populate the cache with it
     */
    protected void reloadPickedSuggestions() {
        // Emptied first so the file's contents replace, rather than merge with, what is in memory.
        mCache.evictAll();

        try (ObjectInputStream inputStream = new ObjectInputStream(mContext.openFileInput(mFileName))) {
            if (inputStream != null) {
                Object obj = inputStream.readObject();

                if (obj != null && obj instanceof ArrayList<?>) {
                    @SuppressWarnings("unchecked")
                    ArrayList<PickedSuggestion> cacheList = (ArrayList<PickedSuggestion>) obj;

                    // Entries whose stored list is too short to form a key are skipped.
                    for (PickedSuggestion pickedSuggestion : cacheList) {
                        String cacheKey = getCacheKey(pickedSuggestion.suggestionList);
                        if (cacheKey != null) {
                            mCache.put(cacheKey, pickedSuggestion);
                        }
                    }
                } else {
                    Log.e(TAG, "Unable to load cache map: " + mCache);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Cannot read PickedSuggestion cache: " + e.toString());
        }
    }

    public void writeToFile() {
        ObjectOutputStream outputStream = null;
        try {
            try {
                outputStream = new ObjectOutputStream(mContext.openFileOutput(mFileName, Context.MODE_PRIVATE));
                // snapshot copies the entries from least to most recently used, so reloading them
                // in list order restores that recency.
                Collection<PickedSuggestion> collection = mCache.snapshot().values();
                outputStream.writeObject(new ArrayList<PickedSuggestion>(collection));
            } catch (Exception e) {
                Log.e(TAG, "Error writing cache file: " + e);
            }
        } finally {
            // Closed in its own try so that a close failure is only logged.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close file output stream: " + e.getLocalizedMessage());
                }
            }
        }
    }
}
