/*
 * Checks the saved-recordings screen: listing, playback, rename, delete, share and setting a
 * notification sound. Before each test, savedRecordings saves two recordings named first and
 * second through EffectsScreenTest.runSave, drops a hidden WAV and a text file into the same
 * folder, and gives every media source a fixed duration before building MyRecordingsActivity. Rows
 * are found by title with position, since the list order is not assumed, and row lays the
 * RecyclerView out so view holders exist. The activity's effects list holds the row items and
 * myRecordings the matching files at the same positions, which the rename and share tests rely on.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyRecordingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for each test by savedRecordings.
     */
    private MyRecordingsActivity recordings;

    /** Two recordings saved through SaveActivity, and files that are not recordings. */
    @Before
    public void savedRecordings() throws Exception {
        Phone.recording(0.5);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String name : new String[]{"first", "second"}) {
            // Effect 1 saved with type 0, the plain save path.
            Intent intent = new Intent(app, SaveActivity.class).putExtra("currentEffectId", 1).putExtra("type", 0);
            EffectsScreenTest.runSave(intent, name);
        }
        File folder = new File(FileHelper.getSaveFilePath(app, "first")).getParentFile();
        // Neither extra file may appear in the list: the tests expect only the two saved
        // recordings.
        new File(folder, ".hidden.wav").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        // Every source gets a duration of 400 ms and no preparation delay, so playback ends after
        // 400 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        recordings = Robolectric.buildActivity(MyRecordingsActivity.class).setup().get();
    }

    private View row(int position, int id) {
        RecyclerView list = recordings.findViewById(R.id.effectLists);
        list.measure(0, 0);
        // Without a measure and layout the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null; the 10000 height leaves room for every
        // row.
        list.layout(0, 0, 1000, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The list holds EffectItem objects typed as Object, hence the cast.
        for (Object item : recordings.effects) {
            titles.add(((EffectItem) item).getTitle());
        }
        return titles;
    }

    private int position(String title) {
        return titles().indexOf(title);
    }

    private boolean playing(int position) {
        return ((EffectItem) recordings.effects.get(position)).isPlaying();
    }

    /** Opens the options of the row and taps one of them. */
    private void option(int position, int optionId) {
        row(position, R.id.optionR).performClick();
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
    }

    @Test
    public void listsTheSavedRecordingsAndPlaysAndStopsThem() {
        assertEquals(2, titles().size());
        assertTrue(titles().contains("first") && titles().contains("second"));
        assertEquals("second", ((TextView) row(position("second"), R.id.titleT)).getText().toString());

        int first = position("first");
        row(first, R.id.playR).performClick();
        assertTrue(playing(first) && recordings.mp.isPlaying());
        // 500 ms is past the 400 ms duration, so completion has cleared the row's playing state.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(playing(first));

        row(first, R.id.playR).performClick();
        assertTrue(recordings.mp.isPlaying());
        // A tap on a playing row stops it: both the row state and the player are off.
        row(first, R.id.playR).performClick();
        assertFalse(playing(first) || recordings.mp.isPlaying());
    }

    @Test
    public void renameChecksTheNameThenRenamesTheFileAndTheRow() {
        int first = position("first");
        option(first, R.id.renameContainerL);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.nameT);
        assertEquals("first", name.getText().toString());

        // A colon is refused with the specCharInfo toast.
        name.setText("bad:name");
        rename.findViewById(R.id.rightB).performClick();
        assertEquals(app.getString(R.string.specCharInfo), ShadowToast.getTextOfLatestToast());
        // The name of the other recording keeps both recordings as they are.
        long second = new File(FileHelper.getSaveFilePath(app, "second")).length();
        name.setText("second");
        rename.findViewById(R.id.rightB).performClick();
        // Renaming to the other recording's name changes nothing: still two files, the title
        // unchanged and the other file's size intact.
        assertEquals(2, FileHelper.getListFiles(app).size());
        assertEquals("first", titles().get(first));
        assertEquals(second, new File(FileHelper.getSaveFilePath(app, "second")).length());
        option(first, R.id.renameContainerL);
        rename = ShadowDialog.getLatestDialog();
        name = rename.findViewById(R.id.nameT);
        name.setText("renamed one");
        rename.findViewById(R.id.rightB).performClick();

        // A valid name updates the item title, the row text and the file path held in
        // myRecordings, moves the audio to the new file and removes the old one, keeping two
        // files.
        assertEquals("renamed one", titles().get(first));
        assertEquals("renamed one", ((TextView) row(first, R.id.titleT)).getText().toString());
        File folder = recordings.myRecordings.get(first).getParentFile();
        assertEquals(new File(folder, "renamed one.wav"), recordings.myRecordings.get(first));
        assertTrue(new File(folder, "renamed one.wav").length() > 44);
        assertFalse(new File(folder, "first.wav").exists());
        assertEquals(2, FileHelper.getListFiles(app).size());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() {
        int second = position("second");
        option(second, R.id.deleteContainerL);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation dialog reuses the nameT view to show the deleteInfo text.
        assertEquals(app.getString(R.string.deleteInfo), ((TextView) confirm.findViewById(R.id.nameT)).getText().toString());
        confirm.findViewById(R.id.rightB).performClick();

        // Confirming removes both the row and the file.
        assertEquals(1, titles().size());
        assertFalse(titles().contains("second"));
        assertEquals(1, FileHelper.getListFiles(app).size());
    }

    @Test
    public void afterADeleteTheOtherRowPlaysItsOwnRecording() {
        // The title at position 1, which moves to position 0 once row 0 is deleted.
        String other = titles().get(1);
        option(0, R.id.deleteContainerL);
        ShadowDialog.getLatestDialog().findViewById(R.id.rightB).performClick();

        row(0, R.id.playR).performClick();
        assertTrue(playing(0) && recordings.mp.isPlaying());
        // The player's source must be the remaining recording's file, so after the delete the row
        // plays its own recording.
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(FileHelper.getSaveFilePath(app, other)))),
                shadowOf(recordings.mp).getDataSource());
    }

    @Test
    public void shareOffersTheFile() {
        int first = position("first");
        option(first, R.id.shareContainerL);
        Intent chooser = Phone.nextStarted(recordings);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file:///" + recordings.myRecordings.get(first).getAbsolutePath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsNotificationSoundThroughTheMediaStore() {
        // Registers the test provider under the "media" authority to catch the MediaStore insert.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        int second = position("second");
        option(second, R.id.setAsNotificContainerL);

        assertEquals(app.getString(R.string.infoSetNotification), ShadowToast.getTextOfLatestToast());
        // One media row titled second.wav is inserted, and the notification sound points at its id
        // 1.
        assertEquals("second.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND).endsWith("/audio/media/1"));
    }
}
