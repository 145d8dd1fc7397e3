/*
 * Wraps raw PCM audio in an in-memory RIFF/WAVE container with a 44-byte header, and writes byte
 * arrays to a .wav file in the public Music directory. createWaveFileData writes the header fields
 * in little-endian order through intToByteArray and shortToByteArray, then appends the samples
 * unchanged.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class DataHelper {
    private static final String TAG = DataHelper.class.getSimpleName();

    /**
     * Size of the PCM header written below: 12 bytes of RIFF descriptor, 24 bytes of fmt chunk and
     * 8 bytes of data chunk header.
     */
    static final int WAVE_FILE_HEADER_SIZE = 44;

    /**
     * Returns null only if the stream throws IOException.
     */
    public static byte[] createWaveFileData(byte[] audio, int sampleRate, int bitsPerSample, int channel) {
        byte[] output = null;
        int length = 0;

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream outFile = new DataOutputStream(outStream);

            // The RIFF chunk size counts everything after its own first 8 bytes. For 1000 audio
            // bytes it is 1000 + 44 - 8 = 1036.
            length = audio.length + WAVE_FILE_HEADER_SIZE - 8;
            outFile.writeBytes("RIFF");
            outFile.write(intToByteArray(length), 0, 4);
            outFile.writeBytes("WAVE");
            outFile.writeBytes("fmt ");
            outFile.write(intToByteArray(16), 0, 4);         // Sub-chunk size, 16 for PCM
            outFile.write(shortToByteArray((short) 1), 0, 2);       // AudioFormat, 1 for PCM
            outFile.write(shortToByteArray((short) channel), 0, 2); // Number of channels, 1 for mono, 2 for stereo
            outFile.write(intToByteArray(sampleRate), 0, 4);                // Sample rate
            // Example: 16000 Hz, 16-bit mono gives a byte rate of 16000*16*1/8 = 32000 and a block
            // align of 2.
            outFile.write(intToByteArray(sampleRate * bitsPerSample * channel / 8), 0, 4);     // Byte rate, SampleRate * NumberOfChannels * BitsPerSample/8
            outFile.write(shortToByteArray((short) (bitsPerSample * channel / 8)), 0, 2);    // Block align, NumberOfChannels * BitsPerSample/8
            outFile.write(shortToByteArray((short) bitsPerSample), 0, 2);                // Bits per sample
            outFile.writeBytes("data");
            outFile.write(intToByteArray(audio.length), 0, 4);
            outFile.write(audio);
            // The result is the header plus the audio, so its length is audio.length + 44.
            output = outStream.toByteArray();
        } catch (IOException e) {
            Log.e("Data Error", "IO exception", e);
        }

        return output;
    }

    /**
     * Little-endian, lowest byte first: 1036 (0x040C) becomes 0C 04 00 00.
     */
    private static byte[] intToByteArray(int data) {
        byte[] result = new byte[4];

        result[0] = (byte) (data & 0xFF);
        result[1] = (byte) ((data >> 8) & 0xFF);
        result[2] = (byte) ((data >> 16) & 0xFF);
        result[3] = (byte) ((data >> 24) & 0xFF);

        return result;
    }

    private static byte[] shortToByteArray(short data) {
        byte[] result = new byte[2];

        result[0] = (byte) (data & 0xFF);
        // The short is promoted to int with sign extension, and masking with 0xFF keeps only the
        // high byte, so (short) -2 gives FE FF.
        result[1] = (byte) ((data >>> 8) & 0xFF);

        return result;
    }

    //write the data to a file at root/Music; returns null if it could not be written
    public static File writeDataToDisk(Context context, byte[] audio, String title) {
        // The file is named title + .wav. FileOutputStream truncates an existing file, so an
        // earlier recording with the same title is overwritten.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
        File file = new File(path, title+".wav");
        Log.d(TAG, "File location: " + file.getPath());

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                fOut.write(audio);
            } finally {
                // close runs in finally, so the stream is released even when write fails. The
                // failure then reaches a catch below and the method returns null.
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }
}
