package com.almefen.changer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.almefen.changer.Helpers.FileHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the tests set on Robolectric's side as a phone would have it, and the recordings they use. */
final class Phone {

    /**
     * The tone is written at this rate, and the same value goes into the header and the stored
     * "sampleRate", so all three agree.
     */
    static final int RATE = 22050;

    private Phone() {
    }

    /** A recording in place, as RecordingActivity leaves it: a tone of the given length. */
    static File recording(double seconds) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted before the app's file path is asked for, as a phone with
        // storage would report it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(FileHelper.getFilePath(app));
        // Samples are 16-bit mono, so each takes two bytes: 1.5 s gives 33075 samples and 66150
        // bytes of data.
        int count = (int) (seconds * RATE);
        ByteBuffer data = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            // The two tones peak at 6000 + 3000 = 9000 together, well inside the short range, so
            // the cast never wraps.
            data.putShort((short) (6000 * Math.sin(2 * Math.PI * 330 * i / RATE) + 3000 * Math.sin(2 * Math.PI * 1250 * i / RATE)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wavHeader(RATE, count * 2));
            out.write(data.array());
        }
        // commit writes synchronously, so the rate is stored before the app reads it back.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("sampleRate", RATE).commit();
        knowDuration(file);
        return file;
    }

    /** The media framework's part: the file's length in milliseconds. */
    static void knowDuration(File file) throws IOException {
        // Duration in ms is data bytes * 1000 / (2 * rate): 66150 bytes at 22050 Hz give 1500.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(wav(file).length * 1000 / (2 * wav(file).rate)));
    }

    static byte[] wavHeader(int rate, int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // This is the plain 44-byte header: the RIFF size excludes the first 8 bytes, then a
        // 16-byte fmt chunk for PCM (1), one channel, a byte rate of rate * 2, a block of 2 and 16
        // bits per sample.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

    /** A 16-bit mono WAV file read back: its rate, its data size in bytes and its data. */
    static final class Wav {
        int rate;
        int length;
        byte[] data;
    }

    static Wav wav(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            Wav wav = new Wav();
            // The rate is read at offset 24, so the fmt chunk must directly follow "WAVE".
            wav.rate = buffer.getInt(24);
            // Past the chunks before "data" (SoX may write others).
            int position = 12;
            while (buffer.getInt(position) != 0x61746164) {
                // Each chunk is skipped by its 8-byte head plus its declared size. A file with no
                // data chunk ends in an IndexOutOfBoundsException.
                position += 8 + buffer.getInt(position + 4);
            }
            // This is the size the data chunk declares, while data holds every byte after it; the
            // tests compare the two.
            wav.length = buffer.getInt(position + 4);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(bytes, position + 8, bytes.length - position - 8);
            wav.data = data.toByteArray();
            return wav;
        }
    }

    /** The next activity that the activity started, past the phone's permission requests. */
    static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * Lets the phone run until the condition holds: the app's threads in real time, the main
     * looper's clock ten times as fast, so that the screens' timers pass quickly.
     */
    static long runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long start = System.nanoTime();
        while (!condition.call()) {
            if (System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(timeoutMillis)) {
                // fail throws, which ends the loop.
                fail("the app did not get there in " + timeoutMillis + " ms");
            }
            Thread.sleep(10);
            // Each pass sleeps 10 ms of real time and advances the looper by 100 ms, so a 3000 ms
            // timeout allows roughly 30 s of screen time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Real time spent waiting, in ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }
}
