package com.baidu.research.talktype.quickshare;

import android.content.Context;

import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared HTTP client of QuickShare. The API adapters' GET requests run on its worker threads; the
 * card images load through Ion. cancelAll stops both, and a cancelled request never calls back.
 */
public class HttpClientManager {

  public interface ResponseCallback {
    /** Runs on a worker thread: the body of a 2xx response, or the failure. */
    void onResponse(String body, IOException error);
  }

  private static final HttpClientManager sInstance = new HttpClientManager();
  private static final int TIMEOUT_MS = 10000;

  private final ExecutorService mExecutor = Executors.newCachedThreadPool();
  private final List<HttpURLConnection> mConnections = new ArrayList<>();
  /**
   * Bumped by cancelAll; a request remembers the value from when get was called and drops its work
   * and callback once it differs.
   */
  private int mGeneration;
  private Context mContext;

  public static HttpClientManager getInstance() {
    return sInstance;
  }

  public void initWithContext(Context context) {
    mContext = context;
  }

  public Context getContext() {
    return mContext;
  }

  public void get(final String url, final ResponseCallback callback) {
    final int generation;
    synchronized (this) {
      generation = mGeneration;
    }
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        String body = null;
        IOException error = null;
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(TIMEOUT_MS);
          connection.setReadTimeout(TIMEOUT_MS);
          // Check and registration share one lock with cancelAll, so a request either sees the new
          // generation or has its connection in the list cancelAll disconnects.
          synchronized (HttpClientManager.this) {
            if (generation != mGeneration) {
              // Returning here still runs the finally block, which disconnects the unused
              // connection.
              return;
            }
            mConnections.add(connection);
          }
          // A disconnect from cancelAll makes this throw; the generation check below then drops
          // the error.
          int code = connection.getResponseCode();
          if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " from " + url);
          }
          body = read(connection.getInputStream());
        } catch (IOException e) {
          error = e;
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
        synchronized (HttpClientManager.this) {
          mConnections.remove(connection);
          if (generation != mGeneration) {
            return;
          }
        }
        // Called outside the lock; exactly one of body and error is non-null.
        callback.onResponse(body, error);
      }
    });
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  public static void cancelAll() {
    synchronized (sInstance) {
      sInstance.mGeneration++;
      for (HttpURLConnection connection : sInstance.mConnections) {
        connection.disconnect();
      }
      sInstance.mConnections.clear();
    }
    // Ion needs the context, so before initWithContext only the HTTP requests are cancelled.
    if (sInstance.mContext != null) {
      Ion.getDefault(sInstance.mContext).cancelAll();
    }
  }
}
