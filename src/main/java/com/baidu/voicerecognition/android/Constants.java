package com.baidu.voicerecognition.android;

/**
 * SDK constants: product ids (per language and mode) and the input protocol; sInputUrl is the
 * recognition server's URL, set by the app (no built-in server).
 */
public class Constants {
    /**
     * Null until the app sets it.
     */
    public static String sInputUrl;
    public static final int PROTOCOL_VERSION_INPUT = 1;
    public static final int PRODUCT_ID_OPEN_SDK_SEARCH = 1536;
    public static final int PRODUCT_ID_OPEN_SDK_INPUT = 1537;
    /**
     * Mutable default; starts as the search product id.
     */
    public static int productID = PRODUCT_ID_OPEN_SDK_SEARCH;
}
