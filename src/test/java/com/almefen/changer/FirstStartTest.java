/*
 * Checks the agreement dialog that the launcher activity RduzActivity shows on first start, what
 * its accept and decline buttons do and store, and VActivity, which shows the agreement and
 * privacy pages in a WebView. launch resolves the launcher intent from the package manager, so the
 * tests also pin which activity the manifest launches. openPage follows a link of the dialog into
 * VActivity and takes the WebView out of its content view. The isFirst key in the loginUser
 * preferences carries the choice from one launch to the next.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RduzActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher is not RduzActivity.
        assertEquals(RduzActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(RduzActivity.class, launcher).setup().get();
    }

    private Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void acceptOpensTheMenuAndLaterStartsSkipTheAgreement() {
        RduzActivity first = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first launch shows an HhDialog.
        assertTrue(dialog instanceof HhDialog && dialog.isShowing());

        // Accepting closes the dialog, stores isFirst as 1, starts MainMenuActivity and finishes
        // the launcher.
        dialog.findViewById(R.id.acceptB).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, app.getSharedPreferences("loginUser", 0).getInt("isFirst", 0));
        assertEquals(MainMenuActivity.class.getName(), nextStarted(first).getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Cleared so the check below sees only dialogs shown by the second launch.
        ShadowDialog.reset();
        RduzActivity second = launch();
        // With isFirst stored, the second launch skips the dialog and goes straight to the menu.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainMenuActivity.class.getName(), nextStarted(second).getComponent().getClassName());
    }

    @Test
    public void declineClosesTheAppAndStoresNothing() {
        RduzActivity activity = launch();
        // Declining finishes the app, starts nothing and writes no isFirst key.
        ShadowDialog.getLatestDialog().findViewById(R.id.declineB).performClick();

        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
        SharedPreferences prefs = app.getSharedPreferences("loginUser", 0);
        assertFalse(prefs.contains("isFirst"));
    }

    private WebView openPage(int linkId, int flg) {
        RduzActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(linkId).performClick();
        Intent page = nextStarted(activity);
        assertEquals(VActivity.class.getName(), page.getComponent().getClassName());
        // flg tells VActivity which page to load: 1 for the agreement, 2 for the privacy policy;
        // the default 0 would show a missing extra.
        assertEquals(flg, page.getIntExtra("flg", 0));
        VActivity vActivity = Robolectric.buildActivity(VActivity.class, page).setup().get();
        ViewGroup content = vActivity.findViewById(android.R.id.content);
        // Relies on VActivity's layout: the WebView is the first child of the first child of the
        // content view, so a change there breaks this helper.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void eachAgreementLinkOpensItsPage() {
        // Each link opens its own page in VActivity.
        WebView agreement = openPage(R.id.userAgreementT, 1);
        assertEquals("https://cdn.example/resourcelabel/word/Jx3vIlZwq7yyGj9REez.html", shadowOf(agreement).getLastLoadedUrl());
        WebView policy = openPage(R.id.privacyPolicyT, 2);
        assertEquals("https://cdn.example/resourcelabel/word/0d1M0Uu04hMXR9IozXP.html", shadowOf(policy).getLastLoadedUrl());
    }

    @Test
    public void pageLinksStayInThePageOrGoToAnotherAppAndBackStepsBack() {
        WebView page = openPage(R.id.privacyPolicyT, 2);
        VActivity activity = (VActivity) page.getContext();

        // A web link is kept inside the page: the client returns true and loads it into the same
        // WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://cdn.example/next.html"));
        assertEquals("https://cdn.example/next.html", shadowOf(page).getLastLoadedUrl());

        // A link of another scheme is also claimed, but handed to another app through ACTION_VIEW
        // with the link as data.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.org"));
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("mailto:help@example.org"), view.getData());

        // The page history, as the phone's web engine keeps it.
        shadowOf(page).pushEntryToHistory("https://cdn.example/resourcelabel/word/0d1M0Uu04hMXR9IozXP.html");
        shadowOf(page).pushEntryToHistory("https://cdn.example/next.html");
        // Another key, such as the volume, leaves the page alone.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        // With two history entries, back steps to the previous page and keeps the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("https://cdn.example/resourcelabel/word/0d1M0Uu04hMXR9IozXP.html", page.getUrl());
        assertFalse(activity.isFinishing());
        // With no page left behind, back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
