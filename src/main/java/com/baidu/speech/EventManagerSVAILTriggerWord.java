/*
 * Detects custom trigger words with the native KWS client and reports the first hit as a wp.data
 * event, reusing the start, stop, error and listener handling of EventManagerWp. The KWS client is
 * static, so all instances share one, and each construction replaces it with a new client built
 * from the model path at 16000 Hz. It stays null when the kws library failed to load. A start adds
 * the parsed words to the client, then starts a mic whose mic.data messages come back through the
 * base send() into doMicData. doMicData feeds the samples and then checks the scores in fetchData.
 */
package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import com.baidu.svail.triggerword.DataVec;
import com.baidu.svail.triggerword.FloatVec;
import com.baidu.svail.triggerword.KWS;
import com.baidu.svail.triggerword.ModelLoader;
import com.baidu.svail.triggerword.StringVec;
import com.baidu.svail.triggerword.TriggerWord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持自定义唤醒词
 */
public class EventManagerSVAILTriggerWord extends EventManagerWp {

    private Logger logger = Logger.getLogger(TAG);
    private static final String TAG = EventManagerSVAILTriggerWord.class.getSimpleName();
    private static final int DEFAULT_SAMPLE_RATE = 16000;

    private static KWS sTriggerWordClient;
    /**
     * Set once by the static block below and read before any client is built.
     */
    private static final boolean sLoadLibrarySuccess;

    static {
        boolean loadSuccess = false;
        try {
            System.loadLibrary("kws");
            loadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "load Trigger Word library failed", e);
        }
        sLoadLibrarySuccess = loadSuccess;
    }

    /**
     * Building an instance replaces the shared client, so an older instance that is still running
     * feeds the new client from then on.
     */
    public EventManagerSVAILTriggerWord(Context context) {
        super(context);
        createTriggerWordClient(context, DEFAULT_SAMPLE_RATE);
    }


    @Override
    protected void doWpStart(String name, JSONObject params) throws Exception {
        if (running) {
            logger.warning(String.format("ignore %s, %s", name, params));
            return;
        }
        // The "words" format is "word[:threshold]" joined by commas, with a default threshold of
        // 25. For example, "hi:30,hey" adds "hi" at 30 and "hey" at 25. A threshold that is not an
        // integer throws NumberFormatException, which send() in the base class turns into a
        // wp.exit event, as do a client missing because the library failed to load and a start with
        // no word.
        if (sTriggerWordClient == null) {
            throw new Exception("Trigger Word library failed to load");
        }
        String wordArgs = params.optString("words");
        boolean hasTriggerWord = false;
        String[] words = wordArgs.split(",");
        for (String argument : words) {
            String[] wordInfo = argument.split(":");
            int threshold = 25;
            if (wordInfo.length > 1) {
                threshold = Integer.parseInt(wordInfo[1]);
            }
            if (wordInfo.length > 0 && wordInfo[0].length() > 0) {
                String word = wordInfo[0];
                sTriggerWordClient.add_keyword(word, threshold);
                hasTriggerWord = true;
            }
        }
        // The mic is started only when at least one non-empty word was added. For example ":30"
        // splits into "" and "30", so it parses a threshold but adds no word.
        if (hasTriggerWord) {
            mic = new EventManagerMic();
            mic.setOwner(this);
            EventManagerMessagePool.offer(mic, "mic.start", params, null, 0, 0);
        } else {
            running = false;
            throw new Exception("start->words not found");
        }
    }


    @Override
    protected void doMicData(String name, JSONObject params, byte[] data, int offset, int length) throws JSONException {
        // Only reached while running, which needs doWpStart to have found the client, so the
        // client is not null here. The whole data array is converted, two little-endian bytes per
        // 16-bit sample; with an odd length the last byte is dropped, so 321 bytes give 160
        // samples.
        short[] shorts = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        DataVec d = new DataVec(shorts.length);
        for (int i = 0; i < shorts.length; i++) {
            d.set(i, shorts[i]);
        }
        sTriggerWordClient.add_data(d, false);
        // Scores are checked after every chunk, so a hit is reported while audio is still
        // arriving.
        fetchData();
    }


    /**
     * Reads keywords, thresholds and scores as parallel vectors indexed alike and sized by the
     * score vector. A word counts as triggered when its score is below its threshold, so a score
     * of 12 under threshold 25 triggers and 30 does not. When several trigger in one pass, only
     * the first in client order is published, and clear() is called on the client before the event
     * is posted.
     */
    private void fetchData() {
        FloatVec ctcs = sTriggerWordClient.kw_ctcs();
        FloatVec thresholds = sTriggerWordClient.kw_thresholds();
        StringVec stringVec = sTriggerWordClient.kw_keywords();
        ArrayList<TriggerWord> ctcUpdates = new ArrayList<>();
        ArrayList<TriggerWord> triggeredWords = new ArrayList<>();
        for (int i = 0; i < ctcs.size(); i++) {
            String key = stringVec.get(i);
            float threshold = thresholds.get(i);
            float score = ctcs.get(i);
            TriggerWord word = new TriggerWord(key, threshold);
            word.setScore(score);
            ctcUpdates.add(word);
            if (score < threshold) {
                triggeredWords.add(word);
            }
        }
        if (triggeredWords.size() > 0) {
            sTriggerWordClient.clear();
            HashMap map = new HashMap();
            map.put("word", triggeredWords.get(0).getKey());
            publishEvent("wp.data", new JSONObject(map), null, 0, 0);
        }
    }


    @Override
    protected void releaseAll() {
        if (mic != null) {
            mic.setOwner(null);
            EventManagerMessagePool.offer(mic, "mic.stop", null, null, 0, 0);
            mic = null;
        }

        // The client is null when the library failed to load, so it is checked before clear().
        if (sTriggerWordClient != null) {
            sTriggerWordClient.clear();
        }
    }


    /**
     * Runs only when the library loaded; otherwise only an error is logged and the client stays
     * null.
     */
    private static void createTriggerWordClient(Context context, int sampleRate) {
        if (sLoadLibrarySuccess) {
            String modelPath = ModelLoader.getModelPath(context);
            sTriggerWordClient = new KWS(modelPath, sampleRate);
        } else {
            Log.e(TAG, "Trigger Word Library failed to load");
        }
    }
}
