/*
 * Wraps the native voice-activity detector behind the EventManager sub-module interface. Each
 * event name is matched against the input prefix: "start" configures and initialises the detector,
 * "data" feeds PCM and reports detect results, and "stop" shuts it down. Results go to the owner
 * through EventManagerMessagePool under the output prefix, so setOwner must be called first or the
 * messages are dropped. The calledBegin and calledEnd flags carry state across calls between a
 * start and its stop.
 */
package com.baidu.speech;

import com.baidu.voicerecognition.android.LibFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 该类是 SDK 声音处理模块,需要把声音发送到 Mfe 进行处理
 */

public class EventManagerMfe implements EventManagerSubModule{

    /**
     * 输入事件前缀,取决于VAD的实现方式,ASR|VAD 均可
     */
    private String prefInput;


    /**
     * 输出事件前缀
     */
    private String prefOutput;

    /**
     * Mfe JNI
     */
    private final LibFactory.JNI jni = LibFactory.create(1);

    private static final String TAG = "EventManagerMfe";

    private static final Logger logger = Logger.getLogger(EventManagerMfe.class.getSimpleName());

    /**
     * 事件分发的 owner
     */
    private EventManager mOwner;

    /**
     * 用于 给 LibFactory.JNI getCallback 的缓存
     */
    private final static byte[] CACHE_BUFFER = new byte[32768];

    /**
     * With the no-arg constructor both prefixes are "vad", so "vad.start" in produces
     * "vad.start-called" out.
     */
    EventManagerMfe(String prefInput, String prefOutput) {
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;
    }

    EventManagerMfe(){
        this("vad", "vad");
    }

    EventManagerMfe(String pref){
        this(pref, pref);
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

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        // For example, "start" becomes "vad.start" with the default prefix. The comparisons below
        // ignore case.
        if (!name.contains(".")) {
            // 如果没输入事件前缀, 那么自动添加输入事件的前缀
            name = prefInput+"."+name;
        }
        if((prefInput + ".start").equalsIgnoreCase(name)){
            //发送事件
            EventManagerMessagePool.offer(mOwner, prefOutput+".start-calling", new JSONObject(), data, offset, length);
            // Exiting first lets a repeated start reinitialise the detector with fresh parameters.
            jni.Exit();

            // 配置 mfe 参数
            for (int i = 0; i < mfeInputParams.length; i += 2) {
                int key = mfeInputParams[i];
                int val = mfeInputParams[i + 1];
                jni.SetParam(key, val);
            }
            jni.Init();
            calledBegin = false;
            calledEnd = false;
            //发送事件
            EventManagerMessagePool.offer(mOwner, prefOutput+".start-called", new JSONObject(), data, offset, length);


        }
        if( (prefInput + ".data").equalsIgnoreCase(name)){
            // An odd byte count drops the last byte: 5 bytes give 2 shorts.
            short [] shorts = byteToShortArray(data, offset, length);
            jni.SendData(shorts, shorts.length);
            // copyOfRange pads with zeros when there are fewer than 20 samples, so short chunks
            // log trailing zeros.
            logger.info("mfe SendData: "+ Arrays.toString(Arrays.copyOfRange(shorts, 0, 20)));
            int detect = jni.Detect();
            logger.info("mfe Detect: "+ detect);
            // begin goes out only the first time Detect returns 1, and end only the first time it
            // returns 2. Start clears both flags, so each fires at most once per session. Within
            // one chunk the order is begin, data, end.
            if(!calledBegin && detect == 1){
                EventManagerMessagePool.offer(mOwner, prefOutput+".begin", new JSONObject(), data, offset, length);
                // Fills a static buffer shared by all instances; this class does not read its
                // contents.
                jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);
                calledBegin = true;
            }

            // 发送数据
            HashMap<String,Object> map = new HashMap<String, Object>();
            map.put("detect", detect);
            EventManagerMessagePool.offer(mOwner, prefOutput+".data", new JSONObject(map), data, offset, length);

            if(!calledEnd && detect == 2){
                EventManagerMessagePool.offer(mOwner, prefOutput+".end", new JSONObject(), data, offset, length);
                jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);
                calledEnd = true;
            }

            jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);

            lastDetect = detect;
        }
        if( (prefInput + ".stop").equalsIgnoreCase(name)){
            jni.Exit();
            // If begin fired but end never did, an end is sent here, so listeners always get a
            // matching end before "stop-called".
            if(calledBegin && !calledEnd){
                EventManagerMessagePool.offer(mOwner, prefOutput+".end", new JSONObject(), data, offset, length);
                calledEnd = true;
            }
            HashMap<String,Object> map = new HashMap<String, Object>();
            map.put("error", 0);
            map.put("desc", "ok");
            EventManagerMessagePool.offer(mOwner, prefOutput+".stop-called", new JSONObject(map), data, offset, length);

        }

    }

    int[] mfeSearchParams =new int[]{
            8,0,
            10,0,
            11,1,
            12,0,
            14,0,
            13,16000,
            14,4,
    };
    // mfe 参数, 按 key,value 成对排列
    int [] mfeInputParams = new int[]{
        1,250,
        2,(int)(7.5*250f),
        3,10,
        4,5,
        8,0,
        10,1,13,16000,14,4,     16,5,21,1
    };
    static{
        // A load failure is only printed, and the first later call into the JNI fails instead.
        try {
            System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
        }catch (Exception | UnsatisfiedLinkError e){
            e.printStackTrace();
        }

    }

    int lastDetect = 0;
    boolean calledBegin;
    boolean calledEnd;
    /**
     * Reads size bytes from byteArray at off in the platform's native byte order, two bytes per
     * short. For example, size 4 gives 2 shorts, and size 0 returns an empty array without
     * touching byteArray.
     */
    public static short[] byteToShortArray(byte[] byteArray, int off,  int size) {


        short[] shortArray = {};
        if(size==0) return shortArray;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(byteArray,off,size);
        ((Buffer)buffer).clear();
        shortArray= new short[size / 2];
        buffer.asShortBuffer().get(shortArray);
        return shortArray;
    }
}
