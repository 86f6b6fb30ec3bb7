/*
 * Runs the app's main menu screen. onCreate sets up the privacy-policy link, starts the CMS ad
 * system, configures the shared ImageLoader and looks up all views. onResume then checks whether a
 * current recording exists, which decides if the start button opens the effects screen or the
 * recording screen. Microphone permission runs through three steps: a request, then
 * onRequestPermissionsResult, then possibly a settings screen whose return is rechecked in
 * onActivityResult. CMS callbacks fill the banner container and the native ad views. cmsShouldExit
 * links back presses to the exit interstitial so the screen finishes once that ad closes.
 */
package com.almefen.changer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.LoadingHelper;
import com.almefen.changer.Helpers.NativeAdStringHelper;
import com.almefen.changer.customComponents.AutoResizeTextView;

import java.util.ArrayList;

public class MainMenuActivity extends CMSActivity{

    RelativeLayout adView;
    LinearLayout containerL;
    ProgressBar progressBar1;
    ImageView startRecordI;
    ImageView myRecordI;
    AutoResizeTextView myRecordT;
    AutoResizeTextView startRecordT;
    /**
     * Set on every onResume from FileHelper. showMenu and the start-button listeners read it when
     * they run, so a click always uses the latest check.
     */
    boolean currentRecordingExist=false;
    /**
     * Becomes true on the back press that asks CMSMain for the exit interstitial. Later back
     * presses and the ad-closed callback finish the screen only once it is set.
     */
    boolean cmsShouldExit=false;
    /**
     * Shared by the permission request and the app-settings screen, so both
     * onRequestPermissionsResult and onActivityResult react to it.
     */
    static final int REQUEST_MIC_CODE = 102;
    FontsHelper fonts;
    LoadingHelper mLoadingHelper;
    ImageView micI;

    TextView privacyPolicyTextView;

    /**
     * Swaps the loading spinner for the menu container and picks the start label. When called from
     * onCreate, currentRecordingExist is still false, so the label reads startRecording until
     * onResume sets it again.
     */
    private void showMenu(){

        containerL.setVisibility(View.VISIBLE);
        progressBar1.setVisibility(View.GONE);
        if(currentRecordingExist){
            startRecordT.setText(getString(R.string.currentRecording));
        }else{
            startRecordT.setText(getString(R.string.startRecording));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_menu);

        // Registers these device ids with the ad SDK's AdSettings as test devices. It runs before
        // CMSMain.startCMS below.
        AdSettings.addTestDevice("176915b5d196c78be2331bba2de14a54");
        AdSettings.addTestDevice("d8f22f590bb8c67153b65dc7a3e21a9f");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

        privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the paint flags already set on the view and adds the
        // underline.
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        String textToPreview = getString(R.string.privacyPolicyText);
        // The layout's text is replaced only when the resource string is non-empty.
        if(textToPreview!=null && textToPreview.length()>0) {
            privacyPolicyTextView.setText(textToPreview);
        }

        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty URL resource makes the tap do nothing. Any exception thrown while
                // starting the viewer is caught and ignored, so the menu stays open.
                String url = getString(R.string.privacyPolicyUrl);
                if(url!=null && url.length()>0)
                {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception exc) {
                    }
                }
            }
        });

        mLoadingHelper = new LoadingHelper(findViewById(R.id.loadingContainerR));


        // Shows a warning toast when fbStartInterEmbed is exactly "0" (ignoring case) and
        // CMSHelperFunctions.checkFromGooglePlay returns false.
        if(getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0") && !CMSHelperFunctions.checkFromGooglePlay(MainMenuActivity.this)) {
            String warning = "<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml ili dontranslate.xml !!!";
            Toast.makeText(MainMenuActivity.this, Html.fromHtml(warning),Toast.LENGTH_LONG).show();
        }


        // Only the value "YES" (in any case) passes true to startCMS. Both branches pass the same
        // fbStartInterEmbed string.
        if (getString(R.string.CMSfromServer).equalsIgnoreCase("YES")) {

            CMSMain.startCMS(true, getString(R.string.fbStartInterEmbed));

        } else {

            CMSMain.startCMS(false, getString(R.string.fbStartInterEmbed));

        }

        fonts = new FontsHelper(this);

        // The native-ad views must be looked up here, before their typefaces are set and before
        // nativeAvaiableForActionID can use them.
        txtNativeAdTitle           = findViewById(R.id.txtNativeAdTitle);
        txtNativeAdButtonTitle     = findViewById(R.id.txtNativeAdButtonTitle);
        llNativeItemRoot           = findViewById(R.id.llNativeItemRoot);
        pgLoading                  = findViewById(R.id.pgLoading);
        imgNativeAd                = findViewById(R.id.imgNativeAd);
        rlMustViewHolder = findViewById(R.id.rlMustViewHolder);
        txtAdText = findViewById(R.id.txtAdText);
        micI               = findViewById(R.id.micI);


        txtAdText.setTypeface(fonts.font);
        txtNativeAdButtonTitle.setTypeface(fonts.font);
        txtNativeAdTitle.setTypeface(fonts.font);

        // The ImageLoader singleton must be initialised before nativeAvaiableForActionID calls
        // displayImage on it.
        initImageLoader();

        pgLoading.setVisibility(View.GONE);
        txtAdText.setVisibility(View.GONE);

        adView                     = findViewById(R.id.adView);
        containerL                 = findViewById(R.id.containerL);
        // The menu container starts hidden while progressBar1 shows, and showMenu at the end of
        // onCreate reverses this.
        containerL.setVisibility(View.GONE);
        progressBar1               = findViewById(R.id.progressBar1);

        startRecordI                = findViewById(R.id.startRecordI);
        myRecordI                  = findViewById(R.id.myRecordI);
        myRecordT                  = findViewById(R.id.myRecordT);
        startRecordT                = findViewById(R.id.startRecordT);


        myRecordT.setTypeface(fonts.font);
        startRecordT.setTypeface(fonts.font);

        showMenu();

    }

    /**
     * Builds the default display options: disk caching, EXACTLY scaling and RGB_565 bitmaps at two
     * bytes per pixel. A 1000x500 image therefore takes 1,000,000 bytes instead of 2,000,000 as
     * ARGB_8888. The loader is initialised on the application context with a weak-reference memory
     * cache.
     */
    private void initImageLoader() {

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }



    @Override
    public void onResume() {
        super.onResume();


        // Rechecked on every resume, so coming back from recording or deleting a recording updates
        // the label and the click targets.
        currentRecordingExist=FileHelper.checkIfCurrentRecordingExist(this);
        if(currentRecordingExist){
            startRecordT.setText(getString(R.string.currentRecording));
        }else{
            startRecordT.setText(getString(R.string.startRecording));
        }

        // Listeners are set again on each resume. Each setOnClickListener call replaces the
        // previous listener instead of adding another.
        startRecordI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentRecordingExist){
                    openEffectsActivity();
                }else{
                    openRecordingActivity();
                }
            }
        });
        myRecordI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyRecordingsActivity();
            }
        });
        myRecordT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyRecordingsActivity();
            }
        });
        startRecordT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentRecordingExist){
                    openEffectsActivity();
                }else {
                    // Without RECORD_AUDIO the request is made here, and recording opens only
                    // later from onRequestPermissionsResult once the user grants it.
                    if (ContextCompat.checkSelfPermission(MainMenuActivity.this,
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(MainMenuActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_MIC_CODE);
                    } else {
                        openRecordingActivity();
                    }
                }
            }
        });

    }

    /**
     * Each of the three open methods starts its screen only when external storage reports
     * MEDIA_MOUNTED; in any other state it shows the external_storage_message toast instead.
     */
    public void openRecordingActivity(){
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(this, RecordingActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.external_storage_message), Toast.LENGTH_LONG).show();
        }
    }

    public void openMyRecordingsActivity(){
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(this, MyRecordingsActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.external_storage_message), Toast.LENGTH_LONG).show();
        }
    }

    public void openEffectsActivity(){
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(this, EffectsActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.external_storage_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Whatever action id arrives, the banner is fetched for cms_banner_new. The local adView hides
     * the field, so this.adView is the layout container.
     */
    @Override
    public void bannerAvaiableForActionID(String action){
        super.bannerAvaiableForActionID(action);

        ViewGroup adView = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner_new));


        // A null banner leaves the current contents alone. Otherwise the container is cleared
        // first so it holds only one banner.
        if (adView != null){
            this.adView.removeAllViews();
            this.adView.addView(adView);
        }

    }





    @Override
    public void onBackPressed() {

        // When CMSMain.onBackPressed returns true, the screen finishes only if an exit attempt
        // already set cmsShouldExit. On the first unhandled press the flag is set, and the screen
        // finishes at once only when no exit interstitial is shown.
        if(CMSMain.onBackPressed()) {
            if(cmsShouldExit)
                finish();
        }else {
            cmsShouldExit = true;

            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_app_exit_new)))
            {
                finish();
            }
        }
    }

    @Override
    public void fullScreenADclosedForActionID(String action) {

        // Finishes only for the exit interstitial's action id and only after a back press set
        // cmsShouldExit. Other full-screen ads closing leave the menu open.
        if(action.equalsIgnoreCase(getString(R.string.cms_app_exit_new)))
            if(cmsShouldExit) {
                finish();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reached when the app-details settings screen returns. That screen gives no grant result,
        // so the permission is checked again before recording opens.
        switch (requestCode) {
            case REQUEST_MIC_CODE: {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    openRecordingActivity();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request produced no answer, and nothing happens. Index 0
        // is RECORD_AUDIO because this screen only ever requests that one permission.
        if (grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openRecordingActivity();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // permission denied and we can prompt for it
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_mic));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(MainMenuActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    REQUEST_MIC_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_mic_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Started for a result with REQUEST_MIC_CODE so that onActivityResult
                            // can recheck the permission after the user returns.
                            startActivityForResult(intent, REQUEST_MIC_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
            }
        }
    }

    @Override
    public void hideLoading(){
        // The null check keeps this callback from failing if it arrives while mLoadingHelper is
        // not yet assigned.
        if(mLoadingHelper!=null)
            mLoadingHelper.hideLoading();
    }


    /***************NATIVE AD*******************/
    private RelativeLayout rlMustViewHolder;
    AutoResizeTextView txtNativeAdTitle;
    AutoResizeTextView txtNativeAdButtonTitle;
    private LinearLayout       llNativeItemRoot;
    private ProgressBar pgLoading;
    private ImageView imgNativeAd;
    private AutoResizeTextView txtAdText;
    public ArrayList<CMSAd> mynativeAds;

    @Override
    public void nativeAvaiableForActionID(String action){
        // Only the cms_native action is handled. Once it arrives the mic image is hidden, even if
        // no ads come back.
        if(action.equalsIgnoreCase(getString(R.string.cms_native)))
        {
            micI.setVisibility(View.GONE);

            mynativeAds = CMSMain.getNativeAdsForActionID(this, action);
            if(mynativeAds!=null && mynativeAds.size()>0) {

                // Only the first ad in the list is shown, and the rest are ignored.
                CMSAd ad =mynativeAds.get(0);

                txtNativeAdTitle.setText(ad.getName());
                txtNativeAdTitle.setTextColor(getResources().getColor(R.color.textColor));
                txtNativeAdButtonTitle.setText(NativeAdStringHelper.formatCallToActionText(ad.getCallToAction()));
                txtNativeAdButtonTitle.setTextColor(getResources().getColor(R.color.textColor));

                // INVISIBLE keeps the item's layout space while the spinner shows. Only
                // onLoadingComplete makes the item visible, so a failed or cancelled load leaves
                // it hidden.
                llNativeItemRoot.setVisibility(View.INVISIBLE);
                pgLoading.setVisibility(View.VISIBLE);

                String link = ad.splashHorizontalLink();
                ImageLoader.getInstance().displayImage(link, imgNativeAd, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                        pgLoading.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {

                        if(pgLoading!=null && llNativeItemRoot!=null)
                        {
                            pgLoading.setVisibility(View.INVISIBLE);
                            llNativeItemRoot.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });

                // Hands llNativeItemRoot to the ad so that taps on it go to the ad.
                ad.registerViewForInteraction(this, llNativeItemRoot);

                View mustView = ad.mustIncludeView(this);

                // Earlier must-include views are removed first, so repeated callbacks leave at
                // most the newest one in the holder.
                if (rlMustViewHolder != null && rlMustViewHolder.getChildCount()>0)
                    rlMustViewHolder.removeAllViews();

                txtAdText.setVisibility(View.GONE);

                // txtAdText is visible only while a must-include view is present. Otherwise the
                // label stays GONE, as set just above.
                if(mustView!=null)
                {
                    rlMustViewHolder.addView(mustView);
                    txtAdText.setVisibility(View.VISIBLE);
                    txtAdText.setTextColor(getResources().getColor(R.color.textColor));
                }
            }
        }
    }
}
