/*
 * Runs wake-word detection as an EventManager. send() takes wp.start, wp.stop, mic.data and
 * mic.error and reports to registered listeners as wp.enter, wp.data, wp.exit and mic.error. A
 * start creates a mic module owned by this object, whose audio returns as mic.data, then checks
 * the resource and license files and initialises the native wake-up decoder. doMicData decodes
 * each chunk and publishes a recognised word. The running flag gates stop and data, and any
 * exception clears it, calls releaseAll() and reports wp.exit with the error text;
 * EventManagerSVAILTriggerWord replaces the start, data and release steps.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.easr.easrNativeJni;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒词模块.
 */
public class EventManagerWp implements EventManager {
	private static final String TAG = "EventManagerWp";
	private static final JSONObject JSON_EMPTY = new JSONObject();

	private Logger logger = Logger.getLogger(TAG);

	protected EventManagerMic mic;
	protected boolean running;
	private final Context context;

	private byte[][] sentenceT = new byte[1][1000];
	/**
	 * Matches the trailing run of characters other than parentheses, 0, 1, -, s, i, l and space;
	 * for "sil 小度你好" the match is "小度你好".
	 */
	private final Pattern pattern4sentence = Pattern
			.compile("[^(0)(-1)(1)(sil)( )]+$");

	/**
	 * Listener callbacks run on the main thread, whatever thread called send().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

	public EventManagerWp(Context context) {
		this.context = context;
	}

	@Override
	public void send(String name, String strParams, byte[] data, int offset,
			int length) {
		try {
			JSONObject params;
			if (strParams == null) {
				params = JSON_EMPTY;
			} else {
				params = new JSONObject(strParams);
			}

			// running is set only after doWpStart returns, so a start that throws leaves it false
			// and wp.enter is not published.
			if (name.equals("wp.start")) {
				if (running) {
					logger.warning(String.format("ignore %s %s", name,
							strParams));
				} else {
					doWpStart(name, params);
					publishEvent("wp.enter", new JSONObject(), null, 0, 0);
					running = true;
				}
			}// end if start

			if (name.equals("wp.stop") && running) {
				doWpStop(name, params);
				running = false;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("desc", "success");
				publishEvent("wp.exit", new JSONObject(map), null, 0, 0);
			}

			if (name.equals("mic.data") && running) {
				doMicData(name, params, data, offset, length);
			}

			// Forwarded whether or not a session is running.
			if (name.equals("mic.error")) {
				publishEvent("mic.error", new JSONObject(strParams),
						null, 0, 0);
			}

		} catch (Exception e) {
			// Any failure in the branches above ends the session: the mic is stopped and listeners
			// get wp.exit with the exception text as desc.
			running = false;
			e.printStackTrace();
			releaseAll();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("desc", "" + e);
			publishEvent("wp.exit", new JSONObject(map), null, 0, 0);
		}
	}

	protected void doWpStart(String name, JSONObject params) throws Exception {

		if (running) {
			logger.warning(String.format("ignore %s, %s", name, params));
			return;
		}

		// The mic is started before the file checks, so when a check throws, the releaseAll() in
		// send() finds it and stops it.
		mic = new EventManagerMic();
		mic.setOwner(this);
		EventManagerMessagePool.offer(mic, "mic.start", params, null, 0, 0);
					
		String defResFile = String.format("%s/%s",context.getApplicationInfo().nativeLibraryDir,"libbd_easr_s1_merge_normal_20151216.dat.so");
		String path = params.optString("wp.res-file",
				params.optString("res-file", defResFile));
		
		if (!new File(path).exists()) {
			throw new Exception("bad res-file:" + path);
		}
	
		String words = params.optString("words", "小度你好");

		String licenseFile = params.optString("license");
		boolean debug = Log.isLoggable(TAG, Log.DEBUG)
				|| logger.isLoggable(Level.ALL);
		if (debug) {
			logger.info("license: " + licenseFile);
		}
		if (TextUtils.isEmpty(licenseFile)) {
			throw new Exception("license not set!");
		}

		// Holds the license read below; licenseLength counts the bytes actually read.
		byte[] licenseData = new byte[1024 << 5];
		int licenseLength = 0;

		InputStream licIn = null;
		try {
			String tmp;
			if (licenseFile.contains("://")) {
				tmp = licenseFile;
			} else {
				tmp = "file://" + licenseFile;
			}

			Pattern regex = Pattern.compile("(.*?)://(.*)");
			Matcher regexMatcher = regex.matcher(tmp);
			if (regexMatcher.find()) {
				String schema = regexMatcher.group(1);
				String file = regexMatcher.group(2);

				if (schema.equalsIgnoreCase("file")) {
					licIn = new FileInputStream(file);
				} else if (schema.equalsIgnoreCase("asset")) {
					String s = file.startsWith("/") ? "" : "/";
					licIn = getClass().getResourceAsStream("/assets" + s + file);
				} else if (schema.equalsIgnoreCase("res")) {
					licIn = getClass().getResourceAsStream(file);
				}
			}

			int x;
			while (true) {
				x = licIn.read(licenseData, licenseLength, licenseData.length
						- licenseLength);
				if (-1 == x)
					break;
				licenseLength += x;
			}
		} catch (Exception e) {
			throw new Exception("license read failure! license=" + licenseFile,
					e);
		} finally {
			if (licIn != null)
				licIn.close();
		}
		String appCode = params.optString("appid", "");

		String licenseStr = new String(licenseData);
		if (licenseStr.contains("acfcb9c8b0260")
				&& licenseStr.contains("24a04d595472216df3905965643a36bdaffeedcfc0b35")) {
			appCode = "1111";
		}

		AuthEasrHelper.verify(licenseData, licenseLength, appCode);
		easrNativeJni.SetSampleRateMode(2);
		// Any earlier decoder is freed before WakeUpInitial, and a non-zero result is raised as an
		// error.
		easrNativeJni.WakeUpFree();

		int r = easrNativeJni.WakeUpInitial(words, path, 3);
		if (r != 0) {
			throw new Exception("WakeUpInitial=" + r);
		}

	}

	protected void doMicData(String name, JSONObject params, byte[] data,
			int offset, int length) throws JSONException {

		// The whole buffer is passed and offset and length are not used. A return of 1 means one
		// sentence was written to sentenceT, which is cleared first so no earlier, longer one stays.
		Arrays.fill(sentenceT[0], (byte) 0);
		int n = easrNativeJni.WakeUpDecodeByte(data, data.length, sentenceT, 1,
				false);

		if (1 == n) {
			// Trailing zero bytes are trimmed, so they are not part of the word.
			String tmp = new String(sentenceT[0]).trim();

			// Only a non-empty trailing match is published as wp.data.
			Matcher m = pattern4sentence.matcher(tmp);
			if (m.find()) {
				String word = m.group();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("word", word);
				publishEvent("wp.data", new JSONObject(map), null, 0, 0);
			}

		}

	}

	private void doWpStop(String name, JSONObject params) {
		releaseAll();
	}

	/**
	 * The owner is detached before mic.stop is queued and the field is cleared, so a second call
	 * does nothing. The decoder is freed only on this path.
	 */
	protected void releaseAll() {

		if (mic != null) {
			mic.setOwner(null);
			EventManagerMessagePool.offer(mic, "mic.stop", null,
					null, 0, 0);
			mic = null;
			easrNativeJni.WakeUpFree();
		}

	}

	@Override
	public final void registerListener(EventListener listener) {
		// Guarded by the list's own lock, the same one publishEvent holds while notifying.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public final void unregisterListener(EventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Events are posted rather than delivered inline, so they arrive after send() returns, in
	 * posting order. A null params is sent as "{}".
	 */
	protected final void publishEvent(final String name,
			final JSONObject params, final byte[] data, final int offset,
			final int length) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					// A copy is walked, so a listener may unregister itself in onEvent.
					for (EventListener listener : new ArrayList<EventListener>(listeners)) {
						listener.onEvent(name, params == null ? new JSONObject()
								.toString() : params.toString(), data, offset,
								length);
					}
				}

			}
		});
	}// end fun publishEvent

}// end class EventManagerWp
