package com.almefen.changer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here, as a phone's launcher would: the manifest's
 * launcher activity, and then each activity that the app starts. After each step it prints what
 * the screen shows. The steps come from the system property "steps", separated by ";", then from
 * the terminal, a line each: a text on the screen taps it, "ROW: TEXT" taps TEXT in the row that
 * shows ROW, "back" presses Back, "type TEXT" types into the text field, "allow" or "deny" answers a
 * permission request, or "allow" turns the setting on in the system's settings screen, "wait N"
 * lets N seconds pass.
 *
 * It plays the phone's part as well: external storage is mounted, the microphone hears a tone,
 * the media framework knows the duration of the app's WAV files, the media store keeps the sounds
 * set as ringtone, each permission is asked of the user (after one denial the app may say why it
 * asks again, after a second one it is not asked again), and the app may not change the system
 * settings until the user allows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1800dp")
public class Start {

    /**
     * The top of the stack is the activity on the screen. open pushes an activity and follow pops
     * finished ones.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Toasts already printed, so each new toast is printed once.
     */
    private int toasts;
    /**
     * getLastRequestedPermission keeps returning a request after it was answered, so this set
     * stops it from being answered twice.
     */
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /**
     * How often the user denied each permission. More than once means the phone stops asking.
     */
    private final Map<String, Integer> denials = new HashMap<>();
    /**
     * The intent handed to another app. It is non-null while that app is in front.
     */
    private Intent away;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only on success, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Frames come at the display's pace, as the clock moves, so an endless animation ends no step.
        ShadowChoreographer.setPaused(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long frames;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Takes as long as the audio lasts at 44100 Hz mono 16-bit: 3528 bytes are 1764
                // frames, which is 40 ms.
                sleep(size * 1000L / 2 / 44100);
                // Fills whole 2-byte samples. frames keeps counting across calls so that the 440
                // Hz tone runs on without a jump.
                for (int i = offset; i + 1 < offset + size; i += 2, frames++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / 44100));
                    // Low byte first, the order of 16-bit PCM.
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        // Serves the in-memory media store under the authority "media".
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The app starts without permission to change the system settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // An empty step only lets one second pass, so the first screen has settled before it is
        // printed.
        step("");
        print();
        // An empty property splits into one empty line, which is skipped.
        for (String line : System.getProperty("steps", "").split(";")) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                step(line.trim());
                print();
            }
        }
        // The terminal is read only when there is one, so a run without a terminal ends after the
        // steps.
        if (System.console() != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                step(line.trim());
                print();
            }
        }
    }

    private void step(String command) {
        Activity activity = activities.peek().get();
        Dialog dialog = dialogOf(activity);
        // While the top activity shows a dialog, commands go to the dialog instead of the
        // activity's window.
        View screen = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // Every command but "wait" lets one second pass afterwards.
        int seconds = 1;
        if (command.equals("back")) {
            // While another app is in front, Back returns from it and never reaches the app's own
            // screens.
            if (away != null) {
                // Back from the other app, with nothing to report.
                try {
                    shadowOf(activity).receiveResult(away, Activity.RESULT_CANCELED, null);
                } catch (RuntimeException notForResult) {
                    // It was not started for a result.
                }
                away = null;
            } else if (screen != activity.getWindow().getDecorView()) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (command.matches("type( .*)?")) {
            // With null, find returns the first visible text field. Without one, "type" does
            // nothing.
            EditText field = (EditText) find(screen, (String) null);
            if (field != null) {
                field.setText(command.replaceFirst("^type ?", ""));
            }
        } else if (command.equals("allow") || command.equals("deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The system screen the app handed on to, if any. "allow" there answers that screen,
            // not a request dialog.
            String settings = away == null ? "" : String.valueOf(away.getAction());
            if (command.equals("allow") && settings.equals(Settings.ACTION_MANAGE_WRITE_SETTINGS)) {
                writeSettings(AppOpsManager.MODE_ALLOWED);
                System.out.println("(the app may change the system settings)");
            } else if (command.equals("allow") && settings.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) && request != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                System.out.println("(allowed in the app's settings: " + String.join(", ", request.requestedPermissions) + ")");
            } else if (request == null || answered.contains(request) || away != null) {
                System.out.println("(nothing asks for a permission)");
            } else {
                answer(activity, request, command.equals("allow"));
            }
        } else if (command.startsWith("wait ")) {
            // A value that is not a number makes parseInt throw, which ends the run.
            seconds = Integer.parseInt(command.substring(5));
        } else if (!command.isEmpty()) {
            // "ROW: TEXT" taps TEXT in the row that shows ROW.
            String[] parts = command.split(": ", 2);
            View view = find(screen, parts[0]);
            // Searches outward from ROW one parent at a time, so the TEXT nearest to ROW wins.
            for (View row = view; parts.length == 2 && row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
                view = find(row, parts[1]);
                if (view != null) {
                    break;
                }
            }
            // A tap reaches the nearest clickable ancestor, as a touch on a label reaches its row.
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view == null) {
                System.out.println("(nothing on the screen reads \"" + command + "\")");
            } else {
                view.performClick();
            }
        }
        // Time passes in 100 ms slices, so "wait 3" runs 30 of them. Each slice refreshes the file
        // durations, runs 100 ms of the main looper's clock, and waits 100 ms of real time for
        // worker threads. It then follows what started or finished.
        for (int i = 0; i < seconds * 10; i++) {
            knowDurations(RuntimeEnvironment.getApplication().getFilesDir());
            knowDurations(Environment.getExternalStorageDirectory());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(100);
            follow();
        }
    }

    /** The user's answer to a permission request. */
    private void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean allow) {
        for (String permission : request.requestedPermissions) {
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                // The app may say why it asks after a first denial; after a second one the phone stops asking.
                denials.merge(permission, 1, Integer::sum);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, denials.get(permission) == 1);
            }
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Marked answered so that print and follow neither offer nor answer it again.
        answered.add(request);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Starts what the top activity started, goes back from what finished, and denies what the user no longer is asked. */
    private void follow() {
        ActivityController<? extends Activity> top = activities.peek();
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        // If every permission asked for was denied twice, it is denied again without asking the
        // user.
        if (request != null && !answered.contains(request)
                && Arrays.stream(request.requestedPermissions).allMatch(permission -> denials.getOrDefault(permission, 0) > 1)) {
            answer(top.get(), request, false);
        }
        Intent next = shadowOf(top.get()).getNextStartedActivity();
        if (next != null) {
            // An intent with a component is one of the app's own activities. Anything else goes to
            // another app.
            if (next.getComponent() != null) {
                // A finishing activity is destroyed below, so it is not merely stopped here.
                if (!top.get().isFinishing()) {
                    top.pause().stop();
                }
                open(next);
            } else if (!next.getAction().endsWith("REQUEST_PERMISSIONS")) {
                away = next;
                System.out.println("(handed on to another app, \"back\" returns: " + next + ")");
            }
        }
        if (top.get().isFinishing()) {
            activities.remove(top);
            top.pause().stop().destroy();
            if (activities.isEmpty()) {
                System.out.println("(the app has closed)");
                // Ends the process here, so main never sets the exit code.
                System.exit(0);
            }
            // The activity below is resumed only if nothing new was opened on top of it.
            if (activities.peek().get() != null && next == null) {
                activities.peek().restart().resume();
            }
        }
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and the first layout.
            activities.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Runs what the new activity posted, then follows anything it started at once.
        ShadowLooper.idleMainLooper();
        follow();
    }

    private void print() {
        Activity activity = activities.peek().get();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
        // shownToastCount counts every toast ever shown. Only the latest text since the last print
        // is reported.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && !answered.contains(request) && away == null) {
            System.out.println("-- asks for " + String.join(", ", request.requestedPermissions) + ": allow or deny");
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  page: " + ((WebView) view).getUrl());
        } else if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && view.isClickable()) {
            // A button that shows the stop image is reported as playing.
            boolean playing = view.getBackground() != null
                    && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.btn_stop;
            System.out.println("  <" + view.getContentDescription() + ">" + (playing ? " playing" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The dialog that the activity shows, if any: only the top activity's dialog is on the screen. */
    private static Dialog dialogOf(Activity activity) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first: the first dialog still showing that belongs to this activity wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            // A dialog's context may wrap the activity, so the chain of base contexts is walked.
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity && dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Whether the app may change the system settings, as the system's write-settings screen leaves it. */
    private static void writeSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The first view shown that reads text or is described so; with null, the first text field. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match needs the whole text or description, ignoring case.
        if (text == null ? view instanceof EditText : text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Real time, where SystemClock.sleep only moves Robolectric's clock. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** The media framework's part: the duration of every WAV file of the app, for the metadata retriever and the player. */
    private static void knowDurations(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a folder that is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                knowDurations(file);
            } else if (file.getName().endsWith(".wav")) {
                int duration = durationOf(file.getAbsolutePath());
                ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
                        new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        }
    }

    /** The length in milliseconds of a 16-bit WAV file, from its header; 0 for any other file. */
    private static int durationOf(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            // A file shorter than a header, or without the 'W' of "WAVE" at offset 8, counts as 0.
            if (file.read(header) < 44 || header[8] != 'W') {
                return 0;
            }
            // The little-endian sample rate at offset 24.
            int rate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16 | (header[27] & 0xff) << 24;
            // The channel count at offset 22, low byte only.
            int channels = header[22];
            // Data bytes over bytes per second: 88200 bytes, mono, at 44100 Hz gives 1000 ms. A
            // rate or channel count of 0 divides by zero, which is caught and gives 0.
            return (int) ((file.length() - 44) * 1000 / (2L * channels * rate));
        } catch (Exception e) {
            return 0;
        }
    }
}
