/*
 * Builds an Android Intent that carries speech recognition settings, plus a growing string of
 * command-line style flags. Most setters either put an extra straight into a private Intent or
 * append a " --name value" flag to argsBuilder. getIntent finishes the job: it picks the "vad"
 * extra from vadEnabled, vad_version and the "prop" extra, then attaches the accumulated flags as
 * "args". getProtocol and getPid compute a protocol number and a product id from the resource
 * type, text, NLU flag, speech mode and language. Because setResourceType computes its protocol at
 * call time, setText, enableNLU and setSpeechMode must come before it to take effect.
 */
package com.baidu.voicerecognition.android;

import android.content.Intent;
import android.media.AudioRecord;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class VoiceRecognitionConfig {
    private static final String TAG = "VoiceRecognitionConfig";

    // 指定的语言 "language"
    public static final String LANGUAGE_CHINESE = "cmn-Hans-CN";

    public static final String LANGUAGE_CANTONESE = "yue-Hans-CN";

    public static final String LANGUAGE_ENGLISH = "en-GB";

    public static final String LANGUAGE_SICHUAN = "sichuan-Hans-CN";

    /**
     * VAD library selectors that getIntent compares with vad_version. MFE_VAD_LIB chooses "input"
     * or "search" from the prop, LW_VAD_LIB makes getIntent throw, and NO_VAD_LIB gives "touch".
     */
    public static final int LW_VAD_LIB = 2;

    public static final int MFE_NO_VAD = 0;
    public static final int MFE_IS_VAD = 1;

    public static final int MFE_VAD_LIB = 1;

    public static final int MFE_NO_COMPRESS = 0;
    public static final int MFE_IS_COMPRESS = 1;

    public static final int NO_VAD_LIB = 3;

    /**
     * Category codes stored as the "prop" extra by setProp; getIntent only tests whether the prop
     * matches PROP_INPUT.
     */
    public static final int PROP_APP = 10003; // 应用

    public static final int PROP_ASSISTANT = 10058; // 生活助手

    public static final int PROP_CAR = 10053; // 车辆
    public static final int PROP_CATERING = 10054; // 餐饮

    public static final int PROP_FINANCE = 10055; // 金融
    public static final int PROP_GAME = 10056; // 游戏
    public static final int PROP_HEALTH = 10007; // 健康
    public static final int PROP_INPUT = 20000; // 输入法

    public static final int PROP_MAP = 10060; // 地图导航
    public static final int PROP_MEDICAL = 10052; // 医疗

    public static final int PROP_MUSIC = 10001; // 音乐

    public static final int PROP_PHONE = 10008; // 电话

    public static final int PROP_RECIPES = 10057; // 菜谱

    public static final int PROP_SEARCH = 10005; // 搜索

    public static final int PROP_SHOPPING = 10006; // 购物
    public static final int PROP_SONG = 10009; // 歌词

    public static final int PROP_VIDEO = 10002; // 视频

    public static final int PROP_WEB = 10004; // web

    /**
     * Resource types that getProtocol maps to protocol numbers; RESOURCE_TYPE_INIT (10000) marks
     * "not chosen yet" and matches none of them.
     */
    public static final int RESOURCE_TYPE_AUDIO_DA = 8;

    public static final int RESOURCE_TYPE_NLU = 1;
    public static final int RESOURCE_TYPE_NONE = 0;
    public static final int RESOURCE_TYPE_POST = 4;
    public static final int RESOURCE_TYPE_TALK = 9;
    public static final int RESOURCE_TYPE_WISE = 2;
    public static final int RESOURCE_TYPE_WISE_NLU = 3;

    /**
     * setSampleRate accepts only these two rates and rejects every other value.
     */
    public static final int SAMPLE_RATE_16K = 16000;

    public static final int SAMPLE_RATE_8K = 8000;
    /**
     * setSpeechMode and getPid branch only on these two modes.
     */
    public static final int SPEECHMODE_MULTIPLE_SENTENCE = 1;
    public static final int SPEECHMODE_SINGLE_SENTENCE = 0;
    /**
     * Intent extra keys; all of them are private, so callers reach them only through the setters
     * below.
     */
    private static final String EXTRA_CITY_ID = "city_id";
    private static final String EXTRA_CONTACT = "contact";


    private static final String EXTRA_INFILE = "infile";
    private static final String EXTRA_LANGUAGE = "language"; // 指定的语言
    private static final String EXTRA_LICENSE_FILE_PATH = "license-file-path";
    private static final String EXTRA_NLU = "nlu";
    private static final String EXTRA_OFFLINE_ASR_BASE_FILE_PATH = "asr-base-file-path";
    private static final String EXTRA_OFFLINE_LM_RES_FILE_PATH = "lm-res-file-path";
    private static final String EXTRA_OFFLINE_SLOT_APP = "app";
    private static final String EXTRA_OFFLINE_SLOT_ARTIST = "artist";
    private static final String EXTRA_OFFLINE_SLOT_DATA = "slot-data";
    private static final String EXTRA_OFFLINE_SLOT_NAME = "name";
    private static final String EXTRA_OFFLINE_SLOT_SONG = "song";
    private static final String EXTRA_OFFLINE_SLOT_USERCOMMAND = "usercommand";
    private static final String EXTRA_OUTFILE = "outfile";
    private static final String EXTRA_PROP = "prop";
    private static final String EXTRA_PUNCTUATION = "disable-punctuation";
    private static final String EXTRA_SAMPLE = "sample";

    private static final String EXTRA_SOUND_CANCEL = "sound_cancel";

    private static final String EXTRA_SOUND_END = "sound_end";
    private static final String EXTRA_SOUND_ERROR = "sound_error";
    private static final String EXTRA_SOUND_START = "sound_start";
    private static final String EXTRA_SOUND_SUCCESS = "sound_success";
    private static final String EXTRA_VAD = "vad";
    /**
     * NLU_DISABLE and VAD_DISABLE share the same text. setEnableVAD compares only with VAD_ENABLE,
     * so any other string, null included, turns VAD off.
     */
    public static final String NLU_DISABLE = "disable";
    public static final String NLU_ENABLE = "enable";
    public static final String VAD_DISABLE = "disable";
    public static final String VAD_DISABLE_ONLY_LOCAL = "disable_only_local";
    public static final String VAD_ENABLE = "enable";
    public static final String VAD_INPUT = "input";
    public static final String VAD_SEARCH = "search";
    public static final String VAD_TOUCH = "touch";
    private static String fileName = "";
    /**
     * Inclusive bounds checked by setmCityid.
     */
    public static final int CITYID_MAX = 10000;

    public static final int CITYID_MIN = 1;
    /**
     * Default rate; no "sample" extra exists until setSampleRate is called, so the default is
     * never written into the Intent.
     */
    int sampleRate = SAMPLE_RATE_8K;
    int speechMode = SPEECHMODE_MULTIPLE_SENTENCE;

    /**
     * The default MFE_VAD_LIB makes getIntent derive the vad extra from the prop.
     */
    int vad_version = MFE_VAD_LIB;

    String mEnableVAD = "enable";
    /**
     * getIntent reads this flag, not the mEnableVAD string, to decide between a computed vad value
     * and "touch".
     */
    boolean vadEnabled = true;
    int mEnableCompress = 1;
    /**
     * Collects decoder flags in call order and is never reset, not even by clear(); calling a
     * setter twice leaves both flags in the string.
     */
    StringBuilder argsBuilder;
    int beginSoundResource;
    int endSoundResource;
    /**
     * Server URL, which starts from Constants and is replaced by setInputUrl or setSearchUrl.
     */
    private String inputUrl = Constants.sInputUrl;
    private int mCustomizeID = -1;
    ArrayList<Integer> mProp = new ArrayList<Integer>();

    /**
     * Sentinel for an unchosen resource type. If setSpeechMode is never called,
     * resourceTypeDefault keeps this value and getProtocol falls to its default branch.
     */
    int RESOURCE_TYPE_INIT = 10000;

    /**
     * Holds the extras that the setters accumulate; getIntent returns this same object, not a new
     * one.
     */
    private Intent intent;

    // 识别语义的文字，建议使用setText函数设置
    String mText = "";

    boolean isBeginSoundEnabled = false;
    boolean isEndSoundEnabled = false;

    // 是否计算声音能量值
    boolean isToComputeVoicePower = true;
    boolean useDefaultAudioSource = true;
    boolean needNLU = false;

    // 指定的语言
    String mLanguage = LANGUAGE_CHINESE;

    boolean mIsSQ = false;

    // 未设置(-1)时，根据语言和识别模式来确定pid
    int productId;

    boolean mEnableSingleSN = true;

    boolean mUsePtcList = false;

    int mProtocol = Constants.PROTOCOL_VERSION_INPUT;

    /**
     * Starts at the sentinel. getProtocol overwrites it on first use if it is still unset, so that
     * choice sticks.
     */
    int mResourceType = RESOURCE_TYPE_INIT;
    int resourceTypeDefault = RESOURCE_TYPE_INIT;

    HashMap<String, String> mParamMap = new HashMap<String, String>();

    ArrayList<String> mAllowParamList = new ArrayList<String>();


    // 调用外部的录音机
    boolean mUseExternalRecord = false;
    AudioRecord mMockRecord;
    String mToken;
    String fixAppName;
    String mParam;

    String mDebugExportDirectory;
    String mLightAppParam;
    String mStatistics;
    String statisticInfo;
    String token;

    String filename;

    @Deprecated
    public Integer mAudioSource;
    

    /**
     * 构造方法
     *
     */
    public VoiceRecognitionConfig(int pid) {
        // A pid of -1 makes getPid derive the id from speech mode and language; any other value is
        // returned unchanged.
        productId = pid;

        argsBuilder = new StringBuilder();
        intent = new Intent();
    }

    /**
     * 构造方法
     */
    public VoiceRecognitionConfig() {
        this(-1);
    }

    /**
     * @return Intent
     * @Title: getIntent
     * @Description: 获取配置的Intent
     */
    public Intent getIntent() {

        // Each call overwrites the "vad" extra, so this reflects the VAD settings at the time of
        // the call.
        if (vadEnabled) {
            if (vad_version == MFE_VAD_LIB) {

                // The prop extra is a String when set by setProp(int[]) and an Integer when set by
                // setProp(int).
                Object obj = intent.hasExtra(EXTRA_PROP) ? intent.getExtras().get(EXTRA_PROP) : null;
                if (obj instanceof String) {
                    // This is a substring test on the comma list: "10001,20000" contains "20000"
                    // and gets VAD_INPUT, while "10001" gets VAD_SEARCH.
                    if (((String) obj).contains(String.valueOf(VoiceRecognitionConfig.PROP_INPUT))) {
                        // 输入法和其它使用不同的后点参数
                        intent.putExtra(EXTRA_VAD, VAD_INPUT);
                    } else {
                        intent.putExtra(EXTRA_VAD, VAD_SEARCH);
                    }
                } else if (obj instanceof Integer) {
                    Integer n = (Integer) obj;
                    if (n == VoiceRecognitionConfig.PROP_INPUT) {
                        intent.putExtra(EXTRA_VAD, VAD_INPUT);
                    } else {
                        intent.putExtra(EXTRA_VAD, VAD_SEARCH);
                    }
                } else {
                    // With no prop set, or a prop of some other type, input VAD is used.
                    intent.putExtra(EXTRA_VAD, VAD_INPUT);
                }
            } else if (vad_version == LW_VAD_LIB) {
                // The exception is raised here, at build time, not when setVad_version(2) is
                // called.
                throw new IllegalArgumentException(
                        "The new version sdk does not surpport this argument any more");
            } else if (vad_version == NO_VAD_LIB) {
                intent.putExtra(EXTRA_VAD, VAD_TOUCH);
            } else {
                // Any vad_version other than 1, 2 or 3 falls back to input VAD.
                intent.putExtra(EXTRA_VAD, VAD_INPUT);
            }
        } else {
            intent.putExtra(EXTRA_VAD, VAD_TOUCH);
        }

        // The regex keeps the "--decoder-server.tok " prefix and replaces the following non-space
        // run with ***, so the access token is not written to the log.
        Log.d(TAG, "argsBuilder = "+argsBuilder.toString().replaceAll("(--decoder-server\\.tok )\\S+", "$1***"));
        String args = argsBuilder.toString();
        // 未指定解码器时默认使用 0
        if (!args.contains("basic.decoder")){
            // After this step args is never empty: it either already held a basic.decoder flag or
            // has just been given one. As a result, the "args" extra is set on every call.
            args = args+" --basic.decoder 0 ";
        }
        if (args != null && !args.equals("")) {
            intent.putExtra("args", args);
        }
        return intent;
    }

    /**
     * @param sound_resource_id 自定义声音文件的ID
     * @return void
     * @Title: enableBeginSoundEffect
     * @Description: 可自定义引擎录音前的提示音，且需要将其传给进来
     */
    public void enableBeginSoundEffect(int sound_resource_id) {
        intent.putExtra(EXTRA_SOUND_START, sound_resource_id);
    }

    /**
     * @param sound_resource_id 自定义声音文件的ID
     * @return void
     * @Title: enableEndSoundEffect
     * @Description: 可自定义引擎录音后的提示音，且需要将其传给进来
     */
    public void enableEndSoundEffect(int sound_resource_id) {

        intent.putExtra(EXTRA_SOUND_END, sound_resource_id);

    }

    /**
     * @return void
     * @Title: setSampleRate
     * @Description: 设置采样率，目前支持8k和16k
     */
    public void setSampleRate(int sampleRate) {
        // For example, 44100 throws and leaves both the field and the extra unchanged.
        if (sampleRate != SAMPLE_RATE_8K && sampleRate != SAMPLE_RATE_16K) {
            throw new IllegalArgumentException(
                    "the sample rate can only be set to 8000 or 16000");
        }
        this.sampleRate = sampleRate;
        intent.putExtra(EXTRA_SAMPLE, this.sampleRate);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * @return void
     * @Title: setProp
     * @Description: 向Intent中存入属性
     */
    public void setProp(int[] ArrayProp) {
        // Joins the values with commas, so {10001, 20000} becomes "10001,20000". An empty array
        // gives "", which getIntent treats as a non-input prop and maps to search VAD.
        String props = "";

        for (int i = 0; i < ArrayProp.length; i++) {

            if (i == 0) {
                props += ArrayProp[i];
            } else {
                props += "," + ArrayProp[i];
            }
        }

        intent.putExtra(EXTRA_PROP, props);

    }

    /**
     * @return void
     * @Title: setProp
     * @Description: 向Intent中存入单个属性
     */
    public void setProp(int prop) {
        // Stores the prop as an Integer, replacing any earlier comma string. getIntent then
        // compares it with PROP_INPUT exactly.
        intent.putExtra(EXTRA_PROP, prop);
    }

    /**
     * @return void
     * @Title: enableNLU
     * @Description: 开启自然语义识别
     */
    public void enableNLU() {
        intent.putExtra(EXTRA_NLU, NLU_ENABLE);
        // needNLU only matters when getProtocol still sees an unchosen resource type; it then
        // forces RESOURCE_TYPE_WISE_NLU.
        needNLU = true;
    }

    /**
     * @return void
     * @Title: disableNLU
     * @Description: 禁用自然语义识别
     */
    public void disableNLU() {
        intent.putExtra(EXTRA_NLU, NLU_DISABLE);
        needNLU = false;
    }

    /**
     * @return void
     * @Title: setLanguage
     * @Description: 设置识别的语言
     */
    public void setLanguage(String language) {

        intent.putExtra(EXTRA_LANGUAGE, language);
        // getPid calls equals on this value, so passing null here makes getPid throw a
        // NullPointerException when productId is -1.
        mLanguage = language;

    }

    public void setVad_version(int vad_version) {
        // The value is not checked here; getIntent checks it.
        this.vad_version = vad_version;
    }

    public void setmEnableVAD(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    public void setEnableVAD(String vad) {
        if (VoiceRecognitionConfig.VAD_ENABLE.equals(vad)) {
            setmEnableVAD(true);
        } else {

            setmEnableVAD(false);
        }
    }

    /**
     * Does nothing; the compress setting is not changed.
     */
    public void setmEnableCompress(boolean enableCompress) throws Exception {
    }

    /**
     * @return void
     * @Title: disablePunctuation
     * @Description: 识别结果不含有标点符号
     */
    public void disablePunctuation() {
        // The extra means "disable punctuation", so true here removes punctuation and
        // enablePunctuation writes false.
        intent.putExtra(EXTRA_PUNCTUATION, true);
    }

    /**
     * @return void
     * @Title: enablePunctuation
     * @Description: 启用标点符号
     */
    public void enablePunctuation() {
        intent.putExtra(EXTRA_PUNCTUATION, false);
    }


    /**
     * @return void
     * @Title: setmCityid
     * @Description: 设置城市ID，取值范围为1-10000，超出范围时使用1
     */
    public void setmCityid(int cityid) {
        // Out-of-range ids are replaced, not rejected: 0 or 10001 are both stored as 1.
        if (cityid < CITYID_MIN || cityid > CITYID_MAX) {
            intent.putExtra(EXTRA_CITY_ID, 1);
        } else {
            intent.putExtra(EXTRA_CITY_ID, cityid);
        }
    }

    public void setUseDefaultAudioSource(boolean useDefaultAudioSource) {
        this.useDefaultAudioSource = useDefaultAudioSource;
        // With the default source turned off, "infile" points at VoiceRecognitionClient's
        // getExtSource method, written as "#<class name>.getExtSource()". Turning it back on
        // writes an empty string instead of removing the extra.
        if (!this.useDefaultAudioSource) {
            String class_name = VoiceRecognitionClient.class.getName();
            String infile = "#" + class_name + ".getExtSource()";
            intent.putExtra(EXTRA_INFILE, infile);
        } else {
            intent.putExtra(EXTRA_INFILE, "");
        }

    }

    public void setInputUrl(String url) {

        this.inputUrl = url;
        // Each call appends another url flag; getServerUrl returns only the most recent URL.
        argsBuilder.append(" --decoder-server.url " + this.inputUrl);
    }

    String getServerUrl() {
        return inputUrl;
    }

    /**
     * @param url
     * @return void
     * @Title: setSearchUrl
     * @Description: 设置服务器URL
     */
    public void setSearchUrl(String url) {
        this.inputUrl = url;
        // Does the same as setInputUrl: it updates the URL and appends another url flag.
        argsBuilder.append(" --decoder-server.url " + this.inputUrl);
    }

    void closeSingleSN() {
        mEnableSingleSN = false;
    }

    /**
     * @param speechmode
     * @return void
     * @Title: setSpeechMode
     * @Description: 设置语句识别模式
     */
    public void setSpeechMode(int speechmode) {

        // Values other than 0 or 1 are stored, but the default resource type and flags stay
        // unchanged. getPid then returns -1 when productId is -1.
        this.speechMode = speechmode;

        if (this.speechMode == SPEECHMODE_SINGLE_SENTENCE) {
            resourceTypeDefault = RESOURCE_TYPE_NONE;
            argsBuilder.append(" --vad-mfe.params-10 0");
        } else if (this.speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
            resourceTypeDefault = RESOURCE_TYPE_POST;
            argsBuilder.append(" --vad-mfe.params-10 1");
        }
    }

    /**
     * @param resType
     * @return void
     * @Title: setResourceType
     * @Description: 设置资源类型
     */
    public void setResourceType(int resType) {
        // The protocol is computed now, from the current text and NLU state. For example,
        // setText("abc") then setResourceType(RESOURCE_TYPE_NLU) appends ptc 304; with empty text
        // the result is 303.
        this.mResourceType = resType;
        argsBuilder.append(" --decoder-server.ptc "+ getProtocol());
    }

    int getProtocol() {
        // Only on the first call with an unset type: resourceTypeDefault is used, and NLU
        // overrides it. The result is written back to mResourceType, so a later enableNLU does not
        // change it.
        if (mResourceType == RESOURCE_TYPE_INIT) {
            mResourceType = resourceTypeDefault;

            if (needNLU) {
                mResourceType = RESOURCE_TYPE_WISE_NLU;
            }
        }
        switch (this.mResourceType) {
            case RESOURCE_TYPE_NLU:
                // A text makes the NLU types use a text protocol: NLU gives 304 or 303, WISE gives
                // 301 or 300, and WISE_NLU gives 304 or 305.
                mProtocol = (this.mText != null) && (this.mText.length() > 0) ? 304
                        : 303;
                break;
            case RESOURCE_TYPE_WISE:
                mProtocol = (this.mText != null) && (this.mText.length() > 0) ? 301
                        : 300;
                break;
            case RESOURCE_TYPE_WISE_NLU:
                mProtocol = (this.mText != null) && (this.mText.length() > 0) ? 304
                        : 305;
                break;
            case RESOURCE_TYPE_AUDIO_DA:
                mProtocol = 302;
                break;
            case RESOURCE_TYPE_NONE:
                mProtocol = 1;
                break;
            case RESOURCE_TYPE_POST:
                mProtocol = 101;
                break;
            case RESOURCE_TYPE_TALK:
                mProtocol = 306;
                break;
            default:
                // This branch also catches an unset type when neither setSpeechMode nor enableNLU
                // was used.
                mProtocol = 101;
                break;
        }
        return mProtocol;
    }

    int getPid() {
        int pid = -1;
        // For example, with single-sentence mode and "en-GB" the pid is 1736; with
        // multiple-sentence mode and "yue-Hans-CN" it is 1637. An unlisted language falls back to
        // the Constants search or input id, depending on the mode.
        if (productId == -1) {
            if (this.speechMode == SPEECHMODE_SINGLE_SENTENCE) {
                if (mLanguage.equals(LANGUAGE_CHINESE)) {
                    pid = Constants.productID;
                } else if (mLanguage.equals(LANGUAGE_SICHUAN)) {
                    pid = 1836;
                } else if (mLanguage.equals(LANGUAGE_CANTONESE)) {
                    pid = 1636;
                } else if (mLanguage.equals(LANGUAGE_ENGLISH)) {
                    pid = 1736;
                } else {
                    pid = Constants.PRODUCT_ID_OPEN_SDK_SEARCH;
                }
            } else if (this.speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
                if (mLanguage.equals(LANGUAGE_CHINESE)) {
                    pid = Constants.PRODUCT_ID_OPEN_SDK_INPUT;
                } else if (mLanguage.equals(LANGUAGE_SICHUAN)) {
                    pid = 1837;
                } else if (mLanguage.equals(LANGUAGE_CANTONESE)) {
                    pid = 1637;
                } else if (mLanguage.equals(LANGUAGE_ENGLISH)) {
                    pid = 1737;
                } else {
                    pid = Constants.PRODUCT_ID_OPEN_SDK_INPUT;
                }
            }
        } else {
            pid = productId;
        }
        return pid;
    }


    /**
     * @return void
     * @Title: enableContacts
     * @Description: 启用联系人匹配
     */
    public void enableContacts() {
        // Once set, this extra cannot be turned off by any method here, except by calling clear().
        intent.putExtra(EXTRA_CONTACT, true);
    }

    /**
     * @return void
     * @Title: enableVoicePower
     * @Description: 设置是否计算声音能量值， 默认值为true。
     */
    public void enableVoicePower(boolean enabled) {
        // Only stores the flag; nothing is added to the Intent or to the flags.
        isToComputeVoicePower = enabled;
    }

    /**
     * @param audioRecord
     * @return void
     * @Title: setMockRecord
     * @Description: 新版本不再支持，调用时抛出异常
     */
    @Deprecated
    public void setMockRecord(AudioRecord audioRecord) throws Exception {
        // This and the other methods marked deprecated below throw on every call, before any state
        // is changed.
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    /**
     * @return String
     * @Title: getExportDirectroyName
     * @Description: 新版本不再支持，调用时抛出异常
     */
    @Deprecated
    public String getExportDirectroyName() throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    /**
     * @return String
     * @Title: getFileName
     * @Description: 新版本不再支持，调用时抛出异常
     */
    @Deprecated
    public static String getFileName() throws Exception {
        throw new Exception("The new version sdk do not surpport this method any more");
    }

    public void setText(String text) {
        // Must be called before setResourceType for the text to affect the protocol chosen there.
        this.mText = text;
    }

    /**
     * @param key
     * @param value
     * @return void
     * @Title: setParam
     * @Description: 设置解码服务器的参数
     */
    public void setParam(String key, String value) {

        // For example, setParam("pid", "123") appends " --decoder-server.pid 123"; the key and
        // value are inserted as given.
        argsBuilder.append(" --decoder-server."+key+" "+value);
    }

    /**
     * @param param 参数串
     * @return void
     * @Title: setParam
     * @Description: 设置解码服务器的参数串
     */
    public void setParam(String param) {
        argsBuilder.append(" --decoder-server.pam "+param);
    }

    /**
     * @param ltpParam
     * @return void
     * @Title: setLightAppParam
     * @Description: 新版本不再支持，调用时抛出异常
     */
    @Deprecated
    public void setLightAppParam(String ltpParam) throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    @Deprecated
    public void setStatistics(String statistics) throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    @Deprecated
    private void initAllowParamList() throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");

    }

    /**
     * @return void
     * @Title: enableExtenalRecord
     * @Description: 新版本不再支持，调用时抛出异常
     */
    @Deprecated
    public void enableExtenalRecord() throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    /**
     * @param token
     * @Title: setAccessToken
     * @Description: 设置token
     */
    public void setAccessToken(String token) {
        this.token = token;
        // The token goes into the flags as given; only the log line in getIntent masks it.
        argsBuilder.append(" --decoder-server.tok " + token);
    }
    String getAccessToken(){
        return token;
    }

    @Deprecated
    public void setFilename(String filename) throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    @Deprecated
    public void setFixApp(String fixapp) throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    @Deprecated
    public void setUseBlueTooth(boolean useBlueTooth) throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    @Deprecated
    boolean isUseBlueTooth() throws Exception {
        throw new Exception(
                "The new version sdk does not surpport this method any more");
    }

    public void clear() {
        // Only the Intent is replaced. argsBuilder and all fields keep their values, so the next
        // getIntent call adds back the vad and args extras computed from them.
        this.intent = new Intent();
    }
}
