/*
 * Collects keyboard usage statistics in one process-wide instance and sends them as Mixpanel
 * events. Callers report session switches, transcription timing, word and character counts,
 * quick-share taps and named counters, and these build up in instance fields. When
 * onKeyboardHidden or onDestroy calls commitSessionData, the totals are packed with the theme,
 * device id, quick-share bar state and foreground app into one session_data event, and the fields
 * are then cleared. initWithContext must run first, because it creates the Mixpanel client and the
 * map of named counters; until then log sends nothing. Ad-hoc events go straight out through the
 * log overloads, and every overload ends in the JSONObject form.
 */
package com.baidu.research.talktype.util;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.inputmethod.keyboard.KeyboardTheme;
import com.baidu.research.talktype.VoiceKeyboardManager;
import com.baidu.research.talktype.quickshare.QuickShareManager;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
    private static final String TAG = AnalyticsManager.class.getSimpleName();

    private static final String SESSION_DATA = "session_data";
    private static final String PROP_SESSION_TIME_TEXT = "session_time_text";
    private static final String PROP_SESSION_TIME_VOICE = "session_time_voice";
    private static final String PROP_VOICE_CHARACTERS = "voice_characters";
    private static final String PROP_VOICE_WORDS = "voice_words";
    private static final String PROP_TEXT_CHARACTERS = "text_characters";
    private static final String PROP_TEXT_WORDS = "text_words";
    private static final String PROP_TRANSCRIPTION_COUNT = "transcription_count";
    private static final String PROP_VOICE_USAGE_COUNT = "voice_usage_count";
    private static final String PROP_TEXT_USAGE_COUNT = "text_usage_count";
    private static final String PROP_TRANSCRIPTION_TIME = "transcription_time";

    public static final String PROP_THEME_NAME = "theme_name";
    public static final String PROP_DEVICE_ID = "device_id";

    public static final String PROP_SWIPE_WORDS = "swipe_words";
    public static final String PROP_SWIPE_SUGGESTION_PICKED = "swipe_suggestion_picked";

    private static final String PROP_QUICK_SHARE_BAR_IS_OPEN = "quickshare_bar_opened";

    public static final long COMMIT_DATA_INTERVAL_PERIOD = AlarmManager.INTERVAL_HOUR * 2; // in millisecond
    /**
     * Cap applied to each of the text and voice session totals when they are committed.
     */
    public static final int MAX_SESSION_TIME = 600; // in second

    private static final String PROP_FOREGROUND_APP_NAME = "foreground_app";

    /**
     * SystemClock.elapsedRealtime of the last commit that had data. It stays 0 until then, which
     * makes shouldCommit true.
     */
    private long mLastSessionDataCommitTime;

    public enum SessionType {
        None,
        Voice,
        Text
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null, but the instance
     * cannot send anything before initWithContext.
     */
    private static AnalyticsManager sInstance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return sInstance;
    }

    private Context mContext;
    private MixpanelAPI mMixPanelApi;
    private SessionType mCurrentSessionType = SessionType.None;
    private Map<String, Integer> mQuickShareTapCountMap = new HashMap<String, Integer>();
    private Map<String, Integer> mQuickShareListingTapCountMap = new HashMap<String, Integer>();

    /**
     * Wall-clock millis when the current span began. A value of 0 means no span is open, so the
     * next startSessionType adds nothing.
     */
    private long mLastSessionTypeTime;
    /**
     * The text and voice totals are in whole seconds, added one span at a time by
     * startSessionType.
     */
    private long mElapseTextKeyboardSessionTime;
    private long mElapseVoiceKeyboardSessionTime;
    private long mElapseVoiceTranscriptionTime;   // in millisecond
    private long mStartVoiceTranscriptionTime;
    private long mVoiceCharactersTranscribed;
    private long mVoiceWordsTranscribed;
    private long mTextCharactersTranscribed;
    private long mTextWordsTranscribed;
    private int mTranscriptionCount;
    private int mVoiceUsageCount;
    private int mTextUsageCount;
    /**
     * Set by addVoiceWords and addTextWords, and consumed by setTextAndVoiceCount, which turns
     * them into at most one usage count each per call.
     */
    private boolean mHasInputVoice;
    private boolean mHasInputText;

    // Additional session data
    private HashMap<String, Long> mSessionProperties;

    private AnalyticsManager() {

    }

    public void initWithContext(Context context) {
        // MixPanel key
        String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";

        mContext = context;
        mMixPanelApi = MixpanelAPI.getInstance(mContext, projectToken);
        // The map of named counters is created here, so incrSessionProp and commitSessionData rely
        // on this call having run.
        mSessionProperties = new HashMap<String, Long>();

        // Register a fresh session id and the device id as super properties
        try {
            // Mixpanel attaches super properties to each later event, so every event after this
            // init carries the same random session_id.
            JSONObject jsonObject = new JSONObject();
            String sessionId = UUID.randomUUID().toString();
            jsonObject.put("session_id", sessionId);
            jsonObject.put(PROP_DEVICE_ID, mMixPanelApi.getDistinctId());
            mMixPanelApi.registerSuperProperties(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Called only after a commit that had data. mHasInputVoice, mHasInputText,
     * mStartVoiceTranscriptionTime and mCurrentSessionType keep their values.
     */
    private void resetCounters() {
        // Reset all counters
        mLastSessionTypeTime = 0;
        mElapseTextKeyboardSessionTime = 0;
        mElapseVoiceKeyboardSessionTime = 0;
        mElapseVoiceTranscriptionTime = 0;
        mVoiceCharactersTranscribed = 0;
        mVoiceWordsTranscribed = 0;
        mTextCharactersTranscribed = 0;
        mTextWordsTranscribed = 0;
        mTranscriptionCount = 0;
        mVoiceUsageCount = 0;
        mTextUsageCount = 0;
        mQuickShareTapCountMap.clear();
        mQuickShareListingTapCountMap.clear();
        mSessionProperties.clear();
    }

    public void log(String event) {
        log(event, (JSONObject) null);
    }

    public void log(String event, String attrKey, Object attrValue) {
        try {
            JSONObject attrsMap = new JSONObject();
            attrsMap.put(attrKey, attrValue);
            log(event, attrsMap);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void log(String event, Map<String, Object> attributes) {
        log(event, mapToJson(attributes));
    }

    /**
     * A null attributes object sends the event without properties.
     */
    public void log(String event, JSONObject attributes) {
        if (canLogAnalytics()) {
            mMixPanelApi.track(event, attributes);
        }
    }

    protected boolean canLogAnalytics() {
        return mMixPanelApi != null;
    }

    /**
     * Closes the open span by crediting its whole seconds to the type that was active, then opens
     * a new span; time spent in None is not counted. Example: if Text began and Voice is started
     * 45.9 s later, the text total grows by 45.
     */
    public void startSessionType(SessionType sessionType) {

        if (mLastSessionTypeTime != 0) {
            if (mCurrentSessionType == SessionType.Voice)
                mElapseVoiceKeyboardSessionTime += currentElapseTime();
            else if (mCurrentSessionType == SessionType.Text)
                mElapseTextKeyboardSessionTime += currentElapseTime();
        }
        mLastSessionTypeTime = System.currentTimeMillis();
        mCurrentSessionType = sessionType;
    }

    public void startVoiceTranscription() {
        mStartVoiceTranscriptionTime = System.currentTimeMillis();
    }

    public void stopVoiceTranscription() {
        // Pairs with startVoiceTranscription. Each pair adds its duration in milliseconds, so
        // several transcriptions add up.
        mElapseVoiceTranscriptionTime += System.currentTimeMillis() - mStartVoiceTranscriptionTime;
    }

    private long currentElapseTime() {
        long elapseTime = 0;
        if (mLastSessionTypeTime != 0) {
            // Integer division floors to whole seconds, so 2999 ms gives 2.
            elapseTime = (System.currentTimeMillis() - mLastSessionTypeTime) / 1000;
        }
        return elapseTime;
    }

    public void addVoiceCharacters(long incr) {
        mVoiceCharactersTranscribed += incr;
    }

    public void addVoiceWords(long incr) {
        mVoiceWordsTranscribed += incr;
        // Only reports of words set the input flag and count a transcription; addVoiceCharacters
        // changes neither.
        mHasInputVoice = true;
        mTranscriptionCount++;
    }

    public void addTextCharacters(long incr) {
        mTextCharactersTranscribed += incr;
    }

    public void addTextWords(long incr) {
        mTextWordsTranscribed += incr;
        mHasInputText = true;
    }

    /**
     * Synchronized on the instance. A missing name starts at 0, so the first call stores incr
     * itself. Each name becomes a property key in the session_data event.
     */
    public synchronized void incrSessionProp(String propertyName, long incr) {
        Long propValue = mSessionProperties.get(propertyName);
        if (propValue == null) {
            propValue = 0L; // init the property if it does not exist yet.
        }

        propValue = propValue + incr;
        mSessionProperties.put(propertyName, propValue);
    }

    /**
     * Each call adds at most one to each usage count, depending on which kinds of words arrived
     * since the previous call, then clears both flags.
     */
    public void setTextAndVoiceCount() {
        if (mHasInputVoice)
            mVoiceUsageCount++;
        if (mHasInputText)
            mTextUsageCount++;
        
        mHasInputVoice = false;
        mHasInputText = false;
    }

    public void onQuickShareModuleTap(String quickShareId) {
        // Counts taps per id, storing 1 for the first tap; the count is sent as
        // quickshare_<id>_launch_count.
        Integer count = mQuickShareTapCountMap.get(quickShareId);
        if (count == null)
            count = 1;
        else
            count++;
        mQuickShareTapCountMap.put(quickShareId, count);
    }

    /**
     * Counted the same way as module taps and sent as quickshare_<id>_listing_share_count.
     */
    public void onQuickShareListingTap(String quickShareId) {
        Integer count = mQuickShareListingTapCountMap.get(quickShareId);
        if (count == null)
            count = 1;
        else
            count++;
        mQuickShareListingTapCountMap.put(quickShareId, count);
    }

    public void onKeyboardHidden() {
        // Update session time of current time
        startSessionType(SessionType.None);

        // startSessionType(None) has just credited the open span, so the commit below includes it.
        if (shouldCommit()) {
            commitSessionData();
        }
    }

    /**
     * Commits without checking the two-hour interval.
     */
    public void onDestroy() {
        // App is finished
        commitSessionData();
    }

    private boolean shouldCommit() {
        // True on the first check, or when more than COMMIT_DATA_INTERVAL_PERIOD (2 h = 7,200,000
        // ms) of elapsed realtime has passed since the last commit that had data.
        return mLastSessionDataCommitTime == 0 || SystemClock.elapsedRealtime() - mLastSessionDataCommitTime > COMMIT_DATA_INTERVAL_PERIOD;
    }
    private void commitSessionData() {
        // Nothing is sent, reset or timestamped unless some words were counted or a named counter
        // exists. Session time and tap counts alone therefore wait for a later commit.
        if (mVoiceWordsTranscribed != 0 || mTextWordsTranscribed != 0 || mSessionProperties.size() != 0) {
            // Log the session properties here
            try {
                JSONObject jsonObject = new JSONObject();
                // Each session total is capped at MAX_SESSION_TIME, so 900 s of text is reported
                // as 600.
                jsonObject.put(PROP_SESSION_TIME_TEXT, new Long(mElapseTextKeyboardSessionTime > MAX_SESSION_TIME ? MAX_SESSION_TIME : mElapseTextKeyboardSessionTime));
                jsonObject.put(PROP_SESSION_TIME_VOICE, new Long(mElapseVoiceKeyboardSessionTime > MAX_SESSION_TIME ? MAX_SESSION_TIME : mElapseVoiceKeyboardSessionTime));
                jsonObject.put(PROP_VOICE_CHARACTERS, new Long(mVoiceCharactersTranscribed));
                jsonObject.put(PROP_VOICE_WORDS, new Long(mVoiceWordsTranscribed));
                jsonObject.put(PROP_TEXT_CHARACTERS, new Long(mTextCharactersTranscribed));
                jsonObject.put(PROP_TEXT_WORDS, new Long(mTextWordsTranscribed));
                jsonObject.put(PROP_TRANSCRIPTION_COUNT, mTranscriptionCount);
                jsonObject.put(PROP_TRANSCRIPTION_TIME, mElapseVoiceTranscriptionTime);
                jsonObject.put(PROP_TEXT_USAGE_COUNT, mTextUsageCount);
                jsonObject.put(PROP_VOICE_USAGE_COUNT, mVoiceUsageCount);

                // Write custom session properties here
                for (Map.Entry<String, Long> entry : mSessionProperties.entrySet()) {
                    // Named counters whose value is zero are left out of the event.
                    if (entry.getValue() != null && entry.getValue() != 0) {
                        jsonObject.put(entry.getKey(), entry.getValue().longValue());
                    }
                }

                // write out theme info
                KeyboardTheme keyboardTheme = KeyboardTheme.getKeyboardTheme(mContext);
                if (keyboardTheme != null) {
                    jsonObject.put(PROP_THEME_NAME, keyboardTheme.mThemeName);
                }

                // Add the id of the device
                jsonObject.put(PROP_DEVICE_ID, VoiceKeyboardManager.getDeviceID(mContext));

                // Write quick share info
                jsonObject.put(PROP_QUICK_SHARE_BAR_IS_OPEN, QuickShareManager.getInstance().isBarOpened());
                // The key is added only when another app's foreground process is found.
                String appName = getForegroundApp();
                if (appName != null) {
                    jsonObject.put(PROP_FOREGROUND_APP_NAME, appName);
                }
                // Each tap map becomes one key per id; for example, id abc with 3 taps gives
                // quickshare_abc_launch_count = 3.
                for (String key : mQuickShareTapCountMap.keySet()) {
                    jsonObject.put("quickshare_" + key + "_launch_count", mQuickShareTapCountMap.get(key));
                }
                for (String key : mQuickShareListingTapCountMap.keySet()) {
                    jsonObject.put("quickshare_" + key + "_listing_share_count", mQuickShareListingTapCountMap.get(key));
                }

                log(SESSION_DATA, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // This runs outside the try, so the counters are cleared and the interval restarts
            // even when building the event threw.
            mLastSessionDataCommitTime = SystemClock.elapsedRealtime();
            resetCounters();
        }
    }

    /**
     * Returns the name of the first foreground process listed by AndroidProcesses that is not this
     * app's own package, or null if there is none.
     */
    protected String getForegroundApp() {
        String result = null;
        List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(mContext);
        for (AndroidAppProcess process : processes) {
            if (!process.name.equals(mContext.getPackageName())) {
                result = process.name;
                break;
            }
        }
        return result;
    }

    /**
     * Null attributes give null, which log passes on as no properties. If a put throws, the
     * entries added so far are kept.
     */
    protected JSONObject mapToJson(Map<String, Object> attributes) {
        JSONObject props = null;
        if (attributes != null) {
            try {
                props = new JSONObject();
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    props.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return props;
    }
}
