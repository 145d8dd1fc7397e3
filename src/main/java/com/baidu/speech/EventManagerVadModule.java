/*
 * Segments incoming audio with the native EASR segmenter and relays only speech to its owner as
 * begin, data and end events under the output prefix. A start message loads the resource file and
 * resets the per-session flags and cache. Each data message is converted to 16-bit samples and
 * passed to AudioSegDetect, whose start and end values decide whether the chunk is cached,
 * forwarded or closes the utterance. Stop and cancel free the segmenter. The native interface and
 * its ready flag are static, so every instance shares one segmenter, and a start in one instance
 * frees another's.
 */
package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrNativeJniInterface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class EventManagerVadModule implements EventManagerSubModule {
	private EventManager mOwner;
	private String prefInput;
	private String prefOutput;
	private Context context;

	private static final String TAG = "EventManagerVadModule";
	private static final Logger logger = Logger.getLogger(TAG);

	private static final byte[] CACHE_BUFFER = new byte[1024 << 5];
	
	private static final EasrNativeJniInterface easr = EasrFactory.makeJni();
	
	private static volatile boolean mModelVadInited;

	EventManagerVadModule(Context context, String prefInput, String prefOutput) {
		this.context = context;
		this.prefInput = prefInput;
		this.prefOutput = prefOutput;
	}

	EventManagerVadModule(Context context) {
		this(context, "vad", "vad");
	}

	EventManagerVadModule(Context context, String pref) {
		this(context, pref, pref);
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
	 * Entry point for string params. Any exception, from parsing or from the JSON overload,
	 * becomes a .error event instead of propagating. The code is taken from a "#digits," marker in
	 * the exception text, or is 7 when none is found. For example "java.lang.Exception: #6, No
	 * speech input. AudioSegDecode=-4" yields 6, while "bad res-file:/x" yields 7.
	 */
	@Override
	public void send(String name, String params, final byte[] data,
			final int offset, final int length) {
		try {
			JSONObject json = new JSONObject(params);
			send(name, json, data, offset, length);
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.DEBUG)
					|| logger.isLoggable(Level.ALL)) {
				logger.log(Level.WARNING, "", e);
			}

			EventManagerMessagePool.offer(mOwner, prefOutput + ".error", new JSONObject(
					new HashMap<String, String>() {
						{
							String desc = "" + e;
							Pattern p = Pattern
									.compile(".*?#(\\d+)[\t]*,.+");
							Matcher m = p.matcher(desc);
							put("error", m.find() ? m.group(1) : "7");
							put("desc", desc);
						}
					}).toString(), data, offset, length);
		}
	}// end fun send

	/**
	 * mAccept gates data messages. calledStart and calledEnd record whether begin and end were
	 * published for the current utterance.
	 */
	private boolean mAccept;
	private boolean calledStart;
	private boolean calledEnd;
	/**
	 * Chunks seen before speech begins, replayed once it does so its start is not lost.
	 */
	private LinkedList<byte[]> caches = new LinkedList<>();
	// 0: ignore the vad timeout, recognize until manual stop
	private static final int VAD_ENDPOINT_TIMEOUT_IGNORE = 0;
	private static final int VAD_ENDPOINT_TIMEOUT_DEFAULT = 8000;
	private int mVadEndPointTimeOut = VAD_ENDPOINT_TIMEOUT_DEFAULT;
	
	
	/**
	 * Names are matched by substring, so one name can hit several branches, which run in the order
	 * start, stop, cancel, data.
	 */
	public void send(String name, JSONObject params, final byte[] data,
			final int offset, final int length) throws Exception {
		if (!name.contains(".")) {
			name = prefInput + "." + name;
		}

		if (name.contains("start")) {
			// publish start-calling
			EventManagerMessagePool.offer(mOwner, prefOutput + ".start-calling");
			
			String defResFile = String.format("%s/%s",context.getApplicationInfo().nativeLibraryDir,"libbd_easr_s1_merge_normal_20151216.dat.so");
			// vad.res-file wins over res-file, and both fall back to the file in the native
			// library directory.
			String resFilePath = params.optString("vad.res-file", params.optString("res-file", defResFile));
			
			// Only 0 is treated specially; any other value lets a no-speech result end the
			// session.
			mVadEndPointTimeOut = params.optInt("vad.endpoint-timeout", VAD_ENDPOINT_TIMEOUT_DEFAULT);

			if (!new File(resFilePath).exists()) {
				throw new Exception("bad res-file:" + resFilePath);
			}

			// The segmenter is freed before it is reinitialised. The flag stays false until init
			// succeeds, so data arriving meanwhile is skipped.
			easr.AudioSegFree();
			mModelVadInited = false;
			int r = easr.AudioSegInitial(resFilePath, 0);
			if (r != 0) {
				throw new Exception("AudioSegInitial=" + r);
			}
			mModelVadInited = true;

			mAccept = true;
			calledStart = false;
			calledEnd = false;
			caches.clear();
			EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called");
		}// end if start

		if (name.contains("stop")) {
			// An utterance that began but never ended still gets its end event before the stop
			// events.
			if (calledStart && !calledEnd) {
				Map<String, Object> map = new HashMap<String, Object>();
				EventManagerMessagePool.offer(mOwner, prefOutput + ".end", new JSONObject(map), data, offset, length);
				calledEnd = true;
			}
			
			EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-calling");
			easr.AudioSegFree();
			mModelVadInited = false;
			mAccept = false;
			EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called");
		}// end if stop

		if (name.contains("cancel")) {
			// publish cancel-calling
			EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-calling");
			easr.AudioSegFree();
			mModelVadInited = false;
			mAccept = false;
			// publish cancel-called
			EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-called");
		}// end if cancel

		if (name.contains("data")) {
			if (!mAccept) {
				logger.warning(String.format("mAccept=%s, skip message %s", name, params));
			} else if (!mModelVadInited) {
				logger.warning(String.format("mModelVadInited=%s, skip message %s", mModelVadInited, name + ", " + params));
			} else {

				// The copy is what gets cached and forwarded, so it does not share the caller's
				// array.
				byte[] copy = Arrays.copyOfRange(data, offset, offset + length);
				
				int shortLen = length / 2;
				short[] shorts = new short[shortLen];
				ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts, 0, shortLen);
				// The result is read as two integers separated by a space, start then end.
				String seg = easr.AudioSegDetect(shorts, shorts.length, false);
				String[] arr = seg.split(" ");
				int start = Integer.parseInt(arr[0]);
				int end = Integer.parseInt(arr[1]);
				
				// -4 reports no speech input. With timeout 0 it is treated as still waiting;
				// otherwise data is refused from now on and the #6 error is raised.
				if (start == -4) {
					if (mVadEndPointTimeOut == VAD_ENDPOINT_TIMEOUT_IGNORE) {
						start = -1;
					} else {
						mAccept = false;
						throw new Exception("#6, No speech input. " + "AudioSegDecode=" + start);
					}
				}
				
				// No speech yet: only the last 12 chunks are kept, so a 13th chunk evicts the
				// oldest.
				if (start == -1 && end == -1) {
					caches.add(copy);
					while (caches.size() > 4 * 3) {
						caches.removeFirst();
					}
				} else if (start > -1 && end == -1) {
					if (!calledStart) {
						EventManagerMessagePool.offer(mOwner, prefOutput+".begin", new JSONObject(), data, 0, data.length);
						while (caches.size() > 0) {
							byte[] dd = caches.removeFirst();
							EventManagerMessagePool.offer(mOwner, prefOutput + ".data", new JSONObject(), dd, 0, dd.length);
						}
						
						calledStart = true;
					}

					EventManagerMessagePool.offer(mOwner, prefOutput + ".data", new JSONObject(), copy, 0, length);
				} else if (start > -1 && end > -1) {
					if (!calledEnd) {
						Map<String, Object> map = new HashMap<String, Object>();
						EventManagerMessagePool.offer(mOwner, prefOutput + ".end", new JSONObject(map), data, offset, length);
						calledEnd = true;
					}

					caches.clear();
					calledStart = false;
					calledEnd = false;
				}
			}
		}
	}
}
