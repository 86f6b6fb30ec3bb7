/*
 * Lists voice effects for the current recording and lets the user play, stop, save, share or set
 * one as a ringtone or notification. Audio work is done in a native library. A start timer
 * launches the native main loop on its own thread, and the lifecycle methods pass create, start,
 * stop and destroy states to it, while buttonDown and buttonUp send effect choices. The list mixes
 * EffectItem rows with CMSAd native ads inserted by the ad callback. Save-type actions store an
 * action code and effect id, pass write-settings and storage permission checks, then open
 * SaveActivity and finish this screen.
 */
package com.almefen.changer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.adapters.EffectsRecyclerViewAdapter;
import com.almefen.changer.customComponents.OptionDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.fmod.FMOD;

/**
 * Acts as listener for both the effect rows and the option dialog, so every row and dialog button
 * lands in one of the click methods below.
 */
public class EffectsActivity extends CMSActivity implements EffectsRecyclerViewAdapter.EffectClickInterface, OptionDialog.OptionDialogInterface {

    /**
     * Parallel arrays from resources, matched by index when building rows; effectsImage must have
     * at least as many entries as effectsName.
     */
    String[] effectsName;
    String[] effectsImage;

    EffectsRecyclerViewAdapter adapter;
    RecyclerView effectLists;
    LinearLayoutManager mLinearLayoutManager;

    RelativeLayout recordNewR;
    RelativeLayout myRecordingsR;

    /**
     * Holds EffectItem rows and CMSAd rows together, so every loop over it checks the type before
     * casting.
     */
    ArrayList<Object> effects = new ArrayList<>();

    boolean showOnLoad = false;

    boolean isNativeAdLoaded = false;

    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    static final int REQUEST_WRITE_SETTINGS_CODE = 103;

    /**
     * Action codes: 0 save, 1 ringtone, 2 notification, 3 share. While still -1, doAction matches
     * no case and does nothing.
     */
    int currentAction = -1;
    int currentEffectId = -1;

    private SharedPreferences mPrefs;

    RelativeLayout adView;

    ProgressBar progressBar1;

    public ArrayList<CMSAd> mynativeAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects);
        // With no current recording the activity finishes at once, and no views, adapter, timer or
        // thread are set up.
        if (!FileHelper.checkIfCurrentRecordingExist(EffectsActivity.this)) {
            finish();
        } else {

            adView = findViewById(R.id.adView);

            progressBar1 = findViewById(R.id.progressBar1);
            progressBar1.setVisibility(View.VISIBLE);

            // FMOD is initialised here and closed in onDestroy, after the native thread has been
            // joined.
            FMOD.init(this);

            myRecordingsR = findViewById(R.id.myRecordingsR);
            myRecordingsR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EffectsActivity.this, MyRecordingsActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            recordNewR = findViewById(R.id.recordNewR);
            recordNewR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EffectsActivity.this, RecordingActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            effectsName = getResources().getStringArray(R.array.effectsName);
            effectsImage = getResources().getStringArray(R.array.effectsImage);

            for (int i = 0; i < effectsName.length; i++) {
                // getIdentifier turns the image name into a drawable id, and the index i is stored
                // as the effect's own position. That position is what clickPlayButton later
                // matches, even after ad rows shift list indexes.
                effects.add(new EffectItem(getResources().getIdentifier(effectsImage[i], "drawable", getPackageName()), effectsName[i], i));
            }

            adapter = new EffectsRecyclerViewAdapter(EffectsActivity.this, effects);
            adapter.setListener(this);
            effectLists = findViewById(R.id.effectLists);
            // The list stays hidden behind the progress bar until the start timer finishes.
            effectLists.setVisibility(View.INVISIBLE);
            effectLists.setAdapter(adapter);
            mLinearLayoutManager = new LinearLayoutManager(this);
            effectLists.setLayoutManager(mLinearLayoutManager);

            // Any extras mean the screen was opened from elsewhere. That raises the start delay
            // from 1000 to 3000 ms and scrolls to the given effect.
            Bundle b = getIntent().getExtras();
            int startDelay = 1000;
            if (b != null) {
                showOnLoad = true;
                // This local is used only for the scroll below, so the currentEffectId field stays
                // at -1.
                int currentEffectId = 0;
                if (b.containsKey("currentEffectId")) {
                    currentEffectId = b.getInt("currentEffectId");
                    // The interstitial shows only when the extras carry an effect id, not for
                    // every extras bundle.
                    CMSMain.showInterstitialForActionID(EffectsActivity.this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
                }
                mLinearLayoutManager.scrollToPosition(currentEffectId);
                startDelay = 3000;
            }

            // The tick interval has no effect because onTick is empty. Only onFinish matters,
            // after startDelay ms.
            startTimer = new CountDownTimer(startDelay, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // The native main loop runs on this thread until the native side returns.
                    // setStateCreate is called after it starts, and the list becomes visible after
                    // that.
                    mThread = new Thread(mainRun, "Example Main");
                    if (!mThread.isAlive()) {
                        mThread.start();
                    }
                    setStateCreate();
                    progressBar1.setVisibility(View.GONE);
                    effectLists.setVisibility(View.VISIBLE);
                }
            }.start();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        setStateStart();
    }

    @Override
    protected void onStop() {
        //cancel all
        buttonDown(500, 500);
        buttonUp(500);
        setStateStop();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // The start timer is cancelled first, so a screen left before it finishes starts no native
        // thread. The native side is stopped and destroyed before the join. The join waits for the
        // main thread to return, so this order lets it finish before FMOD is closed. If mThread
        // never started, the join returns immediately.
        if (startTimer != null) {
            startTimer.cancel();
        }
        setStateStop();
        setStateDestroy();

        try {
            if (mThread != null) {
                mThread.join();
            }
        } catch (InterruptedException e) {
        }

        FMOD.close();

        super.onDestroy();
    }

    private Thread mThread;

    private CountDownTimer startTimer;

    @Override
    public void clickPlayButton(int id) {

        // Marks only the row whose effect position equals id as playing and clears every other
        // EffectItem. Ad rows are skipped.
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i) instanceof EffectItem) {
                if (((EffectItem) effects.get(i)).getEffectPosition() == id)
                    ((EffectItem) effects.get(i)).setPlaying(true);
                else
                    ((EffectItem) effects.get(i)).setPlaying(false);
            }
        }

        Log.d("logiccc", String.valueOf(id));
        // The id is the effect's own position, not its list position, so ad rows do not offset
        // it and it reaches both native calls as it is.
        buttonDown(id, id);
        buttonUp(id);
        // Refreshes the whole list so every row's play state is redrawn, not only the tapped row.
        adapter.notifyDataSetChanged();
    }

    public void setStop() {
        // The list, adapter updates and the interstitial must be touched on the UI thread, where
        // native ads are inserted. This method can be called from outside it, for example from
        // the native side.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < effects.size(); i++) {
                    if (effects.get(i) instanceof EffectItem) {
                        ((EffectItem) effects.get(i)).setPlaying(false);
                    }
                }
                CMSMain.showInterstitialForActionID(EffectsActivity.this, getString(R.string.cms_stop_button_new));
                adapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * The runnable body is empty, so the string is not used.
     */
    public void updateScreen(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


    @Override
    public void clickStopButton() {
        // Uses the same 500 and 500 button values that onStop sends.
        buttonDown(500, 500);
        buttonUp(500);
    }

    @Override
    public void clickOptionButton(int i) {
        OptionDialog dialog = new OptionDialog(EffectsActivity.this, false, i);

        // With two or more ads the dialog gets the second one, and with exactly one it gets the
        // first. With no ads it has none.
        if (mynativeAds != null && mynativeAds.size() > 0) {
            if (mynativeAds.size() > 1) {
                dialog.setCMSAd(mynativeAds.get(1));
            } else if (mynativeAds.size() > 0) {
                dialog.setCMSAd(mynativeAds.get(0));
            }
        }

        dialog.setListener(this);
        dialog.show();
        // Stretches the dialog window to the full screen and hides the status bar. Both calls come
        // after show().
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void clickOnShare(int i) {
        // Share uses action code 3 but sends type 1 to SaveActivity. Codes and types follow
        // different orders.
        currentAction = 3;
        currentEffectId = i;
        checkPermissionAndRun();
    }

    /**
     * Each of the four launcher methods opens SaveActivity with the effect id, a type (0 save, 1
     * share, 2 ringtone, 3 notification) and whether a native ad loaded, then finishes this
     * screen.
     */
    private void clickShareActivity(int i) {
        Intent intent = new Intent(EffectsActivity.this, SaveActivity.class);
        intent.putExtra("currentEffectId", i);
        intent.putExtra("type", 1);
        intent.putExtra("isNativeAdLoaded", isNativeAdLoaded);
        startActivity(intent);
        finish();
    }

    @Override
    public void clickOnSave(int i) {
        currentAction = 0;
        currentEffectId = i;
        checkPermissionAndRun();
    }

    private void clickSaveActivity(int i) {
        Intent intent = new Intent(EffectsActivity.this, SaveActivity.class);
        intent.putExtra("currentEffectId", i);
        intent.putExtra("type", 0);
        intent.putExtra("isNativeAdLoaded", isNativeAdLoaded);
        startActivity(intent);
        finish();
    }

    @Override
    public void clickRename(int i, String effectName) {

    }

    @Override
    public void clickDelete(int i) {

    }

    @Override
    public void clickAsRingtone(int i) {
        // Ringtone (1) and notification (2) also need the system write-settings permission before
        // storage is checked.
        currentAction = 1;
        currentEffectId = i;
        checkPermissionAndRun();
    }

    private void clickAsRingtoneActivity(int i) {
        Intent intent = new Intent(EffectsActivity.this, SaveActivity.class);
        intent.putExtra("currentEffectId", i);
        intent.putExtra("type", 2);
        intent.putExtra("isNativeAdLoaded", isNativeAdLoaded);
        startActivity(intent);
        finish();
    }

    @Override
    public void clickAsNotific(int i) {
        currentAction = 2;
        currentEffectId = i;
        checkPermissionAndRun();
    }

    private void clickAsNotificActivity(int i) {
        Intent intent = new Intent(EffectsActivity.this, SaveActivity.class);
        intent.putExtra("currentEffectId", i);
        intent.putExtra("type", 3);
        intent.putExtra("isNativeAdLoaded", isNativeAdLoaded);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            // Only the first result is read because a single permission is requested. An empty
            // result array, as when the request is interrupted, does nothing.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doAction();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // If a rationale may still be shown, the user is asked again. Otherwise the system
                // will not prompt, so the only route offered is the app's settings page, whose
                // return is handled in onActivityResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(EffectsActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EffectsActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage));
                    builder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(EffectsActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            REQUEST_EXTERNAL_STORAGE_CODE);
                                }
                            });

                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EffectsActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        // Below Android M this returns true without asking. On M and later it returns false while
        // showing a dialog, so the caller stops and waits for onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EffectsActivity.this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + EffectsActivity.this.getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                            }
                        });

                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        }
        return retVal;
    }

    private void checkPermissionAndRun() {
        // Example: clickAsRingtone(4) sets action 1 and id 4. If write settings is granted and
        // storage is granted, doAction opens SaveActivity with type 2 and id 4.
        if ((currentAction == 1 || currentAction == 2)) {
            if (checkSystemWritePermission()) {
                checkStorageAndRun();
            }
        } else {
            checkStorageAndRun();
        }
    }

    private void checkStorageAndRun() {
        if (ContextCompat.checkSelfPermission(EffectsActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The result comes back in onRequestPermissionsResult, which calls doAction on grant.
            // currentAction and currentEffectId must stay unchanged until then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_CODE);
        } else {
            doAction();
        }
    }

    /**
     * Reads the stored action and effect id rather than parameters, so it works when called back
     * after a permission round trip.
     */
    private void doAction() {
        switch (currentAction) {
            case 0:
                clickSaveActivity(currentEffectId);
                break;
            case 1:
                clickAsRingtoneActivity(currentEffectId);
                break;
            case 2:
                clickAsNotificActivity(currentEffectId);
                break;
            case 3:
                clickShareActivity(currentEffectId);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is not read. The permission is checked again directly, since the user may
        // or may not have granted it in settings.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
            if (ContextCompat.checkSelfPermission(EffectsActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                doAction();
            }
        } else if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            // Returning from the write-settings screen reruns the full check. If still not
            // granted, the dialog appears again.
            checkPermissionAndRun();
        }
    }


    @Override
    public void bannerAvaiableForActionID(String actionId) {
        super.bannerAvaiableForActionID(actionId);

        // The callback's actionId is not used. The banner is always fetched for the fixed banner
        // action, and any earlier banner is replaced.
        ViewGroup banner = CMSMain.bannerViewForActionID(EffectsActivity.this, getString(R.string.cms_banner_new));
        if (banner != null) {
            adView.removeAllViews();
            adView.addView(banner);
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionId) {
        super.nativeAvaiableForActionID(actionId);

        // Earlier ad rows are removed first, so a repeated callback does not stack ads on top of
        // old ones.
        Iterator<Object> iter = effects.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof CMSAd) {
                iter.remove();
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mynativeAds = CMSMain.getNativeAdsForActionID(EffectsActivity.this, actionId);
        // This flag is copied into every SaveActivity intent.
        isNativeAdLoaded = mynativeAds != null && mynativeAds.size() > 0;

        if (mynativeAds != null) {
            int nativeAdsAdded = 0;
            for (int i = 0; i < effectsName.length; i++) {
                // Inserts one ad after each group of three effects while ads remain. Example with
                // ten effects and three ads: ads go to indexes 3, 7 and 11, because each insert
                // shifts later rows by one. With one ad only index 3 is used.
                if (i != 0 && i % 3 == 0 && nativeAdsAdded < mynativeAds.size()) {
                    effects.add(i + nativeAdsAdded, mynativeAds.get(nativeAdsAdded));
                    nativeAdsAdded++;
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    Runnable mainRun = new Runnable() {
        public void run() {
            mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // If no sample rate was stored, 44100 is used. The int widens to the native float
            // parameter.
            main(FileHelper.getFilePath(EffectsActivity.this), mPrefs.getInt("sampleRate", 44100));
        }
    };

    /**
     * Blocks the calling thread, mThread, until the native loop returns. onDestroy relies on this
     * in its join.
     */
    private native void main(String dir, float sampleRate);

    private native void setStateCreate();

    private native void setStateStart();

    private native void setStateStop();

    private native void setStateDestroy();

    /**
     * Takes two ints. Every call here passes the same value for both, either the effect position
     * or 500.
     */
    private native void buttonDown(int buttonIndex, int buttonPosition);

    private native String getButtonLabel(int buttonIndex);

    private native void buttonUp(int buttonIndex);

    private native void save(String filePath, String saveFilePath, float sampleRate, int id);

    // Loads whichever FMOD build is packaged (debug, logging or release), then the native effects library.
    static {
        try {
            System.loadLibrary("fmodD");
            System.loadLibrary("fmodstudioD");
        } catch (UnsatisfiedLinkError e) {
        }
        try {
            System.loadLibrary("fmodL");
            System.loadLibrary("fmodstudioL");
        } catch (UnsatisfiedLinkError e) {
        }
        try {
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
        } catch (UnsatisfiedLinkError e) {
        }
        // These two loads have no catch. If either library is missing, the class cannot be
        // initialised.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("mylibrary");

    }
}
