/*
 * Answers voice activity messages without analysing audio: each start, data and stop is answered
 * at once through the owner's message pool, with every data chunk passed on with detect set to 1.
 * Names without a dot get the input prefix and are matched ignoring case, and replies go out under
 * the output prefix, so one module can relay between two namespaces.
 */
package com.baidu.speech;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventManagerVadEmpty implements EventManagerSubModule {
	private EventManager mOwner;
	private String prefInput;
	private String prefOutput;

	static {
		try {
			System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	private static final String TAG = "EventManagerMfe";
	private static final Logger logger = Logger.getLogger(TAG);

	private static final byte[] CACHE_BUFFER = new byte[1024 << 5];

	EventManagerVadEmpty() {
		this("vad", "vad");
	}

	EventManagerVadEmpty(String pref) {
		this(pref, pref);
	}

	EventManagerVadEmpty(String prefInput, String prefOutput) {
		this.prefInput = prefInput;
		this.prefOutput = prefOutput;
	}

	@Override
	public void setOwner(EventManager owner) {
		this.mOwner = owner;
	}

	@Override
	public void registerListener(EventListener listener) {

	}

	@Override
	public void unregisterListener(EventListener listener) {

	}

	/**
	 * Any name other than start, data and stop publishes nothing, and params are never read.
	 */
	@Override
	public void send(String name, String params, final byte[] data,
			final int offset, final int length) {
		if (!name.contains(".")) {
			name = prefInput + "." + name;
		}

		// Start publishes start-calling, start-called and begin in that order, each carrying the
		// incoming data.
		if ((prefInput + ".start").equalsIgnoreCase(name)) {

			// publish start-calling
			EventManagerMessagePool.offer(mOwner, prefOutput
									+ ".start-calling", new JSONObject(), data,
							offset, length);
			// publish start-called immediately
			EventManagerMessagePool.offer(mOwner, prefOutput
									+ ".start-called", new JSONObject(), data,
							offset, length);
			EventManagerMessagePool.offer(mOwner, prefOutput
							+ ".begin", new JSONObject(), data, offset, length);
		}// end if start

		// Each chunk is passed on unchanged with detect set to 1.
		if ((prefInput + ".data").equalsIgnoreCase(name)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("detect", 1);
			EventManagerMessagePool.offer(mOwner, prefOutput
							+ ".data", new JSONObject(map), data, offset, length);
		}

		// Stop publishes end before stop-called, whose error 0 and desc ok report success.
		if ((prefInput + ".stop").equalsIgnoreCase(name)) {

			EventManagerMessagePool.offer(mOwner, prefOutput
							+ ".end", new JSONObject(), data, offset, length);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("error", 0);
			map.put("desc", "ok");
			// publish stop-called immediately
			EventManagerMessagePool.offer(mOwner, prefOutput
									+ ".stop-called", new JSONObject(map), data,
							offset, length);

		}// end if stop
	}// end fun send
}// end class
