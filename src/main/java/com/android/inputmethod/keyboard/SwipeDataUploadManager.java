package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.research.talktype.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Collects swipe gesture records, writes them to a local file when the input view finishes, and
 * sends that file to the swipe-data server (R.string.swipe_data_upload_url; empty means no
 * upload) at most once per interval.
 */
public class SwipeDataUploadManager {
    private static final String TAG = SwipeDataUploadManager.class.getSimpleName();
    private static final String FILE_NAME = "swipe_data.txt";
    private static final String PREF_LAST_UPLOAD = "swipe_data_last_upload";
    private static final long UPLOAD_INTERVAL_MS = 24L * 60 * 60 * 1000;

    private static final SwipeDataUploadManager sInstance = new SwipeDataUploadManager();

    private Context mContext;
    private final StringBuilder mPendingRecords = new StringBuilder();

    public static SwipeDataUploadManager getInstance() {
        return sInstance;
    }

    public void initWithContext(Context context) {
        mContext = context;
    }

    /** One swipe: its decoded word and the trace, one line each. */
    public synchronized void addSwipeRecord(String record) {
        // A line break inside the record becomes a space, so every record fills exactly one line
        // of the file.
        mPendingRecords.append(record.replace('\n', ' ')).append('\n');
    }

    public File getDataFile() {
        return new File(mContext.getFilesDir(), FILE_NAME);
    }

    /** Appends the records collected since the last call to the data file. */
    public synchronized void commitToFile() {
        if (mPendingRecords.length() == 0) {
            return;
        }
        // Opened in append mode: records not yet uploaded stay in the file, which grows until an
        // accepted upload deletes it.
        try (OutputStream out = new FileOutputStream(getDataFile(), true)) {
            out.write(mPendingRecords.toString().getBytes(StandardCharsets.UTF_8));
            // Cleared only after the write succeeded; when it throws, the records stay and are
            // written with the next commit.
            mPendingRecords.setLength(0);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write swipe data", e);
        }
    }

    /** Starts an upload of the data file when one is due; a sent file is deleted. */
    public void scheduleSendToServer() {
        final String url = mContext.getString(R.string.swipe_data_upload_url);
        final File file = getDataFile();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final long now = System.currentTimeMillis();
        // Not due without a configured URL, without a file, or within 24 hours (86,400,000 ms) of
        // the last started upload; with no stored time the first call is due.
        if (TextUtils.isEmpty(url) || !file.exists()
                || now - prefs.getLong(PREF_LAST_UPLOAD, 0) < UPLOAD_INTERVAL_MS) {
            return;
        }
        // Stored before the upload runs, so a failed upload also waits a full interval and a
        // second call cannot start another upload meanwhile.
        prefs.edit().putLong(PREF_LAST_UPLOAD, now).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(url, file);
            }
        }, "SwipeDataUpload").start();
    }

    /**
     * Holds the same lock as addSwipeRecord and commitToFile for the whole transfer, so nothing is
     * appended between sending the file and deleting it; those calls wait meanwhile.
     */
    synchronized boolean upload(String url, File file) {
        HttpURLConnection connection = null;
        try (InputStream in = new FileInputStream(file)) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            final int code = connection.getResponseCode();
            // Any 2xx status counts as accepted; the result is whether the delete worked.
            if (code / 100 == 2) {
                return file.delete();
            }
            Log.e(TAG, "Swipe data upload refused: " + code);
        } catch (IOException e) {
            Log.e(TAG, "Swipe data upload failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
