/*
 * Robolectric tests of the QuickShare panel inside the keyboard's input view. Each test starts a
 * ListingServer on a free port, loads it from a catalogue file and stores its URL in the
 * preference QuickShareConfigManager reads, then builds a fresh KeyboardFixture. The manager is a
 * singleton, so tearDown resets its bar state and stops the server. Helpers open the bar, tap
 * module icons by index and read cards. Because results come from a real HTTP server, awaitResult
 * lets both the looper's clock and real time pass until a new result adapter or an error panel
 * appears.
 */
package com.baidu.research.talktype.quickshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import android.inputmethodservice.KeyboardView;

import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.common.Constants;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.KeyboardFixture;
import com.baidu.research.talktype.TalkTypeMainInputMethodService;
import com.baidu.research.talktype.quickshare.model.ImageListing;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.quickshare.model.RestaurantListing;
import com.baidu.research.talktype.quickshare.view.ListingListAdapter;
import com.baidu.research.talktype.quickshare.view.ListingViewHolder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;

import server.listing.ListingServer;

/** QuickShare in the keyboard service's input view, searching the stand-in listing server. */
@RunWith(RobolectricTestRunner.class)
public class QuickShareTest {
  /**
   * Indexes of the module icons within the bar container, in their order there; the first test
   * checks that there are four icons.
   */
  private static final int GIF = 0, NEWS = 1, RESTAURANTS = 2, SWIPE_TRAINING = 3;
  private Application mApp;
  private HttpServer mServer;
  private String mServerUrl;
  private TalkTypeMainInputMethodService mService;
  private EditText mEditText;
  private View mInputView;
  private KeyboardFixture mKeyboard;
  /**
   * Shared singleton whose state outlives one test, which is why tearDown resets it.
   */
  private final QuickShareManager mManager = QuickShareManager.getInstance();

  @Before
  public void setUp() throws Exception {
    mApp = RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port, and the next line reads the real one back.
    mServer = ListingServer.start(0, Paths.get("stubs/server/listing/catalogue.txt"));
    mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    // Committed synchronously before the keyboard fixture is created, so the stored URL is already
    // in place when the service starts.
    PreferenceManager.getDefaultSharedPreferences(mApp).edit()
        .putString(QuickShareConfigManager.PREF_SERVER_URL, mServerUrl).commit();

    mKeyboard = new KeyboardFixture(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
    mService = mKeyboard.service;
    mEditText = mKeyboard.editText;
    mInputView = mKeyboard.inputView;
  }

  @After
  public void tearDown() {
    // Resets the singleton's bar state so the next test's tapModule finds the bar closed.
    mManager.resetQuickShareBarState();
    mServer.stop(0);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private <T extends View> T view(int id) {
    // Unchecked cast; a wrong view type only fails where the caller uses the result.
    return (T) mInputView.findViewById(id);
  }

  private void click(View view) {
    // A click on a hidden view fails the test here instead of quietly running its listener.
    assertTrue(view.isShown());
    view.performClick();
    idle();
  }

  private void openModule(int index) {
    tapModule(index);
    idle();
  }

  private void tapModule(int index) {
    // The menu button toggles the bar, so it is clicked only while the bar is closed; a click on
    // an open bar would close it.
    if (!mManager.isBarOpened()) {
      click(view(R.id.qs_menu_button));
    }
    View icon = ((ViewGroup) view(R.id.quick_share_bar_container)).getChildAt(index);
    assertTrue(icon.isShown());
    // Deliberately not idled, so a caller can step the looper itself; openModule idles afterwards.
    icon.performClick();
  }

  private void clickCategory(int index) {
    click(((ViewGroup) view(R.id.category_layout)).getChildAt(index));
  }

  /**
   * Lets the clock run (past the search debounce) until a search's answer replaces the list, then
   * lays out the list's cards.
   */
  private ListingListAdapter awaitResult(RecyclerView.Adapter previous) throws Exception {
    RecyclerView list = view(R.id.listing_rv);
    // Up to 1000 rounds of 10 ms of looper time plus a 10 ms real sleep, about 10 s of each,
    // before the test fails.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      ListingListAdapter adapter = (ListingListAdapter) list.getAdapter();
      // Accepts a result only when the adapter differs from previous (null accepts the first one),
      // is not the placeholder style, and either holds listings or an error panel is visible.
      if (adapter != previous && adapter.getStyle() != QuickShareModule.ListingStyle.Placeholder
          && (adapter.getListings() != null || errorText() != null)) {
        // Measures and lays out at an exact 1080 px width and the list's current height, so the
        // RecyclerView creates the card children that cardText reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, list.getTop(), 1080, list.getBottom());
        return adapter;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no search result");
  }

  private RecyclerView.Adapter adapter() {
    return ((RecyclerView) view(R.id.listing_rv)).getAdapter();
  }

  private String cardText(int position, int id) {
    RecyclerView list = view(R.id.listing_rv);
    // position is a child index among the laid-out cards, which matches the adapter position only
    // while the list is unscrolled.
    return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
  }

  /** The text of the error panel shown over the listings, or null. */
  private String errorText() {
    ViewGroup main = view(R.id.listing_main_layout);
    for (int i = 0; i < main.getChildCount(); i++) {
      View child = main.getChildAt(i);
      // Only a visible child carrying the error id counts; if it is hidden or absent the result is
      // null.
      if (child.getVisibility() == View.VISIBLE && child.getId() == R.id.listing_error_view) {
        return ((TextView) child.findViewById(R.id.error_view_textview)).getText().toString();
      }
    }
    return null;
  }

  private View errorButton() {
    return view(R.id.listing_error_view).findViewById(R.id.error_view_button);
  }

  private boolean panelOpen() {
    return view(R.id.quick_share_listing_view).getVisibility() == View.VISIBLE;
  }

  @Test
  public void barOpensAndClosesFromItsMenuButtonWithOneIconPerModule() {
    // One icon per module, four in all, matching the index constants.
    assertEquals(4, ((ViewGroup) view(R.id.quick_share_bar_container)).getChildCount());
    View mainBar = view(R.id.qs_main_bar);

    click(view(R.id.qs_menu_button));
    assertTrue(mManager.isBarOpened());
    assertEquals(View.VISIBLE, mainBar.getVisibility());

    click(view(R.id.qs_menu_button));
    assertFalse(mManager.isBarOpened());
    // A closed bar is INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, mainBar.getVisibility());
  }

  @Test
  public void aModuleOpensWithItsCategoriesAndLoadsTheFirstOnesCards() throws Exception {
    // Tapped without idling, so the loading state can be caught before the results replace it.
    tapModule(NEWS);
    assertTrue(panelOpen());
    ViewGroup categories = view(R.id.category_layout);
    assertEquals(4, categories.getChildCount());
    assertEquals("Top stories",
        ((TextView) categories.getChildAt(0).findViewById(R.id.category_textview)).getText());
    // Task by task up to the search, which shows placeholders before the server can answer.
    for (int i = 0; i < 100 && ((ListingListAdapter) adapter()).getStyle()
        != QuickShareModule.ListingStyle.Placeholder; i++) {
      // Runs main-looper tasks one at a time, at most 100, and stops as soon as the placeholder
      // adapter is installed.
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    RecyclerView.Adapter loading = adapter();
    assertEquals(QuickShareModule.ListingStyle.Placeholder,
        ((ListingListAdapter) loading).getStyle());
    // The loading state shows three placeholder cards.
    assertEquals(3, loading.getItemCount());

    assertEquals(3, awaitResult(loading).getItemCount());
    assertEquals("New phone keyboard learns your voice", cardText(0, R.id.title_view));
    // The card's date is the catalogue's date string as shown.
    assertEquals("2026-12-10", cardText(0, R.id.date_view));
  }

  @Test
  public void voiceTextAndDeleteEditTheQueryAndCategoriesSearchTheirListings() throws Exception {
    openModule(GIF);
    assertEquals(4, awaitResult(null).getItemCount());
    KeyboardSwitcher switcher = ReflectionHelpers.getField(mService, "mKeyboardSwitcher");

    // A transcription that arrives while the panel is open fills the search box, and the edited
    // field stays empty.
    switcher.getTalkTypeView().didReceiveTranscription(new SpannableStringBuilder("Love"), true);
    EditText query = view(R.id.search_text);
    assertEquals("Love", query.getText().toString().trim());
    assertEquals("", mEditText.getText().toString());
    RecyclerView.Adapter before = adapter();
    // After 400 ms of the search debounce the adapter is unchanged; a further 100 ms, 500 ms in
    // all, lets the search start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertTrue(before == adapter());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ListingListAdapter loved = awaitResult(before);
    assertEquals(2, loved.getItemCount());

    long t = SystemClock.uptimeMillis();
    View delete = view(R.id.delete_button);
    // The delete button works on raw touch events, not clicks; a down and an up at the same time
    // and point clear the whole query here.
    delete.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    delete.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    assertEquals("", query.getText().toString());
    // An empty query brings back all four listings.
    assertEquals(4, awaitResult(loved).getItemCount());

    RecyclerView.Adapter all = adapter();
    // The fourth category searches its own listings and returns two.
    clickCategory(3);
    ListingListAdapter sad = awaitResult(all);
    assertEquals(2, sad.getItemCount());
    assertTrue(mManager.isQuickShareViewVisible());
  }

  @Test
  public void textKeyboardKeysGoToTheSearchBarWhileThePanelIsOpen() throws Exception {
    openModule(GIF);
    RecyclerView.Adapter trending = awaitResult(null);
    // The keyboard button brings the text keyboard back under the panel and shows the collapse
    // placeholder.
    click(view(R.id.keyboard_button));
    assertEquals(View.VISIBLE,
        view(R.id.listing_collapse_keyboard_placeholder).getVisibility());
    KeyboardSwitcher switcher = ReflectionHelpers.getField(mService, "mKeyboardSwitcher");
    // The keyboard's action listener is fetched by reflection so key codes can be fed to it as if
    // the keys were pressed.
    KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(
        switcher.getTextKeyboardView(), "getOnKeyboardActionListener");

    for (char c : "dogs".toCharArray()) {
      keys.onKey(c, new int[] {c});
    }
    // The delete code removes the last character from the search text: "dogs" becomes "dog".
    keys.onKey(Constants.CODE_DELETE, new int[] {Constants.CODE_DELETE});
    assertEquals("dog", ((EditText) view(R.id.search_text)).getText().toString());
    assertEquals("", mEditText.getText().toString());
    ListingListAdapter dogs = awaitResult(trending);
    assertEquals(1, dogs.getItemCount());
    // The single match's preview image URL ends with its size and colour path.
    assertTrue(((ImageListing) dogs.getListings().get(0)).getPreviewImageUrl()
        .endsWith("/image/180x180/8d6e63.gif"));

    click(view(R.id.back_button));
    // Waits a second after the back button so the panel has closed before the next key, which then
    // reaches the edited field.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    keys.onKey('a', new int[] {'a'});
    assertEquals("a", mEditText.getText().toString());
  }

  @Test
  public void tappingACardCommitsItsTextAndClosesThePanel() throws Exception {
    openModule(NEWS);
    awaitResult(null);
    // Clicks the second card, at index 1.
    click(((RecyclerView) view(R.id.listing_rv)).getChildAt(1));
    // The committed text is the card's title, a space, and the server URL with the item's path.
    assertEquals("Probe lands on a comet " + mServerUrl + "/news/item/n2",
        mEditText.getText().toString());
    assertFalse(panelOpen());
    // Once the panel closes, the manager stops consuming input.
    assertFalse(mManager.shouldConsumeInput());
  }

  @Test
  public void failedAndEmptySearchesShowTheErrorPanel() throws Exception {
    openModule(GIF);
    awaitResult(null);
    RecyclerView.Adapter found = adapter();
    mManager.setSearchText("zebra", true);
    RecyclerView.Adapter none = awaitResult(found);
    assertEquals(mService.getString(R.string.error_listing_no_results), errorText());

    // With the server stopped, the next search fails with the network error, and that panel shows
    // no action button.
    mServer.stop(0);
    mManager.setSearchText("", true);
    awaitResult(none);
    assertEquals(mService.getString(R.string.error_text_network), errorText());
    assertFalse(errorButton().isShown());
  }

  @Test
  public void restaurantsWithoutLocationPermissionOfferToAllowIt() throws Exception {
    openModule(RESTAURANTS);
    awaitResult(null);
    // Without the location permission the error names the permission; its button opens the app
    // details settings and closes the panel.
    assertEquals(mService.getString(R.string.error_listing_location_permission), errorText());
    click(errorButton());
    assertFalse(panelOpen());
    Intent settings = shadowOf(mApp).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
  }

  @Test
  public void restaurantsNeedLocationOnAndKnownAndComeNearestFirst() throws Exception {
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager locationManager =
        (LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE);
    // The permission is granted but location is off: the message is the same, and the button now
    // opens the location source settings.
    shadowOf(locationManager).setLocationEnabled(false);
    openModule(RESTAURANTS);
    awaitResult(null);
    assertEquals(mService.getString(R.string.error_listing_location_permission), errorText());
    click(errorButton());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(mApp).getNextStartedActivity().getAction());

    shadowOf(locationManager).setLocationEnabled(true);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // With location on but no fix known, reopening gives the no-location error.
    openModule(RESTAURANTS);
    awaitResult(null);
    assertEquals(mService.getString(R.string.error_listing_no_location), errorText());

    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(37.4221);
    here.setLongitude(-122.0842);
    here.setTime(System.currentTimeMillis());
    shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    RecyclerView.Adapter unknown = adapter();
    // Called after a last-known location is set; the test expects it to make the module search
    // again.
    mManager.onSuggestionPicked();
    ListingListAdapter nearby = awaitResult(unknown);
    // Four restaurants, nearest first: the first is 0.0 mi away and the fourth 0.6 mi.
    assertEquals(4, nearby.getItemCount());
    assertEquals("Luigi's Pizza", cardText(0, R.id.title_view));
    assertEquals("0.0 mi", cardText(0, R.id.distance_view));
    assertEquals("(312)", cardText(0, R.id.ratingcount_view));
    assertEquals("Bean There Cafe", cardText(3, R.id.title_view));
    assertEquals("0.6 mi", cardText(3, R.id.distance_view));

    // A reused card bound to a restaurant without a title or address shows none of the old one's.
    RecyclerView list = view(R.id.listing_rv);
    ((ListingViewHolder) list.getChildViewHolder(list.getChildAt(0))).setListing(
        new RestaurantListing(mServerUrl + "/r/new", null, null, null, null, 0, 10d));
    assertEquals("", cardText(0, R.id.title_view));
    assertEquals("", cardText(0, R.id.description_view));
  }

  @Test
  public void swipeTrainingMarksTheSwipedWordAndTheBackKeyClosesIt() {
    openModule(SWIPE_TRAINING);
    View training = view(R.id.swipe_training_view);
    assertTrue(training.isShown());
    assertEquals("hello", ((TextView) view(R.id.expectedWord)).getText().toString());
    // The manager reports that it is not consuming input, yet the swipes below reach the training
    // view and leave the edited field empty.
    assertFalse(mManager.shouldConsumeInput());

    click(view(R.id.keyboard_button));
    mKeyboard.swipe("the");
    TextView actual = view(R.id.actualWord);
    assertEquals("the", actual.getText().toString());
    // A swiped word that differs from the expected one turns red; a match turns green.
    assertEquals(Color.RED, actual.getCurrentTextColor());
    // Retry clears the attempt so the next swipe is judged afresh.
    click(view(R.id.retryBtn));
    mKeyboard.swipe("hello");
    assertEquals("hello", actual.getText().toString());
    assertEquals(Color.GREEN, actual.getCurrentTextColor());
    assertEquals("", mEditText.getText().toString());

    // onKeyDown returns true because the back key is consumed, and it closes the training view and
    // the QuickShare view.
    assertTrue(mService.onKeyDown(KeyEvent.KEYCODE_BACK,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(training.isShown());
    assertFalse(mManager.isQuickShareViewVisible());
  }

  @Test
  public void theBackKeyAndThePanelsBackButtonCloseThePanel() throws Exception {
    openModule(GIF);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // The back key is consumed and the panel closes, so the looper is idled a second before the
    // check.
    assertTrue(mService.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(panelOpen());
    assertFalse(mManager.isQuickShareViewVisible());

    openModule(NEWS);
    // The panel's own back button closes it the same way, after the same one-second idle.
    click(view(R.id.back_button));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(panelOpen());
    assertFalse(mManager.shouldConsumeInput());
  }
}
