/*
 * Drives the main menu under Robolectric: the record label and image, the saved recordings link,
 * the privacy link, the loading cover and back. The storage state is set per test through
 * ShadowEnvironment, because without mounted storage every way into recording only shows a toast.
 * The microphone permission flow is walked through the request code, the rationale dialog, the
 * settings dialog and the return from settings. started reduces Phone.nextStarted to a class name,
 * or null when nothing was started.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    private static String started(MainMenuActivity menu) {
        Intent intent = Phone.nextStarted(menu);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void tapLabel(MainMenuActivity menu) {
        menu.findViewById(R.id.startRecordT).performClick();
    }

    @Test
    public void labelFollowsTheRecordingAndTheGrantOpensRecording() throws Exception {
        // Storage must read as mounted, or the label would only show the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        TextView label = menu.findViewById(R.id.startRecordT);
        // With no recording, the label offers to start one.
        assertEquals("Start recording", label.getText().toString());

        // Without the microphone permission, tapping asks for it under REQUEST_MIC_CODE and starts
        // nothing yet.
        tapLabel(menu);
        assertEquals(MainMenuActivity.REQUEST_MIC_CODE, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertNull(started(menu));
        shadowOf(app).grantPermissions(MIC);
        // The grant, delivered by hand, goes on to RecordingActivity.
        menu.onRequestPermissionsResult(MainMenuActivity.REQUEST_MIC_CODE, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RecordingActivity.class.getName(), started(menu));

        Phone.recording(1);
        // The label is refreshed on resume, so after the recording exists the test cycles pause
        // and resume before reading it.
        controller.pause().resume();
        assertEquals("Current recording", label.getText().toString());
        tapLabel(menu);
        // With a recording present, the label leads to the effects screen.
        assertEquals(EffectsActivity.class.getName(), started(menu));
    }

    @Test
    public void withoutMountedStorageEachWayOnlyShowsTheToast() {
        // Storage is not set to mounted here.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(app).grantPermissions(MIC);
        // The microphone is granted so that storage is the only thing in the way; each of the four
        // entry views, the text and image for recording and for saved recordings, then only shows
        // the toast.
        for (int id : new int[]{R.id.startRecordT, R.id.startRecordI, R.id.myRecordT, R.id.myRecordI}) {
            ShadowToast.reset();
            menu.findViewById(id).performClick();
            assertEquals(app.getString(R.string.external_storage_message), ShadowToast.getTextOfLatestToast());
            assertNull(started(menu));
        }
    }

    @Test
    public void aDenialAsksAgainOrLeadsToSettingsAndBackFromSettingsRecords() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        int[] denied = {PackageManager.PERMISSION_DENIED};

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // With a rationale due, a denial brings the permission_mic dialog, whose positive button
        // asks again under the same code.
        menu.onRequestPermissionsResult(MainMenuActivity.REQUEST_MIC_CODE, MIC, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_mic), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainMenuActivity.REQUEST_MIC_CODE, shadowOf(menu).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // With no rationale, a denial brings the settings dialog, which opens this app's details
        // page.
        menu.onRequestPermissionsResult(MainMenuActivity.REQUEST_MIC_CODE, MIC, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_mic_settings), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = Phone.nextStarted(menu);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), intent.getData());

        // Back from settings: nothing without the permission, the recording with it.
        shadowOf(menu).receiveResult(intent, 0, null);
        assertNull(started(menu));
        shadowOf(app).grantPermissions(MIC);
        shadowOf(menu).receiveResult(intent, 0, null);
        assertEquals(RecordingActivity.class.getName(), started(menu));
    }

    @Test
    public void imageLinkMyRecordingsLoadingAndBack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // The image goes straight on, without the permission.
        menu.findViewById(R.id.startRecordI).performClick();
        assertEquals(RecordingActivity.class.getName(), started(menu));
        menu.findViewById(R.id.myRecordT).performClick();
        assertEquals(MyRecordingsActivity.class.getName(), started(menu));
        // The privacy link opens the browser on the privacyPolicyUrl string.
        menu.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent browser = Phone.nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.getString(R.string.privacyPolicyUrl)), browser.getData());

        View loading = menu.findViewById(R.id.loadingContainerR);
        // The loading cover is shown at start and hidden once 6 seconds of main-looper time have
        // passed.
        assertEquals(View.VISIBLE, loading.getVisibility());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, loading.getVisibility());

        // Back from the menu finishes it.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
