package com.baidu.speech;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper class is used to create network request params to talk with ASR server
 * and parse network result data to displayable format
 *
 */
public abstract class SVAILNetworkHelper {

    private static final String TAG = "NetworkHelper";

    /**
     * This method is used to create a JSON object based on input params
     *
     * @param data,        the sound bits
     * @param token,       the token string for authentication
     * @param sessionId,   the unique session id for this session
     * @param index,       the index of this data
     * @param format,      the data format
     * @param sampleRate,  sampling rate of the data
     * @param language,    data language
     * @param isLast,      if this is the last piece of data for this session
     * @return a JSON object including all elements in it;
     */
    public static JSONObject createJSONFromRequest(
            byte[] data,
            String token,
            String sessionId,
            int index,
            String format,
            int sampleRate,
            String language,
            boolean isLast
    ) {
        // If any put throws JSONException, the error is logged and a partly filled object is
        // returned. It is not null, because it was assigned before the first put.
        JSONObject params = null;

        try {
            // construct json object for each turn
            params = new JSONObject();

            // add audio data
            params.put("audio", Base64.encodeToString(data, Base64.NO_WRAP));

            // add token
            params.put("token", token);

            // add session id
            params.put("session_id", sessionId);

            // add sequence id
            params.put("sequence_id", index);

            // add format
            params.put("format", format);

            // add sample rate
            params.put("sample_rate", sampleRate);

            // add language
            params.put("language", language);

            // add if this is the last
            params.put("is_last", isLast);
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception when creating request ", je );
        }

        // Callers get a possibly incomplete object rather than an exception.
        return params;
    }

    /**
     * This method is used to take a first interaction with server, which is used to get the unique
     * session id from server
     *
     * @param boundary,   the  header info to identify the start of the body
     * @param sampleRate, the sampling rate of the voice data
     * @param numResults, specify if we need multiply hypothesis or not
     * @param metaData,   some additional info
     * @return the request body for the initial request
     */
    public static byte[] createMultipartSessionIdRequestData
    (
            String boundary,
            int sampleRate,
            int numResults,
            String metaData
    ) {
        // This holds the bytes we'll use as the request body for creating session ID
        byte[] result = null;

        // Holds the data paired with the request
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Each field becomes its own multipart part opened by "--boundary", and a closing
        // "--boundary--" line ends the body. The fields are sample_rate, num_results, and
        // optionally metadata.
        try {
            // add sample rate info
            String sampleRateString = String.valueOf(sampleRate);
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "sample_rate", sampleRateString);

            // add number of results
            String numResultsString = String.valueOf(numResults);
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "num_results", numResultsString);

            // fill in optional information
            if(metaData != null){
                SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "metadata", metaData);
            }

            // Mark the end of the multiparty data
            SVAILNetworkHelper.writeStringToStream(outputStream, "--" + boundary + "--\r\n");

            // The result stays null if UTF-8 encoding fails, so callers must handle a null body.
            result = outputStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * This method is used to append the data information for current session
     *
     * @param boundary,  the  header info to identify the start of the body
     * @param payload,   the audio data itself
     * @param sessionId, unique id for the session
     * @param index,     unique id for each sequence
     * @param format,    data format
     * @param isLast,    if this is the last piece of data;
     * @return body data that must be exported ot server;
     */
    public static byte[] createMultipartRequestData
    (
            String boundary,
            byte[] payload,
            String sessionId,
            int index,
            String format,
            boolean isLast
    ) {
        // This holds the bytes we'll use as the request body for audio uploads
        byte[] result = null;

        // Holds the data paired with the request
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The part order is is_last, session_id, sequence_id, format, the speech-suggestions flag,
        // and then the audio file part last.
        try {
            // add is last info
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "is_last", String.valueOf(isLast));

            // add session id
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "session_id", sessionId);

            // add sequence id
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "sequence_id", String.valueOf(index));

            // add data format
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "format", format);

            // add optional information;
            SVAILNetworkHelper.writeParameterToStream(outputStream, boundary, "require_speech_suggestions", "true");

            // Create the audio blob piece
            SVAILNetworkHelper.writeDataToStream(outputStream, boundary, "audio", payload);

            // Mark the end of the multiparty data
            SVAILNetworkHelper.writeStringToStream(outputStream, "--" + boundary + "--\r\n");

            // Null is returned if encoding fails before this point.
            result = outputStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Writes one text form-data part. The blank line after the header, from the double CRLF,
     * separates the headers from the value.
     */
    protected static void writeParameterToStream(ByteArrayOutputStream stream, String boundary, String name, String string) throws UnsupportedEncodingException {
        SVAILNetworkHelper.writeStringToStream(stream, "--" + boundary + "\r\n");
        SVAILNetworkHelper.writeStringToStream(stream, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // A null value writes nothing here except the CRLF, because writeStringToStream skips null
        // strings.
        SVAILNetworkHelper.writeStringToStream(stream, string + "\r\n");
    }

    /**
     * Writes a binary part declared as a file of application/octet-stream. The name is reused as
     * the filename.
     */
    protected static void writeDataToStream(ByteArrayOutputStream stream, String boundary, String name, byte[] data) throws UnsupportedEncodingException {
        SVAILNetworkHelper.writeStringToStream(stream, "--" + boundary + "\r\n");
        SVAILNetworkHelper.writeStringToStream(stream, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n");
        SVAILNetworkHelper.writeStringToStream(stream, "Content-Type: " + "application/octet-stream" + "\r\n\r\n");

        // The raw bytes are written unencoded, so the boundary text must never appear inside the
        // payload.
        stream.write(data, 0, data.length);
        SVAILNetworkHelper.writeStringToStream(stream, "\r\n");
    }

    /**
     * Null strings are skipped silently. Everything else is written as UTF-8 bytes.
     */
    protected static void writeStringToStream(ByteArrayOutputStream stream, String string) throws UnsupportedEncodingException {
        if (string != null) {
            byte[] bytes = string.getBytes("UTF-8");
            stream.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Reads until end of stream and appends "\n" after every line, including the last. An
     * IOException is logged and passed on, so a cut-off reply is never taken as whole.
     */
    public static String readStringFromStream(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException when read string from stream ", e);
            throw e;
        }

        return sb.toString();
    }
}
