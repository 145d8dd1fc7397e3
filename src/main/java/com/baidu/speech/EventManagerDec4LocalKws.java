/*
 * Runs local keyword spotting on a native engine as an event-driven sub-module. Named requests
 * come in through send, and results go back to the owner as prefixed events through
 * EventManagerMessagePool. A start request reads and verifies a license, sets engine parameters,
 * builds the grammar, initializes the engine with a resource file and resets it with the scene IDs
 * found in the grammar. While working, data requests feed PCM to the decoder; each hit is sent as
 * a partial result and cached, and stop flushes the decoder and reports the cached hits as one
 * finish. The over flag lets at most one finish or error out per instance.
 */
package com.baidu.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrNativeJniInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventManagerDec4LocalKws implements EventManagerSubModule {

	private static final String TAG = "EventManagerDec4Kws";
	private static final Logger logger = Logger.getLogger(TAG);
	
	/**
	 * Receiver of every event this module emits; setOwner must run before send, or offers go to
	 * null.
	 */
	private EventManager mOwner;
	/**
	 * True only between a fully successful start and the next stop, cancel or self-error; data and
	 * self-error requests are ignored while it is false.
	 */
	private boolean mWorking;
	/**
	 * Nothing in this class clears this flag, so once a finish or error has gone out, later ones
	 * from this instance are dropped.
	 */
	private boolean over;
	private EasrNativeJniInterface easr;
	/**
	 * Hits collected since the last start, in decode order; stop joins them into the final result.
	 */
	private ArrayList<JSONObject> mCachedResult;
	private Context context;

	public final String REQ_SELF_ERROR;
	
	private String prefInput, prefOutput;
	/**
	 * prefInput qualifies incoming request names and prefOutput prefixes every emitted event; the
	 * shorter constructors use "dec" for both.
	 */
	public EventManagerDec4LocalKws(Context context,String prefInput,String prefOutput) {
		easr = EasrFactory.makeJni();
		mCachedResult = new ArrayList<JSONObject>();
		this.context = context;
		this.prefInput = prefInput;
		this.prefOutput = prefOutput;
		REQ_SELF_ERROR = prefInput+".self-error";
	}

	public EventManagerDec4LocalKws(Context context) {
		this(context,"dec");
	}
	public EventManagerDec4LocalKws(Context context,String pref) {
		this(context, pref, pref);
	}


	@Override
	public void setOwner(EventManager owner) {
		mOwner = owner;
	}

	@Override
	public void registerListener(EventListener listener) {
	}

	@Override
	public void unregisterListener(EventListener listener) {
	}

	@Override
	public void send(String name, String params, byte[] data, int offset, int length) {
		// Bare names get the input prefix, so "start" is handled as "dec.start" with the default
		// prefix.
		if (!name.contains("."))
			name = prefInput + "." + name; //like asr.***

		try {
			send(name, TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params), data, offset, length);
		} catch (Exception e) {
			// Any failure becomes a single error event whose code comes from a "#<digits>," marker
			// in the exception text; for example "java.lang.Exception: #5, Other client side
			// errors..." gives "5", while "license not set!" has no marker and falls back to "7".
			if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL))
				logger.log(Level.WARNING, "send failed!", e);
			HashMap<String, Object> map = new HashMap<String, Object>();

			String desc = "" + e;
			Matcher matcher = Pattern.compile(".*?#(\\d+)[\t]*,.+").matcher(desc);

			map.put("error", matcher.find() ? matcher.group(1) : "7");
			map.put("desc", desc);
			map.put("-debug", "input(" + name + "," + params + ")");
			if (!over) {
				EventManagerMessagePool.offer(mOwner, prefOutput+".error", new JSONObject(map), null, 0, 0);
				over = true;
			}
		}
	}

	public void send(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
		if ((prefInput + ".start").equals(name)) {
			EventManagerMessagePool.offer(mOwner, prefOutput + ".start-calling");

			String licenseFile = params.optString("license");
			if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL))
				logger.info("license: " + licenseFile);
			if (TextUtils.isEmpty(licenseFile)) {
				throw new Exception("license not set!");
			}
			byte licenseData[] = new byte[32768];
			int licenseLength = 0;
			InputStream licIn = null;
			try {
				String tmp = licenseFile.contains("://") ? licenseFile : "file://" + licenseFile;
				Pattern regex = Pattern.compile("(.*?)://(.*)");
				Matcher regexMatcher = regex.matcher(tmp);
				if (regexMatcher.find()) {
					String schema = regexMatcher.group(1);
					String file = regexMatcher.group(2);
					if (schema.equalsIgnoreCase("file")) { //android file
						licIn = new FileInputStream(file);
					} else if (schema.equalsIgnoreCase("asset")) {
						String s = file.startsWith("/") ? "" : "/";
						licIn = getClass().getResourceAsStream("/assets" + s + file);
					} else if (schema.equalsIgnoreCase("res")) {
						licIn = getClass().getResourceAsStream(file);
					}
				}
				int x;
				while (-1 != (x = licIn.read(licenseData, licenseLength, licenseData.length - licenseLength))) {
					licenseLength += x;
				}
			} catch (Exception e1) {
				throw new Exception("license read failure! license=" + licenseFile, e1);
			} finally {
				if (licIn != null)
					licIn.close();
			}

			String appCode = params.optString("appid", "");
			String licenseStr = new String(licenseData);
			if(licenseStr.contains("acfcb9c8b0260") && licenseStr.contains("24a04d595472216df3905965643a36bdaffeedcfc0b35")){
				appCode = "1111";
			}

			AuthEasrHelper.verify(licenseData, licenseLength, appCode);

			// Set Param
			ArrayList<Integer> kwsParams = new ArrayList<Integer>();
			kwsParams.add(4);
			kwsParams.add(305);

			String strKwsParams = params.optString("kws-params", "");
			if (!TextUtils.isEmpty(strKwsParams)) {
				for (String s : strKwsParams.split(",")) {
					kwsParams.add(Integer.parseInt(s));
				}
			}

			for (int i = 0; i < kwsParams.size(); i += 2) {
				int key = kwsParams.get(i), val = kwsParams.get(i + 1);
				int r = easr.KWSSetParam(key, val);
				// Any negative return aborts the start; the outer send turns the exception into an
				// error event with code 7.
				if (r < 0) {
					throw new Exception("jni.KWSSetParam(" + key + "," + val + "): " + r);
				}
			}

			//##<word> : 自定义唤醒词
			//_SCENE_ID_ 自定义唤醒词ID
			String grammarParam = params.optString("grammar");
			JSONObject slots = params.optJSONObject("slot-data");

			// A missing grammar option arrives as an empty string, which parseGrammar returns
			// unchanged.
			String grammar = parseGrammar(grammarParam, slots);
			if(TextUtils.isEmpty(grammar)){
			}

			//###---service res file name
			String defResFile = String.format("%s/%s",context.getApplicationInfo().nativeLibraryDir, "libbd_easr_s1_merge_normal_20151216.dat.so");

			// The resource file is looked up in kws.res-file, then res-file, then falls back to
			// the file in the app's native library directory; it must exist before the engine is
			// initialized.
			String sFile = params.optString("kws.res-file", params.optString("res-file", defResFile));
			if(!new File(sFile).exists()){
				throw new Exception("bad res-file:"+sFile);
			}
			int initR = easr.KWSInitial(grammar, sFile, "", 0);
			if(initR < 0){
				throw new Exception("jni.KWSInitial(): "+initR);
			}

			//自定义唤醒词ID
			TreeSet<Integer> scenesSet = new TreeSet<Integer>();
			Pattern regex = Pattern.compile("_SCENE_ID_ +?(\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher regexMatcher = regex.matcher(grammar);
			while(regexMatcher.find()){
				scenesSet.add(Integer.parseInt(regexMatcher.group(1)));
			}

			//获得唤醒词ID列表
			ArrayList<Integer> scenesList = new ArrayList<Integer>(scenesSet);
			int[] scenes = new int[scenesSet.size()];
			for(int i = 0; i < scenes.length; i++){
				scenes[i] = scenesList.get(i);
			}

			int resetR = easr.KWSReset(scenes, scenes.length);
			if(resetR < 0){
				throw new Exception("jni.KWSReset(): "+resetR);
			}


			// Data and self-error events are acted on only after a start has fully succeeded. Hits
			// cached by an earlier session are dropped, so the stop result holds this session's only.
			mCachedResult.clear();
			mWorking = true;

			EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called");
		}

		if ((prefInput + ".stop").equals(name)) {
			EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-calling");

			// While not working, stop skips decoding and only frees the engine and acknowledges.
			JSONObject jsonCbk = new JSONObject();
			try
			{
				if (mWorking)
				{
						// The final decode call marks end of input, so the engine can report a
						// last hit from this call's data before the cache is read.
						continueKws(name, params, data, off, len, true);

						if (mCachedResult.size() == 0) {
							// With no hits, this exception skips the finish; the outer send
							// reports it as error 7 and stop-called is not emitted.
							throw new Exception("#7, No recognition result matched.");
						} else {
							StringBuilder sb = new StringBuilder();
							JSONArray _kws = new JSONArray();
							// The first item of each cached hit is appended in order, so hits "ab"
							// and "cd" give the single result "abcd", while origin_result keeps
							// only the first hit's JSON.
							for (int i = 0; i < mCachedResult.size(); ++i) {
								JSONObject obj = mCachedResult.get(i);
								sb.append(obj.getJSONObject("content").getJSONArray("item").getString(0));
								_kws.put(obj);
							}
							jsonCbk.put("results_recognition", new JSONArray().put(sb.toString().trim()));

							jsonCbk.put("origin_result", mCachedResult.get(0).toString());

							jsonCbk.put("error", 0);
							jsonCbk.put("desc", "success");
							jsonCbk.put("type", "finish");
						}

						EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", jsonCbk, null, 0, 0);

						if (!over) {
							EventManagerMessagePool.offer(mOwner, prefOutput + ".finish", jsonCbk, null, 0, 0);
							over = true; //要先触发finish,error则无效
						}

				}
			}
			finally
			{
				// The engine is freed and working cleared even when building the result throws.
				easr.KWSFree();
				mWorking = false;
			}
			EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called");
		}

		// Begin and end only acknowledge; they do no engine work.
		if ( (prefInput + ".begin").equals(name))
		{
			EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-calling");
			EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-called");
		}

		if ((prefInput + ".end").equals(name))
		{
			EventManagerMessagePool.offer(mOwner,prefOutput + ".end-calling");
			EventManagerMessagePool.offer(mOwner,prefOutput + ".end-called");
		}

		// Cancel frees the engine silently, with no finish or error event.
		if ((prefInput + ".cancel").equals(name)) {
			mWorking = false;
			easr.KWSFree();
		}

		if (mWorking) {


			if ((prefInput + ".data").equals(name)) {

				// Audio must come in whole blocks of 160 bytes (80 16-bit samples); 320 passes,
				// while 300 throws and is reported as error 7.
				if (len % 160 != 0) {
						throw new Exception("bad length");
				}

				continueKws(name, params, data, off, len, false);
			}

			// An externally raised error stops data handling and is passed on once with its own
			// params and payload.
			if (REQ_SELF_ERROR.equals(name))
			{
				mWorking = false;

				//送错误回调
				if (!over) {
					EventManagerMessagePool.offer(mOwner, prefOutput + ".error", params, data, off, len);
					over = true;
				}
			}
		}
	}

	private byte[] loadBytesFromUri(String uri) throws IOException {
		byte[] res = null;
		InputStream in = null;
		try {
			String tmp = uri.contains("://") ? uri : "file://" + uri;
			Pattern regex = Pattern.compile("(.*?)://(.*)");
			Matcher regexMatcher = regex.matcher(tmp);
			if (regexMatcher.find()) {
				String schema = regexMatcher.group(1);
				String file = regexMatcher.group(2);
				if (schema.equalsIgnoreCase("file")) { //android file
					in = new FileInputStream(file);
				} else if (schema.equalsIgnoreCase("asset")) {
					String s = file.startsWith("/") ? "" : "/";
					in = getClass().getResourceAsStream("/assets" + s + file);
				} else if (schema.equalsIgnoreCase("res")) {
					in = getClass().getResourceAsStream(file);
				}
			}

			byte data[] = new byte[32768];
			int x, length = 0;
			while (-1 != (x = in.read(data, length, data.length - length))) {
				length += x;
				// A full buffer is doubled, so the next read has room and a file of any size is read.
				if (length == data.length) {
					data = Arrays.copyOf(data, length * 2);
				}
			}
			res = new byte[length];
			System.arraycopy(data, 0, res, 0, length);
			return res;
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * The parameter is read as a URI when it contains "://", or when it is shorter than 1024
	 * characters and names an existing file; otherwise it is returned as inline grammar text. A
	 * loaded file is passed through KwsGrammar.swap and decoded as UTF-8.
	 */
	private String parseGrammar(String grammarParam, JSONObject slots) throws Exception {
		//load file or use param value directly
		if ((grammarParam.length() < 1024 && new File(grammarParam).exists())
				|| grammarParam.contains("://")) {
			try {
				byte[] raw = loadBytesFromUri(grammarParam);
				byte[] dst = KwsGrammar.swap(raw);
				grammarParam = new String(dst, "utf-8");

				if (slots != null) { //例如: <songtype> = 儿歌 | 童谣 | 故事 ;
					Iterator<String> it = slots.keys();
					while (it.hasNext()) {
						String key = it.next();
						JSONArray val = slots.getJSONArray(key);
						// Each slot key's rule is rebuilt from its values; {"songtype":["a","b"]}
						// yields "<songtype> = a |\r\n b |\r\n 占位符 ;\n". Every match from <key> to
						// the next semicolon on the same line is replaced, since '.' does not
						// cross line breaks.
						StringBuilder sb = new StringBuilder();
						sb.append(String.format("<%s> = ", key));
						for (int i = 0; i < val.length(); ++i) {
							String st = val.getString(i);
							sb.append(st + " |\r\n ");
						}
						sb.append("占位符 ;\n");
						grammarParam = grammarParam.replaceAll(String.format("<%s>.*?;", key), sb.toString());
					}
				}
			} catch (Exception e) {
				// The "#5," marker makes the outer send report error code 5.
				throw new Exception("#5, Other client side errors. bad grammar!", e);
			}
		}
		return grammarParam;
	}

	public void continueKws(String name, JSONObject params, byte[] data, int off, int len, boolean end) throws Exception {
		// An empty stop call with null data still works, because a zero length returns an empty
		// sample array before any copy.
		short[] tmp = byteToShortArray(data, off, len);
		byte[] content = new byte[2048]; // kws返回的content长度...
		int decodeR = easr.KWSDecode(tmp, tmp.length, content, end);
		// A positive return means a hit whose JSON text was written into content; trim strips the
		// unused zero bytes after it.
		if(decodeR > 0){
			//partial
			String strResult = new String(content).trim();
			JSONObject jsonResult = new JSONObject(strResult);
			HashMap<String, Object> map = new HashMap<String, Object>();
			//  {"content":{"item":["聂小倩"],"type":1},"results_recognition":["聂小倩"]}
			map.put("results_recognition", jsonResult.getJSONObject("content").getJSONArray("item"));
			map.put("origin_result", jsonResult);
			map.put("error", 0);
			map.put("desc", "success");
			map.put("type", "partial");
			// Each hit goes out at once as a partial result and is also cached, so several
			// wake-ups in one session all show up in the stop result.
			EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", new JSONObject(map), null, 0, 0);

			// 本地一次唤醒，可多次触发唤醒事件
			mCachedResult.add(jsonResult);

			if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL))
				logger.info("KWS Result: " + new String(content).trim());
		}
	}

	public static short[] byteToShortArray(byte[] byteArray, int off, int size) {
		if (size == 0) {
			return new short[0];
		}

		// Samples are read in the device's native byte order; an odd size drops the last byte, so
		// 320 bytes give 160 shorts.
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.nativeOrder());

		buffer.put(byteArray, off, size);
		// The put leaves the position at the end; clear rewinds it so the short view starts at the
		// first sample.
		buffer.clear();

		short[] shortArray = new short[size / 2];
		buffer.asShortBuffer().get(shortArray);

		return shortArray;
	}

}
