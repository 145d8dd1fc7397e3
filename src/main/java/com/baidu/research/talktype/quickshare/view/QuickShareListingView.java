/*
 * Shows the QuickShare panel: a horizontal list of listings fetched for a category or for a typed
 * search term, with category tabs, a search bar, and progress and error states. After inflation
 * binds the views, setQuickShareModule must be called to supply the API adapter, categories and
 * icons, and showView then runs the first search. appendSearchText, setSearchText and
 * deleteSearchLastChar edit the text and post a delayed search. postSearchRequest keeps at most
 * one pending performSearch, which queries the module's API adapter; handleListingResults then
 * rebuilds the list adapter on the main thread. mIsHiding, set by hideView and cleared by
 * showView, stops searches from being posted or run while the panel closes.
 */
package com.baidu.research.talktype.quickshare.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.VoiceKeyboardManager;
import com.baidu.research.talktype.quickshare.HttpClientManager;
import com.baidu.research.talktype.quickshare.api.ListingApiAdapter;
import com.baidu.research.talktype.quickshare.api.ListingApiError;
import com.baidu.research.talktype.quickshare.model.Category;
import com.baidu.research.talktype.quickshare.model.Listing;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.util.AnalyticsManager;

import java.util.List;

/**
 * Root view of QuickShare that pops up from the action icon.
 */
public class QuickShareListingView extends LinearLayout implements QuickShareViewInterface, QuickShareSearchbarInterface {

    private static final String TAG = QuickShareListingView.class.getSimpleName();

    /**
     * Debounce window in milliseconds for postSearchRequest(true): a search runs only after this
     * long passes with no newer request.
     */
    private static final long SEARCH_WAIT_TIME = 500;

    @Bind(R.id.listing_main_layout)
    ViewGroup mListMainLayout;

    @Bind(R.id.listing_rv)
    RecyclerView mListView;

    @Bind(R.id.category_layout)
    ViewGroup mCategoryLayout;

    @Bind(R.id.attribution_logo)
    ImageView mAttributionLogo;

    @Bind(R.id.search_bar)
    View mSearchBar;

    @Bind(R.id.search_bar_bg)
    View mSearchBarBg;

    @Bind(R.id.search_text)
    EditText mSearchText;

    @Bind(R.id.search_icon)
    ImageView mSearchIcon;

    @Bind(R.id.clear)
    ImageView mClearBtn;

    @Bind(R.id.quickshare_progress_bar)
    View mProgressBar;

    @Bind(R.id.listing_collapse_keyboard_placeholder)
    View mKeyboardCollapsePlaceHolder;

    @Bind(R.id.listing_error_view)
    QuickShareErrorView mErrorView;

    /**
     * The highlighted category title. toggleCategoryTitle dims it while a search term is entered
     * and restores it when the term is cleared.
     */
    private View mSelectedCategoryView;

    /**
     * Offset from the tapped icon's position to the search icon's resting place. showView stores
     * it so hideView can slide the icon back to where it came from.
     */
    private int mSearchIconTranslationX;

    private ListingListAdapter mListAdapter;

    private LinearLayoutManager mLayoutManager;

    /**
     * Category searched whenever the search text is empty; setQuickShareModule sets it to the
     * module's first category.
     */
    private Category mCurrentCategory;

    private QuickShareModule mQuickShareModule;

    private QuickShareViewCallback mCallback;

    /**
     * True from hideView until the next showView; postSearchRequest and performSearch return early
     * while it is set.
     */
    private boolean mIsHiding;

    private Handler mMainHandler;

    /**
     * Created on the constructing thread's looper and used only to schedule
     * mPerformSearchRunnable, so removeCallbacks on it cancels a pending search.
     */
    private Handler mSearchRequestHandler = new Handler();
    private Runnable mPerformSearchRunnable =  new Runnable() {
        @Override
        public void run() {
            performSearch();
        }
    };

    public QuickShareListingView(Context context) {
        super(context);
    }

    public QuickShareListingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickShareListingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding must come first, because every later line uses the bound fields.
        ButterKnife.bind(this);

        mMainHandler = new Handler(getContext().getMainLooper());

        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mListView.setLayoutManager(mLayoutManager);
        mListView.setItemAnimator(new DefaultItemAnimator());

        // The hint uses the text colour at alpha 128 of 255, about half opacity, so it reads
        // fainter than typed text.
        int hintTextColor = ColorUtils.setAlphaComponent(mSearchText.getCurrentTextColor(), 128);
        mSearchText.setHintTextColor(hintTextColor);

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Only an empty field posts a search here, immediately, and that search falls back to
            // the current category. Non-empty text is searched through the debounced posts from
            // the search-bar methods. Clearing the text is also how category taps and the clear
            // button start a new category search.
            @Override
            public void afterTextChanged(Editable editable) {
                if (mSearchText.getText().toString().trim().length() > 0) {
                    mClearBtn.setVisibility(VISIBLE);
                    toggleCategoryTitle(mSelectedCategoryView, false);
                } else {
                    mClearBtn.setVisibility(GONE);
                    toggleCategoryTitle(mSelectedCategoryView, true);

                    postSearchRequest(false);
                }
            }
        });
    }

    /**
     * Builds a list adapter whose tap handler asks the module's API adapter to turn a listing into
     * text, then passes that text to the callback and logs an analytics event. The panel hides at
     * once, without waiting for the text. With a null callback, a tap only hides the panel.
     */
    protected ListingListAdapter createListingListAdapter(final QuickShareModule quickShareModule, final QuickShareViewCallback callback) {
        ListingListAdapter listAdapter = new ListingListAdapter();
        listAdapter.setStyle(quickShareModule.getStyle());
        listAdapter.setCallback(new ListingListAdapter.ListingListAdapterCallback() {
            @Override
            public void didClickListing(Listing listing) {
                if (callback != null) {
                    quickShareModule.getApiAdapter().spannableStringFromListing(getContext(), listing,
                            new ListingApiAdapter.ListingApiAdapterCallback() {
                                @Override
                                public void didReceiveResult(Object object, ListingApiError error) {
                                    if (error != null) {
                                        Log.e(TAG, error.getLocalizedMessage());
                                    } else {
                                        // A successful result arrives as a StringBuilder; an error
                                        // is only logged, and the callback is not called.
                                        callback.didClickListing((StringBuilder)object);

                                        AnalyticsManager.getInstance().onQuickShareListingTap(quickShareModule.getId());
                                    }
                                }
                            });
                }

                hideView(false);
            }
        });

        return listAdapter;
    }

    /**
     * Shared by term and category searches; the result object is cast to a listing list before
     * handleListingResults.
     */
    private ListingApiAdapter.ListingApiAdapterCallback mDefaultListingCallback = new ListingApiAdapter.ListingApiAdapterCallback() {
        @Override
        public void didReceiveResult(Object object, ListingApiError error) {
            handleListingResults((List<Listing>)object, error);
        }
    };

    /**
     * If results are already shown, they stay visible under the progress bar. If the list is empty
     * and the module asks for a loading placeholder, a placeholder adapter is installed instead.
     * The error view is hidden and earlier requests are cancelled before the new query goes out.
     */
    private void performSearch() {
        if (mIsHiding || mQuickShareModule == null || mQuickShareModule.getApiAdapter() == null) {
            return;
        }

        if (mListAdapter.getListings() != null && mListAdapter.getListings().size()>0) {
            // show progress bar while refreshing with existing data
            mProgressBar.setVisibility(VISIBLE);

        } else {
            if (mQuickShareModule.isNeedLoadingPlaceholder()) {
                ListingListAdapter adapter = ListingListAdapter.createPlaceholderListAdapter();
                adapter.setStyle(QuickShareModule.ListingStyle.Placeholder);
                mListView.setAdapter(adapter);
            }
        }

        // hide existing error
        mErrorView.hideErrorView();

        // cancel in-flight request
        HttpClientManager.cancelAll();

        // perform search either by terms or category
        String terms = mSearchText.getText().toString();
        // The untrimmed text chooses the branch, and the term sent is trimmed and lowercased, so "
        // Pizza " is sent as "pizza". With empty text, the current category is searched, and it
        // may be null.
        if (terms != null && terms.length()>0) {
            Log.d(TAG, "performSearch terms = " + terms);

            mQuickShareModule.getApiAdapter().searchListingWithTerm(terms.trim().toLowerCase(), mDefaultListingCallback);

        } else {
            Log.d(TAG, "performSearch category = " + (mCurrentCategory==null?"null":mCurrentCategory.getId()));

            mQuickShareModule.getApiAdapter().searchListingWithCategory(mCurrentCategory, mDefaultListingCallback);

        }
    }

    /**
     * Both paths go through the handler, so even an immediate search runs in a later message,
     * after the current text change has finished. Removing the pending runnable first collapses
     * bursts: three edits 200 ms apart give one search 500 ms after the last edit.
     */
    public void postSearchRequest(boolean delay) {
        if (mIsHiding) {
            return;
        }

        Log.d(TAG, "postSearchRequest");

        // to wait a few hundreds mSec before performing the actual search
        mSearchRequestHandler.removeCallbacks(mPerformSearchRunnable);
        if (delay) {
            // wait for further input before searching
            mSearchRequestHandler.postDelayed(mPerformSearchRunnable, SEARCH_WAIT_TIME);
        } else {
            // just do the search
            mSearchRequestHandler.post(mPerformSearchRunnable);
        }
    }

    public void redoSearch() {
        postSearchRequest(false);
    }

    /**
     * All view work is posted to the main-looper handler, so it runs on the main thread whichever
     * thread delivers the result. A new adapter replaces the old one each time, even on error, so
     * a null or failed result leaves an empty list.
     */
    protected void handleListingResults(final List<Listing> listings, final ListingApiError error) {
        Log.d(TAG, "handleListingResults = " + (listings==null?0:listings.size()));

        if (error != null) {
            Log.e(TAG, "error throw = " + error);
        }

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                mProgressBar.setVisibility(GONE);

                mListAdapter = createListingListAdapter(mQuickShareModule, mCallback);
                mListAdapter.setListings(listings);
                mListView.setAdapter(mListAdapter);

                // An error goes to QuickShareErrorView with an action that closes the panel. A
                // successful result that is null or empty shows the no-results message with no
                // action.
                if (error!=null) {
                    QuickShareErrorView.handleError(mListMainLayout, error,
                            new QuickShareErrorView.QuickShareErrorViewCallback() {
                                @Override
                                public void didHideErrorView() {

                                }

                                @Override
                                public void didClickAction() {
                                    hideView(false);
                                }
                            });
                } else {
                    if (listings == null || listings.size() == 0) {
                        QuickShareErrorView.showErrorView(mListMainLayout, getResources().getString(R.string.error_listing_no_results), null, null);
                    }
                }
            }
        });
    }

    public ListingListAdapter getListAdapter() {
        return mListAdapter;
    }

    public void setListAdapter(ListingListAdapter adapter) {
        mListAdapter = adapter;
    }

    /**
     * Rebuilds the tab row from the module's categories and highlights the first. Tapping the
     * selected tab with no search term scrolls the list back to its start. Any other tap switches
     * the category and clears the search text, and the text watcher then posts the search.
     */
    private void setupCategoryTitles() {
        mCategoryLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i=0; i<mQuickShareModule.getCategories().size(); i++) {

            final Category category = mQuickShareModule.getCategories().get(i);

            View view = inflater.inflate(R.layout.category_title_layout, null);

            TextView tv = (TextView)view.findViewById(R.id.category_textview);
            tv.setText(category.getName());

            view.findViewById(R.id.cateory_select_indicator).invalidate();
            mCategoryLayout.addView(view);

            if (i == 0) {
                mSelectedCategoryView = view;
                toggleCategoryTitle(view, true);
            }

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCurrentCategory == category && mSearchText.getText().toString().trim().length() == 0) {
                        // trigger scroll to the beginning
                        mLayoutManager.scrollToPositionWithOffset(0, 0);

                    } else {
                        mCurrentCategory = category;
                        mSearchText.setText("");
                        toggleCategoryTitle(mSelectedCategoryView, false);
                        toggleCategoryTitle(view, true);
                        mSelectedCategoryView = view;
                    }
                }
            });
        }
    }

    /**
     * A null view is ignored, as happens before any category is set up. A selected title shows the
     * indicator at full opacity; an unselected one hides it and draws the text at half opacity.
     */
    private void toggleCategoryTitle(View view, boolean on) {
        if (view != null) {
            View indicatorView = view.findViewById(R.id.cateory_select_indicator);
            indicatorView.setVisibility(on?VISIBLE:GONE);

            TextView tv = ((TextView)view.findViewById(R.id.category_textview));
            tv.setAlpha(on ? 1f : 0.5f);
        }
    }

    /**
     * Blank text is left as it is. Otherwise, clearing it lets the text watcher post an immediate
     * category search.
     */
    @OnClick(R.id.clear)
    public void clearBtnClicked() {
        if (mSearchText.getText().toString().trim().length() > 0) {
            mSearchText.setText("");
        }
    }

    @OnClick(R.id.back_button)
    public void backBtnClicked() {
        hideView(true);
    }

    /**
     * Closes the panel with animation, in the same way as the back button.
     */
    @OnClick(R.id.search_icon_holder)
    public void searchIconHolderClicked() {
        hideView(true);
    }

    /**
     * Cancels requests only; a search already queued on the handler can still run unless mIsHiding
     * is set.
     */
    public void stopSearching() {
        HttpClientManager.cancelAll();
    }

    public QuickShareViewCallback getCallback() {
        return mCallback;
    }

    public void setCallback(QuickShareViewCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Uses bound views, so it must be called after inflation. It selects the first category when
     * the module has any and installs a fresh adapter and category tabs. It also takes the icon,
     * attribution logo and hint from the module. It starts no search; showView does that.
     */
    @Override
    public void setQuickShareModule(QuickShareModule quickShareModule) {
        mQuickShareModule = quickShareModule;

        if (mQuickShareModule !=null && mQuickShareModule.getCategories().size()>0) {
            mCurrentCategory = mQuickShareModule.getCategories().get(0);
        }

        mListAdapter = createListingListAdapter(mQuickShareModule, mCallback);
        mListView.setAdapter(mListAdapter);

        setupCategoryTitles();

        // set icon
        mSearchIcon.setImageResource(mQuickShareModule.getIcon());
        // set attribution logo
        mAttributionLogo.setImageResource(mQuickShareModule.getAttributionLogo());

        mSearchText.setHint(mQuickShareModule.getSearchHint());
    }

    /**
     * fromIconPosition is an x coordinate. The search icon starts shifted toward it and slides to
     * its place over 400 ms: with a position of 300 and a 48 px dimension, the offset is 300 - 48
     * - 24 = 228 px.
     */
    @Override
    public void showView(int fromIconPosition) {
        // Cleared first so the search posted at the end is not dropped.
        mIsHiding = false;

        setVisibility(VISIBLE);
        mSearchText.setEnabled(true);

        mListMainLayout.setVisibility(VISIBLE);

        mSearchText.requestFocus();

        int iconLeft = getResources().getDimensionPixelSize(R.dimen.qs_action_icon_width);
        int iconWidth = getResources().getDimensionPixelSize(R.dimen.qs_action_icon_width);
        mSearchIconTranslationX = fromIconPosition - iconLeft - iconWidth / 2;
        mSearchIcon.setTranslationX(mSearchIconTranslationX);
        mSearchIcon.animate().translationX(0).setDuration(400).start();

        mSearchBar.setAlpha(0);
        mSearchBar.animate().alpha(1).setDuration(600).setStartDelay(200).start();

        mSearchBarBg.animate().alpha(1).setDuration(150).start();

        postSearchRequest(false);
    }

    /**
     * Order matters here. mIsHiding is set before the text is cleared, so the search the text
     * watcher posts returns early. In-flight requests are then cancelled and the listings are
     * emptied in place. Without animation, onViewHidden runs at once; with animation, it runs when
     * the background fade ends, 100 ms delay plus 400 ms after the start.
     */
    @Override
    public void hideView(boolean animated) {
        VoiceKeyboardManager.getInstance().setSilentTimeout(5000);

        mIsHiding = true;

        mSearchText.setText("");

        stopSearching();

        mErrorView.hideErrorView();

        mListMainLayout.setVisibility(GONE);

        if (mListAdapter != null && mListAdapter.getListings()!=null) {
            mListAdapter.getListings().clear();
            mListAdapter.notifyDataSetChanged();
        }

        if (animated) {
            mSearchBar.animate().alpha(0).setDuration(100).start();

            mSearchIcon.animate().translationX(mSearchIconTranslationX).setDuration(300).start();

            mSearchBarBg.animate().alpha(0).setDuration(400).setStartDelay(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onViewHidden();
                    }
                }
            }).start();

        } else {
            if (mCallback != null) {
                mCallback.onViewHidden();
            }
        }
    }

    @Override
    public void onKeyboardChanged(boolean newKeyboardIsVoice) {
        mKeyboardCollapsePlaceHolder.setVisibility(newKeyboardIsVoice ? GONE : VISIBLE);
    }

    /**
     * The text replaces the current selection, or is inserted at the cursor when nothing is
     * selected; a debounced search is then posted.
     */
    @Override
    public void appendSearchText(CharSequence text) {
        int from = mSearchText.getSelectionStart();
        int to = mSearchText.getSelectionEnd();

        mSearchText.getText().replace(from, to, text);
        postSearchRequest(true);
    }

    @Override
    public void setSearchText(CharSequence text) {
        mSearchText.getText().replace(0, mSearchText.getText().length(), text);
        postSearchRequest(true);
    }

    /**
     * With a collapsed cursor, the character before it is removed, so "pizza" with the cursor at 5
     * becomes "pizz". A cursor at 0 removes nothing but still posts a search. A selection is
     * deleted whole. Empty text does nothing and posts nothing.
     */
    @Override
    public void deleteSearchLastChar() {
        int len = mSearchText.getText().length();

        if (len > 0) {
            int from = mSearchText.getSelectionStart();
            int to = mSearchText.getSelectionEnd();

            if (from == to) {
                if (from > 0) {
                    mSearchText.getText().delete(from - 1, from);
                }
            } else {
                mSearchText.getText().delete(from, to);
            }

            postSearchRequest(true);
        }
    }
}
