/*
 * Drives RecordingActivity under Robolectric against a simulated microphone that feeds a 16-bit
 * ramp at real-time pace, then reads back the WAV at FileHelper's path with Phone.wav. Each test
 * ends the recording in its own way (a tap, Back, the time limit, or tearing the screen down) and
 * checks the next screen started and whether the header's data size matches the file. The helper
 * started consumes the started intent, so it is called once per controller.
 */
package com.almefen.changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.almefen.changer.Helpers.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void microphone() {
        // Frames at the display's pace: the microphone image pulses for as long as it records.
        ShadowChoreographer.setPaused(true);
        // The microphone hears a ramp, at the pace of 44100 samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as the requested bytes last as 16-bit samples at 44100 a
                    // second: 8820 bytes are 4410 samples, so 100 ms.
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    // An interrupted read hands back no bytes.
                    return 0;
                }
                // Each sample is written low byte first, as little-endian 16-bit PCM, and the
                // counter carries on across reads, so the file should hold one unbroken ramp.
                for (int i = offset; i < offset + size; i += 2, sample++) {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    // Waits for the screen to start the next one and finish, then stops it as a phone does, which cancels its timer.
    private static Intent started(ActivityController<RecordingActivity> controller) throws Exception {
        RecordingActivity activity = controller.get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands out each intent only once, so the first one seen is kept in
        // next[0] while the loop also waits for the activity to be finishing.
        Phone.runUntil(() -> (next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null)
                && activity.isFinishing(), 3000);
        controller.pause().stop().destroy();
        return next[0];
    }

    @Test
    public void recordsTheMicrophoneIntoAWavAndOpensTheEffects() throws Exception {
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        TextView time = activity.findViewById(R.id.timeT);
        Phone.runUntil(() -> time.getText().toString().equals("0:02"), 3000);

        activity.findViewById(R.id.containerL).performClick();

        assertEquals(EffectsActivity.class.getName(), started(controller).getComponent().getClassName());
        assertEquals(44100, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("sampleRate", 0));
        File file = new File(FileHelper.getFilePath(app));
        Phone.Wav wav = Phone.wav(file);
        assertEquals(44100, wav.rate);
        // With a 44-byte header, the data chunk must follow it directly and its size field must
        // match the bytes written.
        assertEquals(file.length() - 44, wav.length);
        assertEquals(wav.length, wav.data.length);
        // More than 44100 bytes is more than half a second of 16-bit mono at 44100.
        assertTrue("recorded " + wav.length + " bytes", wav.length > 44100);
        // What the microphone heard, in order, from its first sample.
        byte[] first = new byte[8];
        for (int i = 0; i < 4; i++) {
            // Samples 0 to 3 as little-endian bytes: 0,0,1,0,2,0,3,0; the high bytes stay zero.
            first[2 * i] = (byte) i;
        }
        assertArrayEquals(first, Arrays.copyOf(wav.data, 8));
    }

    @Test
    public void backOrTheTimeLimitStopsTheRecordingToo() throws Exception {
        ActivityController<RecordingActivity> back = Robolectric.buildActivity(RecordingActivity.class).setup();
        back.get().onBackPressed();
        // A tap right after Back stops nothing more and opens no second effects screen.
        back.get().findViewById(R.id.containerL).performClick();
        assertEquals(EffectsActivity.class.getName(), started(back).getComponent().getClassName());
        // started already took the one expected intent, so another here would be a second effects
        // screen.
        assertNull(shadowOf(back.get()).getNextStartedActivity());

        ActivityController<RecordingActivity> limit = Robolectric.buildActivity(RecordingActivity.class).setup();
        // Starts the counter near the limit, so the screen must move on by itself within started's
        // three seconds.
        limit.get().recordingTIme = 119;
        Intent next = started(limit);
        assertEquals(EffectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(121, limit.get().progressBar.getProgress());
    }

    @Test
    public void leavingTheScreenOtherwiseEndsTheRecordingAsAWholeWav() throws Exception {
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        TextView time = controller.get().findViewById(R.id.timeT);
        Phone.runUntil(() -> time.getText().toString().equals("0:01"), 3000);
        controller.pause().stop().destroy();

        File file = new File(FileHelper.getFilePath(app));
        long length = file.length();
        // Anything still writing after the screen was destroyed would make the length grow during
        // this pause.
        Thread.sleep(300);
        assertEquals(length, file.length());
        // The header's data size must cover every byte after the 44-byte header.
        assertEquals(length - 44, Phone.wav(file).length);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
