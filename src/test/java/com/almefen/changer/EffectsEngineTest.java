/*
 * Tests the effects screen and the save screen under Robolectric. Each test first prepares a
 * recording of some seconds with Phone.recording, then plays list rows or saves through
 * SaveActivity, and checks the play state, the timing or the written WAV data. Playback and saving
 * run off the main thread, so the tests mix real sleeps with main-looper idling. They wait with
 * Phone.runUntil, whose result the assertions treat as milliseconds.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EffectsEngineTest {

    /**
     * One second of main-looper time is idled so that any work the activity posts with a delay has
     * run before rows are clicked.
     */
    static EffectsActivity openEffects() throws Exception {
        ActivityController<EffectsActivity> controller = Robolectric.buildActivity(EffectsActivity.class).setup();
        EffectsActivity activity = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * The list is measured and laid out by hand in a 1000 by 10000 pixel box so the tested
     * positions have view holders. An unbound position gives null, and then this line throws.
     */
    static View row(EffectsActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.effectLists);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Reads the model item's playing flag, not how the row looks.
     */
    static boolean playing(EffectsActivity activity, int effect) {
        return ((EffectItem) activity.effects.get(effect)).isPlaying();
    }

    @Test
    public void anEffectPlaysForItsLengthThenItsRowResets() throws Exception {
        Phone.recording(1.2);
        EffectsActivity activity = openEffects();

        // Fast: the tempo of 1.5 makes 1.2 s last 0.8 s.
        row(activity, 3, R.id.playR).performClick();
        assertTrue(playing(activity, 3));
        long played = Phone.runUntil(() -> !playing(activity, 3), 5000);
        // Allows 600 to 2500 ms around the expected 800 ms, for thread start-up and waiting.
        assertTrue("played for " + played + " ms", played > 600 && played < 2500);
    }

    @Test
    public void stopEndsThePlayingAtOnceAndANewEffectReplacesIt() throws Exception {
        Phone.recording(3);
        EffectsActivity activity = openEffects();

        row(activity, 0, R.id.playR).performClick();
        Thread.sleep(300);
        // Tapping effect 4 while effect 0 plays must stop 0 and start 4. The real sleeps give the
        // playback threads time, and idling runs what they posted to the main thread.
        row(activity, 4, R.id.playR).performClick();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(playing(activity, 0));
        assertTrue(playing(activity, 4));

        // A second tap on the playing row stops it, and the flag must clear within 500 ms.
        row(activity, 4, R.id.playR).performClick();
        long stopped = Phone.runUntil(() -> !playing(activity, 4), 5000);
        assertTrue("stopped after " + stopped + " ms", stopped < 500);
    }

    @Test
    public void anotherScreensStopAndDestroyLeaveThisOnePlaying() throws Exception {
        Phone.recording(2);
        ActivityController<EffectsActivity> old = Robolectric.buildActivity(EffectsActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        EffectsActivity current = openEffects();

        row(current, 0, R.id.playR).performClick();
        Thread.sleep(200);
        // The old screen goes after the new one has started; its join returns.
        old.pause().stop().destroy();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(playing(current, 0));
        Phone.runUntil(() -> !playing(current, 0), 5000);
    }

    @Test
    public void screensLeftBeforeTheirDelayEndsStartNoNativeWork() throws Exception {
        Phone.recording(0.5);
        ActivityController<EffectsActivity> effects = Robolectric.buildActivity(EffectsActivity.class).setup();
        effects.pause().stop().destroy();
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("currentEffectId", 1).putExtra("type", 1);
        ActivityController<SaveActivity> save = Robolectric.buildActivity(SaveActivity.class, share).setup();
        save.pause().stop().destroy();

        // Both screens were destroyed right after setup. Three seconds of looper time bring any
        // delayed work due, and the real second gives background threads time. The checks then
        // expect the list still hidden, no share file and nothing started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, effects.get().findViewById(R.id.effectLists).getVisibility());
        assertFalse(new File(FileHelper.getFileSharePath(RuntimeEnvironment.getApplication())).exists());
        assertNull(shadowOf(save.get()).getNextStartedActivity());
    }

    /** Opens SaveActivity as the options do, and returns what it starts once it has saved. */
    private static Intent save(int effect, int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("currentEffectId", effect).putExtra("type", type);
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // Type 0 waits for the confirm dialog's right button. Type 1 goes on by itself and writes
        // to the share path.
        if (type == 0) {
            activity.customDialog.findViewById(R.id.rightB).performClick();
        }
        // A one-element array lets the lambda keep the started intent, because a lambda can't
        // assign a local variable.
        Intent[] started = new Intent[1];
        Phone.runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    @Test
    public void saveWritesTheRecordingThroughTheEffectAndReturnsToTheEffects() throws Exception {
        File recording = Phone.recording(1.2);
        Intent back = save(4, 0);
        assertEquals(EffectsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(4, back.getIntExtra("currentEffectId", -1));
        // The folder of the first listed saved file must hold only the file just saved.
        File[] saved = new File(FileHelper.getListFiles(RuntimeEnvironment.getApplication()).get(0).getParent()).listFiles();
        assertEquals(1, saved.length);
        Phone.Wav wav = Phone.wav(saved[0]);
        // Slow: a tempo of 0.7 makes it longer, at the recording's rate.
        assertEquals(Phone.RATE, wav.rate);
        // The saved length must be the recording's length divided by 0.7, within 2000 of the same
        // unit.
        assertEquals(Phone.wav(recording).length / 0.7, wav.length, 2000);
    }

    @Test
    public void theEffectsAreAllDifferent() throws Exception {
        Phone.recording(0.5);
        Set<String> outputs = new HashSet<>();
        for (int effect = 0; effect < 24; effect++) {
            // Each type-1 save overwrites the share file, so it is read right away. Twenty-four
            // distinct sample arrays mean no two of effects 0 to 23 give the same output.
            save(effect, 1);
            outputs.add(Arrays.toString(Phone.wav(new File(FileHelper.getFileSharePath(RuntimeEnvironment.getApplication()))).data));
        }
        assertEquals(24, outputs.size());
    }
}
