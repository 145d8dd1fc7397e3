/*
 * Turns one recognition server response string into a handler call carrying either a transcription
 * with optional suggestions, or a VoiceKeyboardError. The response's error field chooses the path.
 * On success, the origin_result field holds a second JSON document that is parsed in turn.
 * Malformed JSON in either document throws JSONException to the caller.
 */
package com.baidu.research.talktype.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SVAILJsonParser {

    private final static String TAG = SVAILJsonParser.class.getSimpleName();

    public interface SVAILJsonParserHandler {
        public void handle(String transcription, JSONArray suggestions, VoiceKeyboardError err);
    }

    public static void parseParameters(String recognizedText, SVAILJsonParserHandler handler)
            throws JSONException {
        String transcription = null;
        JSONArray suggestions = null;
        DebugViewLogger.log(recognizedText);
        JSONObject resultJson = new JSONObject(recognizedText);
        String originalResultString = resultJson.optString("origin_result");
        String errorStr = resultJson.optString("error");
        // Only an error value of exactly "0" goes on to the result; any other value takes the
        // error path.
        if (errorStr != null && !errorStr.equals("0")) {

            // error "6" is only logged; other errors are reported to the handler
            if (errorStr.equals("6")) {
                Log.e(TAG, recognizedText);
            } else {
                // The trimmed error string is mapped to a code. desc supplies the message, and
                // optString gives an empty string when it is absent.
                VoiceKeyboardError.Code code = VoiceKeyboardError.getErrorCodeFromAsrSessionErrors(errorStr.trim());
                String desc = resultJson.optString("desc");
                handler.handle(null, null, new VoiceKeyboardError(code, desc));
            }
        } else if (originalResultString != null && originalResultString.length() > 2) {
            JSONObject resultJsonObject = new JSONObject(originalResultString);

            JSONArray transcriptionArr = resultJsonObject.optJSONArray("transcription");
            // Only the first transcription is passed on; when there is none, the handler is not
            // called at all.
            if (transcriptionArr != null && transcriptionArr.length() > 0) {
                transcription = transcriptionArr.getString(0);
                // suggestions stays null when the key is absent.
                if (resultJsonObject.has("suggestions")) {
                    suggestions = resultJsonObject.optJSONArray("suggestions");
                }
                if (handler != null) {
                    DebugViewLogger.log(transcription);
                    handler.handle(transcription, suggestions, null);
                }
            }
        } else {
            // use the server's error description first, if present
            String voiceKeyboardErrorDesc = resultJson.optString("desc", null);
            if (voiceKeyboardErrorDesc == null) {
                voiceKeyboardErrorDesc = "Unable to parse json string: " + recognizedText;
            }
            handler.handle(transcription, suggestions, new VoiceKeyboardError(VoiceKeyboardError.Code.UNKNOWN, voiceKeyboardErrorDesc));
        }
    }
}
