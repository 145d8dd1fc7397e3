package com.baidu.speech;

/**
 * Grammar files for the local keyword decoder. Their bytes are handed on unchanged: no decoding of
 * hidden content is done here.
 */
public class KwsGrammar {
    /**
     * Returns the same array, not a copy, so changes reach the caller's bytes.
     */
    public static byte[] swap(byte[] raw) {
        return raw;
    }
}
