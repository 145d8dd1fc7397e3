package com.baidu.research.talktype.quickshare;

import android.content.Context;

import com.koushikdutta.ion.Ion;

/**
 * Shared HTTP client of QuickShare: the adapters' requests and the card images all go through Ion,
 * so cancelling Ion's default instance cancels every in-flight QuickShare request.
 */
public class HttpClientManager {

  private static final HttpClientManager sInstance = new HttpClientManager();
  private Context mContext;

  public static HttpClientManager getInstance() {
    return sInstance;
  }

  public void initWithContext(Context context) {
    mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public Context getContext() {
    return mContext;
  }

  public static void cancelAll() {
    if (sInstance.mContext != null) {
      Ion.getDefault(sInstance.mContext).cancelAll();
    }
  }
}
