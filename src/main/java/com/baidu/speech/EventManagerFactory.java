/*
 * Builds EventManager instances by module name and supplies the Handler-based managers behind
 * them. For speech recognition, ConsoleEventManager turns send() calls into Console sessions and
 * polls each session every 100 ms on its Handler's thread, turning Console messages into JSON
 * listener events. AbsStreamManager gives subclasses the same single-thread model: send() is
 * re-posted to the Handler and then handled by sendOnUiThread, and publishEvent() delivers to
 * listeners on that same thread. SlotsEventManager uploads a hot-word list over HTTP on a
 * background thread and reports the outcome as a "slot.finish" event.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.voicerecognition.android.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建 EventManager 的工厂类
 */
public class EventManagerFactory {

    /**
     * Shared by the nested managers, including the slot uploader's progress and error logging.
     */
    public static final Logger logger = Logger.getLogger(EventManagerFactory.class.getSimpleName());
    public static final String TAG ="EventManagerFactory";
    /**
     * 工厂方法获取一个EventManager
     *
     * @param context Android Activity的Context
     * @param name    SDK功能模块: asr 语音识别, wp 唤醒词, slot 定制热词上传
     */
    public static final EventManager create(Context context, final String name) {
        return create(context, name, null);
    }

    /**
     * 工厂方法获取一个EventManager
     *
     * @param context Android Activity的Context
     * @param name    SDK功能模块: asr 语音识别, wp 唤醒词, slot 定制热词上传
     * @param apiVersion API版本
     *                   2.1 : 使用定制热词 和定制合法词 功能
     *                   其他(null): 使用 Console 实现
     */
    public static final EventManager create(Context context, final String name, String apiVersion) {
        // Runs before the name is checked, so it happens even for names that return null.
        AuthEasrHelper.init(context);
        EventManager eventManager = null;
        // "asr" gives EventManagerAsrWrapper only when apiVersion is exactly "2.1"; a null or any
        // other version gives ConsoleEventManager. "tts" and any unrecognised name leave
        // eventManager null, so the caller gets null.
        if ("asr".equals(name)) {
            if (null != apiVersion && (apiVersion.equals("2.1"))) {
                eventManager = new EventManagerAsrWrapper(context);
            }else{
                eventManager = new ConsoleEventManager(context);
            }
        }
        else if("tts".equals(name)){
        }
        else if("wp".equals(name)){
            eventManager = new EventManagerSVAILTriggerWord(context);
        }
        else if("slot".equals(name)){
            eventManager = new SlotsEventManager(context);
        }
        return eventManager;
    }

    /**
     * 基于线程Handler的EventManager
     */
    static class ConsoleEventManager implements EventManager ,Runnable {

        /**
         * Starts one recognition session per "asr.start"; session holds the most recent one, and
         * run() polls it.
         */
        private final Console console;

        /**
         * Bound to the looper of the thread that constructs the manager, so sends, polling and
         * listener callbacks all run on that one thread.
         */
        private final Handler handler = new Handler(Looper.myLooper());

        private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

        private Console.Session session;

        ConsoleEventManager(Context context) {
            this.console = new ConsoleImpl(context);
            // Starts the polling loop in run(), which reschedules itself until a session's exit.
            handler.post(this);
        }


        @Override
        public void send(final String name, final String params, final byte[] data, final int offset, final int length) {
            // 确保所有的 Handler 都运行在同一个線程
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 发出 start
                    if ("asr.start".equals(name)) {
                        // 进入 console
                        try {
                            // Every JSON value becomes a string extra. For example {"pid":1536}
                            // gives the extra "pid" = "1536"; null or empty params are treated as
                            // "{}".
                            Intent data = new Intent();
                            JSONObject json = new JSONObject(TextUtils.isEmpty(params) ? "{}" : params);

                            for (Iterator iter = json.keys(); iter.hasNext(); ) {
                                String key = "" + iter.next();
                                String val = "" + json.opt(key);
                                data.putExtra(key, val);
                            }
                            // A new start replaces session, so later stop and cancel calls and
                            // polling act only on the newest session.
                            session = console.enter(data);
                            // polling stops at a session's exit, so each start resumes it
                            handler.post(ConsoleEventManager.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                JSONObject bundle = new JSONObject();
                                //非识别过程中出现错误  特殊处理
                                wrapFinishEventForError(bundle,e);
                                // These error events are named "finish" and "exit", not
                                // "asr.finish" and "asr.exit". So the "asr.exit" check in
                                // publishEvent does not match them and polling is not removed.
                                publishEvent("finish",bundle.toString(), null, 0, 0);
                                publishEvent("exit",bundle.toString(), null, 0, 0);
                            } catch (JSONException e1) {
                                throw new UnsupportedOperationException("create json fail",e);
                            }
                        }
                    } else if ("asr.stop".equals(name)) {
                        if (session != null) {
                            // Stop and cancel differ only in the boolean passed to
                            // Console.Session.cancel. Both are ignored before the first start.
                            session.cancel(false);
                        }
                    } else if ("asr.cancel".equals(name)) {
                        if (session != null) {
                            session.cancel(true);
                        }
                    } else {
                        // The exception is thrown inside the posted Runnable on the handler
                        // thread, not back to the caller of send().
                        throw new IllegalArgumentException("bad event: " + name);
                    }
                }
            });
        }

        @Override
        public void registerListener(EventListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(EventListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        /**
         * Delivery is posted rather than direct, so listeners see events in posting order and only
         * after the current run() pass finishes. The listener lock is held during each callback.
         */
        protected void publishEvent(final String name, final String params, final byte[] data, final int offset, final int length) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (EventListener listener : listeners) {
                            listener.onEvent(name, params, data, offset, length);
                        }
                        // The posted delivery runs after run() has already re-posted itself with
                        // postDelayed. Removing callbacks here therefore cancels that pending poll
                        // after the exit event.
                        if ("asr.exit".equals(name)) {
                            // stops the polling in run()
                            handler.removeCallbacks(ConsoleEventManager.this);

                        }
                    }
                }
            });
        }


        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Drops any poll already queued so that run() is never scheduled twice, for example
            // when a start posts it while a delayed poll is still pending.
            handler.removeCallbacks(this);
            // 更新状态,发送事件
            try {
                // Drains every message queued now; a null msg() means nothing more is waiting, and
                // the next poll comes 100 ms later.
                while (session != null ) {
                    Console.Msg msg = session.msg();
                    // 无消息则返回
                    if (msg == null) {
                        break;
                    }
                    String key = msg.getKey();
                    Object val = msg.getValue();
                    JSONObject map = new JSONObject();

                    // The Console key "enter" is published as "asr.enter", and "exit" further down
                    // as "asr.exit"; the other keys keep their names.
                    if ("enter".equals(key)) {
                        publishEvent("asr.enter", map.toString(), null, 0, 0);
                    }
                    // 通知 UI ready
                    if ("asr.ready".equals(key)) {
                        publishEvent("asr.ready", map.toString(), null, 0, 0);
                    }
                    // 通知 UI 检测到声音
                    if ("asr.begin".equals(key)) {
                        publishEvent("asr.begin", map.toString(), null, 0, 0);
                    }

                    // 音量通知, UI 渲染录音声量等
                    if ("asr.volume".equals(key)) {
                        Long volume = (Long)val;
                        map.put("volume", volume);
                        publishEvent("asr.volume", map.toString(), null, 0, 0);
                    }

                    // 录音数据, 可用于保存到 pcm文件等
                    if ("asr.audio".equals(key)) {
                        byte[] bytes = (byte[]) val;
                        // The whole byte array is passed, with offset 0 and length bytes.length.
                        publishEvent("asr.audio", map.toString(), bytes, 0, bytes.length);
                    }

                    // 检测到 音频结束
                    if ("asr.end".equals(key)) {
                        publishEvent("asr.end", map.toString(), null, 0, 0);
                    }
                    // 部分结果
                    if ("asr.partial".equals(key)) {
                        Bundle bundle = (Bundle) val;
                        if (bundle != null) {
                            for (String bKey : bundle.keySet()) {
                                Object bVal = bundle.get(bKey);
                                // Any Collection value is stored under "results_recognition",
                                // whatever its Bundle key, so if several keys hold collections the
                                // last one iterated wins. "origin_result" is parsed from its
                                // string form into a nested JSON object.
                                if (bVal instanceof Collection<?>){
                                    map.put("results_recognition", new JSONArray((Collection<?>)bVal));
                                }else {

                                    if (bKey.equals("origin_result")) {
                                        JSONObject ori = new JSONObject(bVal.toString());
                                        map.put("origin_result", ori);
                                    } else {
                                        map.put(bKey, bVal);
                                    }
                                }
                            }
                        }
                        publishEvent("asr.partial", map.toString(), null, 0, 0);
                    }
                    // 识别完成结果
                    if ("asr.finish".equals(key)) {
                        // A Bundle counts as success (error 0). Anything else is treated as an
                        // error, and its code is read from a leading "#<digits>," in the message.
                        if (val instanceof Bundle) {
                            map.put("error", 0);
                            map.put("desc", "success");
                            Bundle bundle = (Bundle) val;
                            for (String bKey : bundle.keySet()) {
                                Object bVal = bundle.get(bKey);
                                if (bVal instanceof Collection<?>){
                                    map.put("results_recognition", new JSONArray((Collection<?>)bVal));
                                }else {

                                    if (bKey.equals("origin_result")) {
                                        JSONObject ori = new JSONObject(bVal.toString());
                                        map.put("origin_result", ori);
                                    } else {
                                        map.put(bKey, bVal);
                                    }
                                }
                            }
                        } else {
                            // 当识别引擎错误时 返回值为 异常栈
                            Throwable t = val instanceof Throwable ?((Throwable) val) : new Exception("#7, No recognition result matched.,reason: -3005,non expected results: "+val);
                            String str = "" + t.getMessage();
                            Pattern p = Pattern.compile("^#(\\d+)[\t]*,.+");
                            Matcher m = p.matcher(str);
                            //7代表音频没有识别的结果异常
                            int errorCode = 7;
                            // For example, "#3, network error" gives errorCode 3; a message
                            // without the "#n," prefix keeps the default 7.
                            if (m.find()) {
                                errorCode = Integer.parseInt(m.group(1));
                            }
                            map.put("error", errorCode);
                            map.put("desc", t.getMessage());
                        }
                        publishEvent("asr.finish", map.toString(), null, 0, 0);
                    }
                    // 资源释放
                    if ("exit".equals(key)) {
                        publishEvent("asr.exit", map.toString(), null, 0, 0);
                    }
                }
            } catch (Exception e) {
                // Rethrowing skips the postDelayed below, so polling stops after a message fails
                // to convert.
                throw new IllegalArgumentException("handle console msg error", e);
            }
            // Reschedules itself every 100 ms until an "asr.exit" delivery or finalize removes it.
            handler.postDelayed(this, 100);
        }


        /**
         * Parses the error code with the same rule as the finish branch of run(). A null throwable
         * becomes a synthetic "#7," message, and a message without the prefix, such as a
         * JSONException's, also gives 7.
         */
        final void wrapFinishEventForError(JSONObject bundle, Throwable val)
                throws JSONException {
            // 当识别引擎错误时 返回值为 异常栈
            Throwable t = val ;
            if(t == null){
                t = new Exception("#7, No recognition result matched.,reason: 0x20003,non expected results: "+val);
            }
            String str = "" + t.getMessage();
            Pattern p = Pattern.compile("^#(\\d+)[\t]*,.+");
            Matcher m = p.matcher(str);
            //7代表音频没有识别的结果异常
            int errorCode = 7;
            if (m.find()) {
                errorCode = Integer.parseInt(m.group(1));
            }
            bundle.put("error", errorCode);
            bundle.put("desc", t.getMessage());
        }
    }

    /**
     * 基于线程Handler的EventManager
     */
    static abstract class AbsStreamManager implements EventManager {

        /**
         * Created on the constructing thread's looper; subclasses inherit this single-thread
         * delivery.
         */
        private final Handler handler = new Handler(Looper.myLooper());
        private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

        AbsStreamManager(Context context) {
        }

        /**
         * Final, so subclasses only implement sendOnUiThread, which always runs on the handler
         * thread.
         */
        @Override
        public final void send(final String name, final String params, final byte[] data, final int offset, final int length) {

            // 确保所有的 Handler 都运行在同一个線程
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnUiThread(name, params, data, offset, length);
                }
            });
        }

        abstract void sendOnUiThread(final String name, final String params, final byte[] data, final int offset, final int length);


        @Override
        public final void registerListener(EventListener listener) {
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
         * A null params is replaced with "{}" so that listeners always receive a JSON object
         * string.
         */
        protected final void publishEvent(final String name, final String params, final byte[] data, final int offset, final int length) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (EventListener listener : listeners) {
                            listener.onEvent(name, params == null ? new JSONObject().toString() : params, data, offset, length);
                        }
                        if ("asr.exit".equals(name)) {
                            handler.removeCallbacks(this);

                        }
                    }
                }
            });
        }

    }

    /**
     * 基于线程Handler的EventManager
     */
    static class TtsEventManager extends AbsStreamManager {

        TtsEventManager(Context context) {
           super(context);
        }

        @Override
        void sendOnUiThread(String name, String params, byte[] data, int offset, int length) {
            // Only "start" is checked here, and the branch has no statements, so every event is
            // ignored.
            if ("start".equals(name)) {
                ;
            }
        }
    }

    static class SlotsEventManager extends AbsStreamManager {


        /**
         * Needed by the upload thread for the device ID, shared preferences and string resources.
         */
        Context mContext ;

        SlotsEventManager(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        void sendOnUiThread(final String name, final String params, final byte[] data, int offset, int length) {
            // Only "slot.start" is handled; other names are ignored without any event. The upload
            // runs on a new thread so the handler thread is not blocked by network I/O.
            if ("slot.start".equals(name)) {
                logger.log(Level.FINE, name);
                new Thread() {
                    @Override
                    public void run() {
                        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");
                        HashMap<String,Object> map = new HashMap<String, Object>();
                        try {
                            JSONObject json = new JSONObject(params);
                            // Shadows the event name: from here on, name is the slot name from
                            // params.
                            String name = json.getString("name");
                            String strWords = json.getString("words");
                            // 词语分隔符为 ,号
                            String [] words = strWords.split(",");

                            JSONObject obj = new JSONObject();
                            obj.put("slot_name",name);
                            JSONArray values = new JSONArray();
                            if(words != null){
                                for(String word : words){
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("name",word);
                                    // 定制热词默认权重为100
                                    tmp.put("frequency",100);
                                    values.put(tmp);
                                }
                            }
                            obj.put("slot_value",values);

                            String uid = Device.getDeviceID(mContext);
                            String sn = UUID.randomUUID().toString();
                            String content = obj.toString();
                            // A saved "speech_slot_url" preference overrides the URL in the app
                            // resource; "?version=1" is always appended.
                            HttpPost post = new HttpPost(android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getString("speech_slot_url", mContext.getString(com.baidu.research.talktype.R.string.speech_slot_url))+"?version=1");
                            List < BasicNameValuePair > parameters = new  ArrayList < BasicNameValuePair > ();
                            parameters.add(new BasicNameValuePair("uid", uid));
                            // Each upload sends a fresh random UUID as "glb", so two uploads never
                            // share an identifier.
                            parameters.add(new BasicNameValuePair("glb", sn));
                            parameters.add(new BasicNameValuePair("content", content));
                            HttpEntity entity = new UrlEncodedFormEntity(parameters, "utf-8");
                            post.setEntity(entity);
                            // 执行 post, 获取服务器返回的字符串
                            ResponseHandler<String> handler = new BasicResponseHandler();
                            // BasicResponseHandler throws on a non-2xx status; like any parse or
                            // I/O failure here, that is reported below as error -1.
                            String str = httpClient.execute(post, handler);

                            JSONObject res = new JSONObject(str);
                            // Only result.err_no is read: 0 gives desc "success", and any other
                            // value gives "fail" with that number as error.
                            int errno = res.getJSONObject("result").getInt("err_no");
                            map.put("error",errno);
                            map.put("desc", errno == 0? "success" : "fail");

                            logger.info("slot uplad, server response : "+ res);
                        } catch (Exception e) {
                            // desc carries the exception's toString(), for example its class name
                            // and message.
                            map.put("error",-1);
                            map.put("desc", e+"");
                            e.printStackTrace();
                            logger.log(Level.WARNING,"slot upload, error",e);
                        }

                        // 更新状态, 上传定制热词结束
                        publishEvent("slot.finish", new JSONObject(map).toString(), null, 0, 0);
                        httpClient.close();

                    }
                }.start();


            }


        }
    }
}
