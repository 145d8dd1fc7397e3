/*
 * Contract between the QuickShare panel and its host: showing and hiding, setting the module and
 * callback, reacting to keyboard changes and re-running the search. Through QuickShareViewCallback
 * the panel reports back: onViewHidden after hiding, and didClickListing with the text built for a
 * tapped listing.
 */
package com.baidu.research.talktype.quickshare.view;

import com.baidu.research.talktype.quickshare.model.QuickShareModule;

public interface QuickShareViewInterface {
    public void showView(int fromIconPosition);
    public void hideView(boolean animated);
    public void setQuickShareModule(QuickShareModule quickShareModule);
    public void setCallback(QuickShareViewCallback callback);
    public QuickShareViewCallback getCallback();
    public void onKeyboardChanged(boolean newKeyboardIsVoice);
    public void redoSearch();

    public static interface QuickShareViewCallback {
        public void onViewHidden();
        public void didClickListing(StringBuilder sb);
    }
}
