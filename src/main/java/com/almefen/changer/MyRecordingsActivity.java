/*
 * Lists the saved recordings with native ads mixed in, plays them, and runs the option-dialog
 * actions on a chosen recording. Playback uses a single MediaPlayer field that each play replaces
 * and onDestroy releases. A dialog action is stored in currentAction and currentEffectId and then
 * passes through checkPermissionAndRun. Ringtone and notification first need the system
 * write-settings grant, and every action needs storage permission. Either step may detour through
 * a dialog, a permission prompt or a settings screen, resuming in onRequestPermissionsResult or
 * onActivityResult before doAction runs the stored action.
 */
package com.almefen.changer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.RingtoneSeter;
import com.almefen.changer.adapters.EffectsRecyclerViewAdapter;
import com.almefen.changer.customComponents.OptionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists the recordings from FileHelper.getListFiles and plays, renames, shares, deletes or sets
 * them as ringtone or notification sound. Ads are mixed into the same list. EffectItem ids index
 * myRecordings, while effects can also hold CMSAd entries, so a list position goes through
 * recordingId before it indexes myRecordings.
 */
public class MyRecordingsActivity extends CMSActivity implements EffectsRecyclerViewAdapter.EffectClickInterface, OptionDialog.OptionDialogInterface{

	RecyclerView effectLists;
	EffectsRecyclerViewAdapter adapter;
	MediaPlayer mp;
	ArrayList<File> myRecordings;
	ArrayList<Object> effects = new ArrayList<>();
	LinearLayoutManager mLinearLayoutManager;
	OptionDialog dialog;

	RelativeLayout adView;

	RelativeLayout recordNewR;
	RelativeLayout myRecordingsR;
	TextView myRecordingsT;
	/**
	 * Set by nativeAvaiableForActionID and read by clickOptionButton to pick the dialog's ad; it
	 * stays null until ads arrive.
	 */
	public ArrayList<CMSAd> mynativeAds;

	/**
	 * Pending action code kept across the asynchronous permission steps: 0 rename, 1 ringtone, 2
	 * notification, 3 share, 4 delete, as doAction maps them. -1 matches none of them.
	 */
	int currentAction = -1;
	/**
	 * List position in effects of the row the pending action targets; the set methods turn it into
	 * a recording index through recordingId.
	 */
	int currentEffectId = -1;
	String currentEffectName = "";
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
	static final int REQUEST_WRITE_SETTINGS_CODE = 103;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_effects);

		recordNewR = findViewById(R.id.recordNewR);
		// Both navigation buttons replace this screen rather than stack on it, since each calls
		// finish.
		recordNewR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyRecordingsActivity.this, RecordingActivity.class);
				startActivity(intent);
				finish();
			}
		});

		myRecordingsR = findViewById(R.id.myRecordingsR);
		myRecordingsR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyRecordingsActivity.this, EffectsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		myRecordingsT = findViewById(R.id.myRecordingsT);
		myRecordingsT.setText(getString(R.string.currentRecording));
		
		adView = findViewById(R.id.adView);

		mp = new MediaPlayer();

		myRecordings = FileHelper.getListFiles(this);


		for (int i = 0; i< myRecordings.size(); i++){
			// Each recording becomes a row titled with its file name minus ".wav" and holding its
			// index i, so "take1.wav" at index 0 becomes row "take1" with position 0. Until ads
			// are added, list position and recording index are equal.
			effects.add(new EffectItem(0,  myRecordings.get(i).getName().replace(".wav", ""), i));
		}

		adapter = new EffectsRecyclerViewAdapter(this, effects);
		adapter.setListener(this);
		effectLists = findViewById(R.id.effectLists);
		effectLists.setAdapter(adapter);

		mLinearLayoutManager = new LinearLayoutManager(this);
		effectLists.setLayoutManager(mLinearLayoutManager);

	}

	@Override
	public void clickPlayButton(int id) {
		// Here id is matched against getEffectPosition and then indexes myRecordings directly, so
		// it is a recording index, not a list position. Only the matching row is marked playing.
		for (int i = 0; i < effects.size(); i++){
			if(effects.get(i) instanceof EffectItem){
				if (((EffectItem)effects.get(i)).getEffectPosition() == id)
					((EffectItem) effects.get(i)).setPlaying(true);
				else
					((EffectItem) effects.get(i)).setPlaying(false);
			}
		}
		adapter.notifyDataSetChanged();
		if (mp.isPlaying())
			mp.stop();

		// The old player is released before the new one replaces it. A file that can't be played
		// gives no player: the rows return to idle instead.
		mp.release();
		mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(myRecordings.get(id).getAbsolutePath())));
		if (mp == null) {
			// An empty player is put back so that onPause, onDestroy and the next play never see
			// null.
			mp = new MediaPlayer();
			clickStopButton();
			return;
		}
		mp.setVolume(100, 100);
		// When the clip ends, every row goes back to idle and an interstitial is requested.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
                CMSMain.showInterstitialForActionID(MyRecordingsActivity.this, getString(R.string.cms_stop_button_new));

				for (int i = 0; i < effects.size(); i++){
					if(effects.get(i) instanceof EffectItem)
						((EffectItem)effects.get(i)).setPlaying(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
		mp.start();
	}

	@Override
	public void clickStopButton() {
        // Also reached when a file can't be played, so that path requests the interstitial too.
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_stop_button_new));

		if (mp.isPlaying())
			mp.stop();
		for (int i = 0; i < effects.size(); i++){
			if(effects.get(i) instanceof EffectItem)
				((EffectItem)effects.get(i)).setPlaying(false);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void clickOptionButton(int id) {
		// Here id is a list position: it indexes effects directly and is handed to the dialog.
		dialog = new OptionDialog(MyRecordingsActivity.this,true, id);

		// Takes the third ad when there are at least three, else the last one available: with two
		// ads, index 1 is used.
		if(mynativeAds != null){
			if(mynativeAds.size()>2){
                dialog.setCMSAd(mynativeAds.get(2));
			}else if(mynativeAds.size()>1){
                dialog.setCMSAd(mynativeAds.get(1));
			}else if(mynativeAds.size()>0){
                dialog.setCMSAd(mynativeAds.get(0));
			}
		}

		// An ad row gets no title.
		if(effects.get(id) instanceof EffectItem)
			dialog.setEffectTitle(((EffectItem)effects.get(id)).getTitle());
		dialog.setListener(this);
		dialog.show();
		dialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void clickOnShare(int id) {
		// Each click handler closes the dialog, stores the action and position, and leaves the
		// work to the permission chain, which may finish later in a callback.
		dialog.dismiss();
		currentAction = 3;
		currentEffectId = id;
		checkPermissionAndRun();
	}

	private void setShare(int id){

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("audio/*");
		share.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file:///" + myRecordings.get(recordingId(id)).getAbsolutePath()));
		// Request code 555 brings the return from the chooser to onActivityResult, which requests
		// an interstitial.
		startActivityForResult(Intent.createChooser(share, getString(R.string.shareTitle)), 555);
	}

	@Override
	public void clickOnSave(int id) {

	}

	@Override
	public void clickAsRingtone(int id) {
		dialog.dismiss();
		currentAction = 1;
		currentEffectId = id;
		checkPermissionAndRun();
	}

	private void setRingtone(int id){
		// Same as setNotific except for the type argument, which is 0 here and 1 there.
		RingtoneSeter.setRingtoneFromExternalStorage(MyRecordingsActivity.this, 0, myRecordings.get(recordingId(id)));
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));

	}

	@Override
	public void clickAsNotific(int id) {
		dialog.dismiss();
		currentAction = 2;
		currentEffectId = id;
		checkPermissionAndRun();
	}

	private void setNotific(int id){
		RingtoneSeter.setRingtoneFromExternalStorage(MyRecordingsActivity.this, 1, myRecordings.get(recordingId(id)));
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
	}

	@Override
	public void clickRename(int id, String name) {
		dialog.dismiss();
		currentAction = 0;
		currentEffectId = id;
		currentEffectName = name;
		checkPermissionAndRun();
	}

	/**
	 * The target path is built from the new name plus ".wav". The list and adapter are updated
	 * only when renameTo succeeds, and a name that another recording has keeps both as they are.
	 */
	private void setRename(int id, String name) {
		File from =myRecordings.get(recordingId(id));
		File to = new File(FileHelper.getSaveFilePath(this, name));

		if(!myRecordings.contains(to) && from.renameTo(to)) {
			if(effects.get(id) instanceof  EffectItem)
				((EffectItem)effects.get(id)).setTitle(name);

			adapter.rename(name, id);
			// The stored File is swapped for the new path so that later play, share and delete use
			// it.
			myRecordings.set(recordingId(id), to);
			adapter.notifyDataSetChanged();
		}
        // Requested whether or not the rename took place.
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
	}

	@Override
	public void clickDelete(int id) {
		dialog.dismiss();
		currentAction = 4;
		currentEffectId = id;
		checkPermissionAndRun();
	}

	private void setDelete(int id){

		File file = myRecordings.get(recordingId(id));
		// Example: with rows r0, r1, r2 at positions 0, 1, 2, deleting position 1 leaves r0, r2,
		// and r2's position drops from 2 to 1.
		boolean deleted = file.delete();
		if(deleted){
			// The recording goes from myRecordings at its own index, and its row from effects.
			myRecordings.remove(recordingId(id));
			// Must come after the line above: recordingId reads effects at id, and once this row
			// is removed that position holds the next row.
			effects.remove(id);
			// The rows after it now play the recording one index lower.
			for (int i = id; i < effects.size(); i++){
				if(effects.get(i) instanceof EffectItem)
					((EffectItem)effects.get(i)).setEffectPosition(((EffectItem)effects.get(i)).getEffectPosition() - 1);
			}
			adapter.notifyDataSetChanged();
		}
        // Requested whether or not the file was deleted.
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
	}
	@Override
	public void onPause() {
		super.onPause();
		// Playback stops when the screen is left, but the player is kept until onDestroy releases
		// it.
		if (mp.isPlaying())
			mp.stop();
	}

	@Override
	protected void onDestroy() {
		mp.release();
		super.onDestroy();
	}

	/**
	 * The index in myRecordings of the recording that the row at this list position shows; ad
	 * rows before it don't count.
	 */
	private int recordingId(int id) {
		// The cast requires an EffectItem at id; an ad row there would throw ClassCastException.
		return ((EffectItem) effects.get(id)).getEffectPosition();
	}

	@Override
	public void bannerAvaiableForActionID(String actionId) {
		super.bannerAvaiableForActionID(actionId);
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner_new));
		// A null banner leaves the container as it is; otherwise the new banner replaces whatever
		// it held.
		if(banner != null) {
			adView.removeAllViews();
			adView.addView(banner);
		}
	}

    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        // Before Android 6.0 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            // When denied, false returns at once and the action waits. Go to settings comes back
            // through onActivityResult with REQUEST_WRITE_SETTINGS_CODE, which reruns the chain,
            // while Cancel drops the action after an interstitial.
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CMSMain.showInterstitialForActionID(MyRecordingsActivity.this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
                    }
                });
                builder.show();
            }
        }
        return retVal;
    }

    private void checkPermissionAndRun(){

        // Ringtone and notification need the write-settings grant and then storage; rename, share
        // and delete need storage only.
        if (currentAction == 1 || currentAction == 2) {
            if(checkSystemWritePermission()){
                checkStorageAndRun();
            }
        }else{
            checkStorageAndRun();
        }
    }

	private void checkStorageAndRun(){
		// If the grant is missing, the request is made and doAction waits for
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_EXTERNAL_STORAGE_CODE);
		}else{
			doAction();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only grantResults[0] is read, whatever the requestCode; an empty array runs nothing.
		if(grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doAction();
			} else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
				// With a rationale to show, the user may be asked again in place. Otherwise the
				// app's settings page is opened and the outcome is read in onActivityResult.
				if(ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.permission_denied));
					builder.setMessage(getString(R.string.permission_storage));
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ActivityCompat.requestPermissions(MyRecordingsActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_EXTERNAL_STORAGE_CODE);
						}
					});
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            CMSMain.showInterstitialForActionID(MyRecordingsActivity.this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
						}
					});
					builder.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.permission_denied));
					builder.setMessage(getString(R.string.permission_storage_settings));
					builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivityForResult(intent,REQUEST_EXTERNAL_STORAGE_CODE);
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            CMSMain.showInterstitialForActionID(MyRecordingsActivity.this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
						}
					});
					builder.show();
				}
			}
		}

	}

	private void doAction(){
		// currentAction is not cleared after running, and -1, its start value, matches no case.
		switch (currentAction){
			case 1:
				setRingtone(currentEffectId);
				break;
			case 2:
				setNotific(currentEffectId);
				break;
			case 0:
				setRename(currentEffectId, currentEffectName);
				break;
			case 3:
				setShare(currentEffectId);
				break;
			case 4:
				setDelete(currentEffectId);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE){
			// Back from the app settings page, the permission itself is checked again; the result
			// code is not used.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				doAction();
			}else{
                CMSMain.showInterstitialForActionID(this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
			}
		}else if(requestCode == REQUEST_WRITE_SETTINGS_CODE){
			// The whole chain reruns, so canWrite is checked again and its dialog may appear
			// again.
			checkPermissionAndRun();
		}else if(requestCode == 555){
            CMSMain.showInterstitialForActionID(this, getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));

        }
	}

    @Override
    public void nativeAvaiableForActionID(String actionId) {
        super.nativeAvaiableForActionID(actionId);

        // Earlier ads are taken out first, so repeated calls don't stack them.
        Iterator<Object> iter = effects.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof CMSAd) {
                iter.remove();

            }
        }
        if(adapter != null)
            adapter.notifyDataSetChanged();

        mynativeAds = CMSMain.getNativeAdsForActionID(this, actionId);
        if(mynativeAds != null) {
            // No recordings means no ads. Fewer than four means one ad at the end. Otherwise an ad
            // goes before every third recording after the first, as long as ads remain.
            if (myRecordings.size() > 0) {
                int nativeAdsAdded = 0;
                if (myRecordings.size() < 4) {
                    if (mynativeAds.size() > 0)
                        effects.add(mynativeAds.get(0));
                } else {
                    for (int i = 0; i < myRecordings.size(); i++) {
                        if (i != 0 && i % 3 == 0) {
                            if (nativeAdsAdded < mynativeAds.size()) {
                                // i + nativeAdsAdded shifts for ads already inserted. With 7
                                // recordings and 2 ads, i=3 inserts at 3 and i=6 at 7, giving r0
                                // r1 r2 A0 r3 r4 r5 A1 r6.
                                effects.add(i + nativeAdsAdded, mynativeAds.get(nativeAdsAdded));
                                nativeAdsAdded++;
                            }
                        }
                    }
                }
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


}
