/*
 * Sends writes and reads of local word suggestions to one shared LocalSuggestionDbHelper. Calls
 * made on the main thread are queued as AsyncTasks, and calls from any other thread run at once on
 * the caller's thread. initializeDatabase must run first, since it creates the static helper that
 * every other method uses.
 */
package com.baidu.research.talktype.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionDatabase
{
    private static LocalSuggestionDbHelper mHelper;

    /**
     * An instance method that sets a static field, so calling it again replaces the helper for
     * every caller.
     */
    public void initializeDatabase(final Context context)
    {
        mHelper = new LocalSuggestionDbHelper(context);
    }

    public static void addEditedWord(final EditedWord word) {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            new AddEditWordTask().execute(word);
        }
        else
        {
            mHelper.addLocalSuggestionWord(word);
        }
    }

    public static void getSuggestion (final String word,
                                      final GetSuggestionCallback callback)
    {
        final List<String> words = new ArrayList<>();
        words.add(word);

        getSuggestion(words, callback);
    }

    public static void getSuggestion (final List<String> words,
                                      final GetSuggestionCallback callback)
    {
        // In the task case the callback is called inside doInBackground, so it runs on a
        // background thread rather than the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            new GetWordSuggestionsTask(callback).execute(words);
        }
        else
        {
            // The callback may receive null when no word map passes the default threshold.
            callback.onResult(mHelper.getWordsSuggestion(words));
        }
    }

    private static class AddEditWordTask extends AsyncTask<EditedWord, Void, Void>
    {
        @Override
        protected Void doInBackground(EditedWord... params)
        {
            EditedWord word = params[0];
            mHelper.addLocalSuggestionWord(word);
            return null;
        }
    }

    private static class GetWordSuggestionsTask extends AsyncTask<List<String>, Void, Void>
    {
        private final GetSuggestionCallback mCallback;
        public GetWordSuggestionsTask(final GetSuggestionCallback callback)
        {
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(List<String>... params)
        {
            final List<String> words = params[0];
            mCallback.onResult(mHelper.getWordsSuggestion(words));
            return null;
        }
    }
    
    public interface GetSuggestionCallback
    {
        void onResult(@Nullable List<WordSuggestion> suggestions);
    }
}
