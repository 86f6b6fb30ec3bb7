/*
 * Exercises the effects screen and SaveActivity under Robolectric: the effect list and its tabs,
 * the options dialog of each row, and the save, share and ringtone paths with their write-settings
 * and storage permission steps. Each test first calls Phone.recording so that a recording exists,
 * opens EffectsActivity through EffectsEngineTest.openEffects, taps a row option and reads the
 * started intent from Phone.nextStarted. runSave then builds SaveActivity from that intent, types
 * a name when one is given, and returns the intent SaveActivity starts next. The `type` extra
 * picks the path: 0 save, 1 share, 2 ringtone. MyRecordingsTest also calls runSave to create its
 * recordings.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.changer.Helpers.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EffectsScreenTest {

    /**
     * Kept as an array because both grantPermissions and onRequestPermissionsResult take the
     * permissions in array form, so the same value feeds both.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Whether the app may change the system settings, as the user leaves it on the system screen. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The mode is keyed by uid and package, so it has to match Process.myUid and the app's own
        // package for a check made by this app to see it; MODE_ERRORED plays a refusal and
        // MODE_ALLOWED a grant.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Taps an option of the effect's options dialog; returns the activity it then opens. */
    private Intent option(EffectsActivity effects, int effect, int optionId) {
        // Clicking the row's optionR view opens the options dialog, which is then the latest
        // dialog shown.
        EffectsEngineTest.row(effects, effect, R.id.optionR).performClick();
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        // Null when the option started nothing, which the permission tests use to show that a
        // missing permission stops the path before SaveActivity.
        return Phone.nextStarted(effects);
    }

    /** Runs SaveActivity as the options open it, until it starts what comes after it. */
    static Intent runSave(Intent intent, String name) throws Exception {
        // Precondition: the intent must target SaveActivity, so a wrong routing fails here rather
        // than inside the build.
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, after which customDialog is
        // already built and shown.
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // A null name leaves the dialog alone; the share and ringtone paths pass null and
        // SaveActivity still goes on to its next screen.
        if (name != null) {
            ((EditText) save.customDialog.findViewById(R.id.nameT)).setText(name);
            save.customDialog.findViewById(R.id.rightB).performClick();
        }
        // A one-element array so the lambda, which may only capture effectively final locals, can
        // hand the started intent back.
        Intent[] next = new Intent[1];
        // Polls until SaveActivity has started something, with 10000 as the limit given to
        // Phone.runUntil.
        Phone.runUntil(() -> (next[0] = Phone.nextStarted(save)) != null, 10000);
        return next[0];
    }

    @Test
    public void theListTabsAndNoRecording() throws Exception {
        // With no recording yet, EffectsActivity finishes itself straight after setup.
        assertTrue(Robolectric.buildActivity(EffectsActivity.class).setup().get().isFinishing());

        Phone.recording(0.5);
        EffectsActivity effects = EffectsEngineTest.openEffects();
        RecyclerView list = effects.findViewById(R.id.effectLists);
        // The list holds 24 effects.
        assertEquals(24, list.getAdapter().getItemCount());
        String[] names = app.getResources().getStringArray(R.array.effectsName);
        // Row 1 shows entry 1 of the effectsName array, so rows follow the array order.
        assertEquals(names[1], ((TextView) EffectsEngineTest.row(effects, 1, R.id.titleT)).getText().toString());
        assertTrue(((ImageView) EffectsEngineTest.row(effects, 1, R.id.effectI)).getDrawable() != null);

        // The two tabs lead to a new recording and to the saved recordings.
        effects.findViewById(R.id.recordNewR).performClick();
        assertEquals(RecordingActivity.class.getName(), Phone.nextStarted(effects).getComponent().getClassName());
        effects.findViewById(R.id.myRecordingsR).performClick();
        assertEquals(MyRecordingsActivity.class.getName(), Phone.nextStarted(effects).getComponent().getClassName());
    }

    @Test
    public void saveUnderATypedName() throws Exception {
        Phone.recording(0.5);
        shadowOf(app).grantPermissions(STORAGE);
        // Effect 5's save option starts SaveActivity with type 0.
        Intent save = option(EffectsEngineTest.openEffects(), 5, R.id.saveContainerL);
        assertEquals(0, save.getIntExtra("type", -1));

        Intent back = runSave(save, "my echo 2");
        // A WAV header alone is 44 bytes, so a longer file shows that audio data was written under
        // the typed name.
        assertTrue(new File(FileHelper.getSaveFilePath(app, "my echo 2")).length() > 44);
        assertEquals(EffectsActivity.class.getName(), back.getComponent().getClassName());
        // SaveActivity hands the effect id back so the effects screen returns on the same effect,
        // here 5.
        assertEquals(5, back.getIntExtra("currentEffectId", -1));
    }

    @Test
    public void theNameIsCheckedAndCancelWritesNothing() throws Exception {
        Phone.recording(0.5);
        // Built by hand as the options would build it: effect 2, type 0.
        Intent intent = new Intent(app, SaveActivity.class).putExtra("currentEffectId", 2).putExtra("type", 0);
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        Dialog dialog = save.customDialog;
        // The proposed name is "Effect" followed by digits.
        assertTrue(((EditText) dialog.findViewById(R.id.nameT)).getText().toString().matches("Effect \\d+"));
        // An empty name, a slash and non-ASCII letters are each refused with the same toast while
        // the dialog stays open; the reset makes the check see only this round's toast.
        for (String name : new String[]{"", "a/b", "ünï"}) {
            ShadowToast.reset();
            ((EditText) dialog.findViewById(R.id.nameT)).setText(name);
            dialog.findViewById(R.id.rightB).performClick();
            assertEquals(app.getString(R.string.specCharInfo), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // leftB cancels: back to the effects screen with effect 2, and no file is written.
        dialog.findViewById(R.id.leftB).performClick();
        Intent back = Phone.nextStarted(save);
        assertEquals(EffectsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("currentEffectId", -1));
        assertTrue(FileHelper.getListFiles(app).isEmpty());
    }

    @Test
    public void shareWritesTheEffectAndOpensTheChooser() throws Exception {
        Phone.recording(0.5);
        shadowOf(app).grantPermissions(STORAGE);
        Intent share = option(EffectsEngineTest.openEffects(), 1, R.id.shareContainerL);
        // Share uses type 1 and needs no name.
        assertEquals(1, share.getIntExtra("type", -1));

        Intent chooser = runSave(share, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String path = FileHelper.getFileSharePath(app);
        assertEquals(Uri.parse("file:///" + path), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(path).length() > 44);
    }

    @Test
    public void ringtoneNeedsWriteSettingsThenStorageThenIsSet() throws Exception {
        Phone.recording(0.5);
        // Registers a test provider under the "media" authority so MediaStore inserts land in its
        // rows list, which is checked at the end.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        writeSettings(AppOpsManager.MODE_ERRORED);
        EffectsActivity effects = EffectsEngineTest.openEffects();

        // With write settings refused, the ringtone option starts nothing and shows the
        // write-settings dialog instead.
        assertNull(option(effects, 7, R.id.setAsRingtoneContainerL));
        AlertDialog writeSettings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(writeSettings).getMessage().toString());
        writeSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click is posted, so the main looper must run before the settings intent is
        // started.
        ShadowLooper.idleMainLooper();
        Intent system = Phone.nextStarted(effects);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());

        // Coming back from the settings screen while still refused shows the dialog again, as a
        // new dialog.
        shadowOf(effects).receiveResult(system, 0, null);
        // Still not allowed: the dialog again.
        assertNotSame(writeSettings, ShadowAlertDialog.getLatestAlertDialog());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(effects).receiveResult(system, 0, null);
        // Once write settings is allowed, the next step is the storage request under
        // REQUEST_EXTERNAL_STORAGE_CODE.
        assertEquals(EffectsActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(effects).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The shadow records the request but does not answer it, so the test delivers the user's
        // grant itself.
        effects.onRequestPermissionsResult(EffectsActivity.REQUEST_EXTERNAL_STORAGE_CODE, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent ringtone = Phone.nextStarted(effects);
        // The ringtone path reaches SaveActivity with type 2.
        assertEquals(2, ringtone.getIntExtra("type", -1));

        Intent back = runSave(ringtone, null);
        assertEquals(EffectsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(app.getString(R.string.infoSetRingtone), ShadowToast.getTextOfLatestToast());
        // One media row titled Effect.wav is inserted, and the ringtone setting points at its
        // content URI, whose id is 1 as the first row of the test provider.
        assertEquals(1, media.rows.size());
        assertEquals("Effect.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).matches("content://media/\\w+/audio/media/1"));
    }

    @Test
    public void aStorageDenialAsksAgainOrLeadsToSettings() throws Exception {
        Phone.recording(0.5);
        EffectsActivity effects = EffectsEngineTest.openEffects();
        // Without storage permission the save option of effect 0 starts nothing and asks for the
        // permission.
        assertNull(option(effects, 0, R.id.saveContainerL));
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // When a rationale should be shown after a denial, the activity explains the need in the
        // permission_storage dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        effects.onRequestPermissionsResult(EffectsActivity.REQUEST_EXTERNAL_STORAGE_CODE, STORAGE, denied);
        assertEquals(app.getString(R.string.permission_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With no rationale after a denial, the activity instead offers the app's system settings
        // page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        effects.onRequestPermissionsResult(EffectsActivity.REQUEST_EXTERNAL_STORAGE_CODE, STORAGE, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_storage_settings), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent system = Phone.nextStarted(effects);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());

        // Returning from settings with the grant goes straight on to SaveActivity with type 0.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(effects).receiveResult(system, 0, null);
        Intent save = Phone.nextStarted(effects);
        assertEquals(0, save.getIntExtra("type", -1));
        // The default passed is true, so this proves the extra is present and false.
        assertFalse(save.getBooleanExtra("isNativeAdLoaded", true));
    }
}
