/*
 * Saves a recorded sound with a chosen voice effect, and then sends the result on: back to
 * EffectsActivity, to a share chooser, or into a ringtone. onCreate lists the effects and reads
 * the list position, mode and ad flag from the intent, then shows a CustomDialog. For mode 0 the
 * dialog first asks for a file name. After a short CountDownTimer, a worker thread runs mainRun,
 * which calls the native save with the input path, an output path, the stored sample rate and the
 * mapped effect id. setStop later finishes on the UI thread. The lifecycle methods forward start,
 * stop and destroy to the native side. onDestroy waits for the worker before closing FMOD.
 */
package com.almefen.changer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.RingtoneSeter;
import com.almefen.changer.adapters.EffectsRecyclerViewAdapter;
import com.almefen.changer.customComponents.CustomDialog;

import java.io.File;
import java.util.ArrayList;

import org.fmod.FMOD;

/**
 * Acts as the dialog's listener, but only the mode 0 dialog gets a listener set, in onCreate.
 */
public class SaveActivity extends Activity implements CustomDialog.CustomDialogInterface {
    EffectsRecyclerViewAdapter adapter;
    RecyclerView effectLists;
    LinearLayoutManager mLinearLayoutManager;
    ArrayList<Object> effects = new ArrayList<>();
    String[] effectsName, effectsImage;
    CustomDialog customDialog;
    RelativeLayout recordNewR;
    int numOfEffect = 24;
    private SharedPreferences mPrefs;
    int currentEffectId = 0;
    private String currentFileName = "";
    /**
     * The value comes from the "type" extra and chooses both the dialog flow and where setStop
     * goes. A negative value shows no dialog and starts no save.
     */
    int type = 0;//0 normal,1 share,2/3 ringtone

    static {
        /*debug*/
        try {
            // The debug, logging and plain FMOD library pairs are each tried in their own try, so
            // a missing variant is skipped silently. The last two loads have no catch, so if
            // either library is missing, class initialisation fails with UnsatisfiedLinkError.
            System.loadLibrary("fmodD");
            System.loadLibrary("fmodstudioD");
        } catch (UnsatisfiedLinkError e) {
        }

        /*logging*/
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

        System.loadLibrary("stlport_shared");
        System.loadLibrary("mylibrary");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects);
        // Pairs with FMOD.close in onDestroy, which runs only after the worker thread has joined.
        FMOD.init(this);
        effectsName = getResources().getStringArray(R.array.effectsName);
        effectsImage = getResources().getStringArray(R.array.effectsImage);
        // The loop runs over effectsName, so effectsImage needs at least as many entries or it
        // throws. getIdentifier gives 0 for a drawable name it cannot find. Each item stores its
        // list position i.
        for (int i = 0; i < effectsName.length; i++) {
            effects.add(new EffectItem(getResources().getIdentifier(effectsImage[i], "drawable", getPackageName()), effectsName[i], i));
        }
        adapter = new EffectsRecyclerViewAdapter(this, effects);
        effectLists = findViewById(R.id.effectLists);
        mLinearLayoutManager = new LinearLayoutManager(this);
        effectLists.setAdapter(adapter);
        effectLists.setLayoutManager(mLinearLayoutManager);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("currentEffectId"))
                currentEffectId = b.getInt("currentEffectId");
            if (b.containsKey("type"))
                type = b.getInt("type");
            if (b.containsKey("isNativeAdLoaded"))
                isNativeAdLoaded = b.getBoolean("isNativeAdLoaded");
            // The scroll happens only when extras exist. The position is a list position, which
            // effectId later maps to a native id.
            mLinearLayoutManager.scrollToPosition(currentEffectId);
        }
        // In mode 0 the save waits for clickOnRight, which gets the file name from this dialog.
        if (type == 0) {
            customDialog = new CustomDialog(this, 0);
            customDialog.show();
            customDialog.setListener(this);
            customDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            customDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (type > 0) {
            customDialog = new CustomDialog(this, 2);
            customDialog.show();
            customDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            customDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            saveTimer = new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // A new Thread is created on each finish. setStateCreate and setStateStart run
                    // on the UI thread just after the worker starts, so they are not ordered
                    // against the work inside save.
                    mThread = new Thread(mainRun, "Example Main");
                    if (!mThread.isAlive()) {
                        mThread.start();
                    }
                    setStateCreate();
                    setStateStart();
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
        setStateStop();
        super.onStop();
    }

    /**
     * Written by the timer's onFinish and joined in onDestroy. It stays null if no save was
     * started.
     */
    private Thread mThread;

    private CountDownTimer saveTimer;

    @Override
    protected void onDestroy() {

        // A screen left within the delay starts no save. The native side is told to destroy first,
        // so the join below can return. FMOD.close() must come after the join, because the worker
        // may still be using FMOD.
        if (saveTimer != null) {
            saveTimer.cancel();
        }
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
    /**
     * Set only from the "isNativeAdLoaded" extra, and false when that extra is absent. It changes
     * how effectId maps positions.
     */
    boolean isNativeAdLoaded;
    /**
     * Maps a list position to a native effect id. When native ads are loaded, they sit at positions
     * 3, 7, 11 and so on, and each one before a position shifts it down by one. For example, 4
     * becomes 3, and 8 becomes 6.
     */
    private int effectId(int id) {
        if (isNativeAdLoaded) {
            return id - (id + 1) / 4;
        }
        return id;
    }
    /**
     * Runs on the worker thread. The sample rate defaults to 44100 when no value is stored, and it
     * is widened to float for the native call. Mode 0 writes to a save path built from the name
     * set in clickOnRight. Other modes write to the share path that setStop later shares or sets
     * as a ringtone.
     */
    Runnable mainRun = new Runnable() {
        @Override
        public void run() {
            mPrefs = getSharedPreferences(getPackageName(),
                    Context.MODE_PRIVATE);
            if (type == 0)
                save(FileHelper.getFilePath(SaveActivity.this),
                        FileHelper.getSaveFilePath(SaveActivity.this, currentFileName)
                        , mPrefs.getInt("sampleRate", 44100), effectId(currentEffectId));
            else if (type > 0) {
                save(FileHelper.getFilePath(SaveActivity.this),
                        FileHelper.getFileSharePath(SaveActivity.this)
                        , mPrefs.getInt("sampleRate", 44100), effectId(currentEffectId));
            }

        }
    };

    public void updateScreen(String param) {
    }

    /**
     * Dialog dismissal and activity starts are posted to the UI thread, so this method can be
     * called from any thread. Modes 0, 2 and 3 finish here. Mode 1 finishes later, in
     * onActivityResult.
     */
    public void setStop() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                customDialog.dismiss();
                if (type == 0) {
                    Intent intent = new Intent(SaveActivity.this, EffectsActivity.class);
                    intent.putExtra("currentEffectId", currentEffectId);
                    startActivity(intent);
                    finish();
                } else if (type == 1) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("audio/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + FileHelper.getFileSharePath(SaveActivity.this)));
                    // The request code is type, which is 1 here. This is the value
                    // onActivityResult checks.
                    startActivityForResult(Intent.createChooser(sendIntent,
                            SaveActivity.this.getString(R.string.shareTitle)), type);
                } else if (type == 2) {
                    // Modes 2 and 3 pass type minus 2, which is 0 or 1, as the ringtone kind.
                    RingtoneSeter.setRingtoneFromExternalStorage(SaveActivity.this,
                            type - 2, new File(FileHelper.getFileSharePath(SaveActivity.this)));
                    Intent intent = new Intent(SaveActivity.this, EffectsActivity.class);
                    intent.putExtra("currentEffectId", currentEffectId);
                    startActivity(intent);
                    finish();
                } else if (type == 3) {
                    RingtoneSeter.setRingtoneFromExternalStorage(SaveActivity.this,
                            type - 2, new File(FileHelper.getFileSharePath(SaveActivity.this)));
                    Intent intent = new Intent(SaveActivity.this, EffectsActivity.class);
                    intent.putExtra("currentEffectId", currentEffectId);
                    startActivity(intent);
                    finish();
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the share chooser uses request code 1. Whatever result comes back, including a
        // cancel, the activity returns to EffectsActivity with the same position.
        if (requestCode == 1) {
            Intent myIntent = new Intent(this, EffectsActivity.class);
            myIntent.putExtra("currentEffectId", currentEffectId);
            startActivity(myIntent);
            finish();
        }

    }
    /**
     * These native methods are bound through JNI to the libraries loaded in the static block.
     * Their names and parameter types must match the native exports.
     */
    private native void main(String path, float sample);

    private native void save(String filePath, String saveFilePath, float sample, int id);

    private native void setStateStart();

    private native void setStateStop();

    private native void setStateCreate();

    private native void setStateDestroy();

    private native void buttonDown(int effect, int value);

    private native void buttonUp(int effect);

    private native String getButtonLabel(int effect);

    /**
     * Only mode 0 acts. It leaves without saving and keeps the current list position.
     */
    @Override
    public void clickOnLeft() {
        if (type == 0) {
            Intent intent = new Intent(this, EffectsActivity.class);
            intent.putExtra("currentEffectId", currentEffectId);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Stores the entered name for mainRun and replaces customDialog with the progress dialog,
     * which setStop later dismisses. The save starts after 2000 ms, which is shorter than the 3000
     * ms used in onCreate.
     */
    @Override
    public void clickOnRight(String value) {
        if (type == 0) {
            currentFileName = value;
            customDialog = new CustomDialog(this, 2);
            customDialog.show();
            customDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            customDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            saveTimer = new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    mThread = new Thread(mainRun, "Example Main");
                    if (!mThread.isAlive()) {
                        mThread.start();
                    }
                    setStateCreate();
                    setStateStart();
                }
            }.start();
        }
    }
}
