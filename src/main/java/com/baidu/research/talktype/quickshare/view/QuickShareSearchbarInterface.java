/*
 * Search-field edit operations; QuickShareListingView implements each one by editing the text and
 * posting a debounced search.
 */
package com.baidu.research.talktype.quickshare.view;

public interface QuickShareSearchbarInterface {
    public void appendSearchText(CharSequence text);
    public void setSearchText(CharSequence text);
    public void deleteSearchLastChar();
}
