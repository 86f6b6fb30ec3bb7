/*
 * Shows an action menu for one effect, identified by the id given at construction and passed back
 * unchanged with every callback. When shown for the recording list it offers rename and delete
 * instead of save; otherwise it offers share, save, ringtone and notification. Rename and delete
 * open a CustomDialog of type 1 or 3 with this dialog as its listener, and
 * customDialogTypeForStart records which one so clickOnRight can route the answer to clickRename
 * or clickDelete. An ad set through setCMSAd before show() appears at the bottom; with none set,
 * the ad area and its divider are hidden. Row taps do not close this menu; it closes when the
 * child dialog's cancel path calls clickOnLeft.
 */
package com.almefen.changer.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.NativeAdStringHelper;
import com.almefen.changer.R;

public class OptionDialog extends Dialog implements CustomDialog.CustomDialogInterface {

    TextView shareT;
    TextView saveT;
    TextView setAsRingtoneT;
    TextView setAsNotificT;
    TextView renameT;
    TextView deleteT;

    LinearLayout shareContainerL;
    LinearLayout saveContainerL;
    LinearLayout setAsRingtoneContainerL;
    LinearLayout setAsNotificContainerL;
    LinearLayout renameContainerL;
    LinearLayout deleteContainerL;

    RelativeLayout dividerSaveR;
    RelativeLayout dividerRenameR;
    RelativeLayout dividerDeleteR;
    RelativeLayout adContainer;
    RelativeLayout dividerAd;

    ImageView adIconI;
    AutoResizeTextView adTitleT;
    AutoResizeTextView adButton;

    OptionDialogInterface mListener;

    String effectTitle;
    CMSAd mCMSAd;

    /**
     * Stays 0 until rename (1) or delete (3) is tapped; the values match the CustomDialog types so
     * clickOnRight knows which dialog answered.
     */
    int customDialogTypeForStart = 0;

    /**
     * Opaque to this class: never checked, only forwarded to the listener.
     */
    int effectId;

    boolean isForRecordingList;
    Activity mActivity;

    FontsHelper fonts;


    public interface OptionDialogInterface {
        void clickOnShare(int effectId);

        void clickOnSave(int effectId);

        void clickAsRingtone(int effectId);

        void clickAsNotific(int effectId);

        void clickDelete(int effectId);

        void clickRename(int effectId, String title);
    }

    /**
     * forRecordingList chooses which rows onCreate hides; id is stored for every callback.
     */
    public OptionDialog(Activity activity, boolean forRecordingList, int id) {
        super(activity, R.style.Dialog);

        fonts = new FontsHelper(activity);

        isForRecordingList = forRecordingList;
        effectId = id;

        mActivity = activity;
    }

    /**
     * Read in onCreate, so it must be set before show() for the ad to appear.
     */
    public void setCMSAd(CMSAd ad) {
        mCMSAd = ad;
    }

    public void setEffectTitle(String title) {
        effectTitle = title;
    }


    public void setListener(OptionDialogInterface listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_options);

        shareT = findViewById(R.id.shareT);
        saveT = findViewById(R.id.saveT);
        setAsRingtoneT = findViewById(R.id.setAsRingtoneT);
        setAsNotificT = findViewById(R.id.setAsNotificT);
        renameT = findViewById(R.id.renameT);
        deleteT = findViewById(R.id.deleteT);

        shareT.setTypeface(fonts.font);
        saveT.setTypeface(fonts.font);
        setAsRingtoneT.setTypeface(fonts.font);
        setAsNotificT.setTypeface(fonts.font);
        renameT.setTypeface(fonts.font);
        deleteT.setTypeface(fonts.font);

        shareContainerL = findViewById(R.id.shareContainerL);
        saveContainerL = findViewById(R.id.saveContainerL);
        setAsRingtoneContainerL = findViewById(R.id.setAsRingtoneContainerL);
        setAsNotificContainerL = findViewById(R.id.setAsNotificContainerL);
        renameContainerL = findViewById(R.id.renameContainerL);
        deleteContainerL = findViewById(R.id.deleteContainerL);

        dividerSaveR = findViewById(R.id.dividerSaveR);
        dividerRenameR = findViewById(R.id.dividerRenameR);
        dividerDeleteR = findViewById(R.id.dividerDeleteR);

        // Each branch hides the rows and their dividers for the other list, so a divider never
        // appears next to a hidden row.
        if (isForRecordingList) {
            saveContainerL.setVisibility(View.GONE);
            dividerSaveR.setVisibility(View.GONE);

        } else {
            renameContainerL.setVisibility(View.GONE);
            deleteContainerL.setVisibility(View.GONE);
            dividerRenameR.setVisibility(View.GONE);
            dividerDeleteR.setVisibility(View.GONE);
        }

        // Each row only forwards effectId; closing the menu afterwards is up to the listener.
        shareContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.clickOnShare(effectId);
                }
            }
        });

        saveContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.clickOnSave(effectId);
                }
            }
        });

        setAsRingtoneContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.clickAsRingtone(effectId);
                }
            }
        });

        setAsNotificContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.clickAsNotific(effectId);
                }
            }
        });

        renameContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the child dialog opens so the answer in clickOnRight is routed as a
                // rename.
                customDialogTypeForStart = 1;
                CustomDialog customDialog = new CustomDialog(mActivity, 1);
                customDialog.setEffectForRenameTitle(effectTitle);
                customDialog.setListener(OptionDialog.this);
                customDialog.show();
                // The dialog fills the screen. This must come after show(), when the window is
                // set up.
                customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                customDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        deleteContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the pending answer as a delete; the type-3 dialog needs no title.
                customDialogTypeForStart = 3;
                CustomDialog customDialog = new CustomDialog(mActivity, 3);
                customDialog.setListener(OptionDialog.this);
                customDialog.show();
                customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Same full-screen window setup as rename, again after show().
                customDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        adContainer = findViewById(R.id.adContainer);
        dividerAd = findViewById(R.id.dividerAd);

        // Ad views are looked up only when an ad exists, so the ad fields stay null otherwise.
        if (mCMSAd != null) {
            adContainer.setVisibility(View.VISIBLE);
            dividerAd.setVisibility(View.VISIBLE);

            adIconI = findViewById(R.id.adIconI);
            adTitleT = findViewById(R.id.adTitleT);
            adButton = findViewById(R.id.adButton);

            adTitleT.setText(mCMSAd.getName());
            // Here the name is shown raw and the call-to-action is formatted, the reverse of the
            // list rows in the adapter.
            adButton.setText(NativeAdStringHelper.formatCallToActionText(mCMSAd.getCallToAction()));
            ImageLoader.getInstance().displayImage(mCMSAd.iconLink(), adIconI);

            View mustView = mCMSAd.mustIncludeView(mActivity);
            if (mustView != null) {
                RelativeLayout addChoiceR = findViewById(R.id.addChoiceR);
                // The ad's extra view goes into a layout newly inflated by this onCreate, so no
                // earlier view needs removing first.
                addChoiceR.addView(mustView);
            }

            mCMSAd.registerViewForInteraction(mActivity, adContainer);

        } else {
            adContainer.setVisibility(View.GONE);
            dividerAd.setVisibility(View.GONE);
        }
    }

    @Override
    public void clickOnLeft() {
        dismiss();
    }

    @Override
    public void clickOnRight(String name) {
        if (customDialogTypeForStart == 3) {
            if (mListener != null) {
                mListener.clickDelete(effectId);
            }
        } else if (customDialogTypeForStart == 1) {
            if (mListener != null) {
                mListener.clickRename(effectId, name);
            }
        }

    }
}
