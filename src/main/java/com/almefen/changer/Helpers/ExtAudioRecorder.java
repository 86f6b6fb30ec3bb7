package com.almefen.changer.Helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as mono 16-bit PCM into a WAV file. The sample rate is the first of
 * 44100, 22050, 11025 and 8000 that the device takes; it is stored as "sampleRate" in the
 * preferences named after the package, where the effects read it.
 */
public class ExtAudioRecorder {

    private static final int[] sampleRates = {44100, 22050, 11025, 8000};
    private static final int HEADER_SIZE = 44;

    private AudioRecord audioRecorder;
    private int sampleRate;
    private int bufferSize;
    private String filePath;
    private RandomAccessFile randomAccessWriter;
    private int payloadSize;
    private Thread recordingThread;
    private volatile boolean recording;

    /**
     * The app records uncompressed only, so compressed is always false.
     */
    public static ExtAudioRecorder getInstanse(Context context, boolean compressed) {
        ExtAudioRecorder result = new ExtAudioRecorder();
        // Rates are tried from highest to lowest, and the first AudioRecord that initializes is
        // kept. If none does, audioRecorder stays null and sampleRate stays 0, and that 0 is still
        // stored.
        for (int rate : sampleRates) {
            int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for a rate the device cannot record.
            if (minSize <= 0) {
                continue;
            }
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                result.audioRecorder = record;
                result.sampleRate = rate;
                result.bufferSize = minSize;
                break;
            }
            // An AudioRecord that failed to initialize still holds native resources until it is
            // released.
            record.release();
        }
        // commit() writes synchronously, so the rate is stored before the recorder is returned.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("sampleRate", result.sampleRate).commit();
        return result;
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    /**
     * Opens the output file and writes a WAV header whose sizes stop() fills in.
     */
    public void prepare() {
        try {
            randomAccessWriter = new RandomAccessFile(filePath, "rw");
            // Truncates a file left by an earlier recording, so no old audio remains past the new
            // data.
            randomAccessWriter.setLength(0);
            randomAccessWriter.writeBytes("RIFF");
            // Placeholder for the RIFF size at offset 4, which stop() fills in.
            randomAccessWriter.writeInt(0);
            randomAccessWriter.writeBytes("WAVEfmt ");
            // RandomAccessFile writes big-endian, but WAV fields are little-endian, hence
            // reverseBytes.
            randomAccessWriter.writeInt(Integer.reverseBytes(16));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
            randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
            // The byte rate is rate × 1 channel × 2 bytes, for example 44100 gives 88200. The next
            // field is the 2-byte block align.
            randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate * 2));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 2));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 16));
            randomAccessWriter.writeBytes("data");
            // Placeholder for the data size at offset 40. The header ends at 44, which is
            // HEADER_SIZE.
            randomAccessWriter.writeInt(0);
            payloadSize = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the microphone on a thread of its own and appends what it reads to the file.
     */
    public void start() {
        audioRecorder.startRecording();
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // recording is volatile so that this loop sees stop() clear it.
                while (recording) {
                    int read = audioRecorder.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        try {
                            randomAccessWriter.write(buffer, 0, read);
                            // Only this thread changes payloadSize while recording. stop() reads
                            // it after join().
                            payloadSize += read;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "ExtAudioRecorder");
        recordingThread.start();
    }

    /**
     * Ends the recording and writes the RIFF and data sizes into the header.
     */
    public void stop() {
        // There is nothing to finish if start() never ran or stop() already did.
        if (recordingThread == null) {
            return;
        }
        recording = false;
        try {
            // Waits for the last write so that the sizes below count every byte.
            recordingThread.join();
        } catch (InterruptedException e) {
        }
        recordingThread = null;
        audioRecorder.stop();
        try {
            randomAccessWriter.seek(4);
            // The RIFF size counts everything after its own 8 bytes: 88200 data bytes give 36 +
            // 88200 = 88236.
            randomAccessWriter.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + payloadSize));
            randomAccessWriter.seek(40);
            randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
            randomAccessWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        audioRecorder.release();
    }
}
