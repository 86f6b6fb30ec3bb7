/*
 * Starts recording from the microphone as soon as the screen is created, through ExtAudioRecorder
 * writing to FileHelper.getFilePath, and shows the elapsed time. A Timer ticks once a second on
 * its own thread, updating the progress bar and the m:ss label on the UI thread, and ends the
 * recording after 121 ticks. A tap on the container, back, or the timer all lead to stopRecording,
 * which opens EffectsActivity. onStop cancels the timer, and onDestroy releases a recorder still
 * running. Two scale animations start each other to pulse the mic icon.
 */
package com.almefen.changer;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.almefen.changer.Helpers.ExtAudioRecorder;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.customComponents.AutoResizeTextView;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends CMSActivity {

	
	FontsHelper font;
	DisplayMetrics metrics;
	ImageView micI;
	ProgressBar progressBar;
	AutoResizeTextView recordingInfo;
	AutoResizeTextView timeT;
	LinearLayout containerL;
	
	Timer recordingTimer;
	TimerTask recordingTimerTask;
	/**
	 * Elapsed seconds, written by the timer thread and read on the UI thread; it is also the
	 * progress bar value.
	 */
	int recordingTIme;
	
	Animation scaleUp;
	Animation scaleDown;


	ExtAudioRecorder extAudioRecorder;

	RelativeLayout adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_recording);
		
		font = new FontsHelper(this);
		adView = findViewById(R.id.adView);

		micI = findViewById(R.id.micI);
		progressBar = findViewById(R.id.progressBar);
		timeT = findViewById(R.id.timeT);
		timeT.setTypeface(font.font);

		recordingInfo = findViewById(R.id.recordingInfo);
		recordingInfo.setTypeface(font.font);
		
		metrics = this.getResources().getDisplayMetrics();

		// On screens under 480 px tall, the spacer emptyView1 gets height 0 and weight 0, so it
		// takes no room.
		if(metrics.heightPixels < 480){
			View emptyView = findViewById(R.id.emptyView1);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10,
					0, 0);
			emptyView.setLayoutParams(params);

			if(metrics.heightPixels < 400){
				emptyView = findViewById(R.id.emptyView1);
				emptyView.setLayoutParams(params);
			}
		}
		
		containerL = findViewById(R.id.containerL);
		containerL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopRecording();
			}
		});

		
		
		recordingTimer = new Timer();
		recordingTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				recordingTIme ++;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressBar.setProgress(recordingTIme);
						
						// Splits seconds into m:ss, padding seconds under 10: 65 gives 1:05 and 75
						// gives 1:15.
						int min = recordingTIme/60;
						int sec = recordingTIme - min * 60;
						
						if(sec < 10)
							timeT.setText(String.valueOf(min)+":0"+String.valueOf(sec));
						else
							timeT.setText(String.valueOf(min)+":"+String.valueOf(sec));
					
					}
				});
				
				// The first run has delay 0, so the 121st tick falls about 120 seconds in. Nulling
				// the field makes onStop skip the already cancelled timer.
				if(recordingTIme >= 121){
					recordingTimer.cancel();
					recordingTimer = null;
					
					stopRecording();
				}
			}
		};
		
		recordingTimer.schedule(recordingTimerTask, 0, 1000);
		
		
		scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down);
		// Each animation starts the other when it ends, so the mic icon scales down and up without
		// stopping.
		scaleDown.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				micI.startAnimation(scaleUp);			
			}
		});

		scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
		scaleUp.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				micI.startAnimation(scaleDown);
				
			}
		});
		micI.startAnimation(scaleDown);


		// The output path is set before prepare and start, and recording begins as soon as the
		// screen is created.
		extAudioRecorder = ExtAudioRecorder.getInstanse(this, false);
		extAudioRecorder.setOutputFile(FileHelper.getFilePath(this));
		extAudioRecorder.prepare();
		extAudioRecorder.start();
		
	}
	
	public synchronized void stopRecording(){
		
		// stopRecording can be reached more than once (tap, back, timer), from the timer thread
		// too. Only the first call stops the recorder and opens the effects.
		if(extAudioRecorder != null){
			extAudioRecorder.stop();
			extAudioRecorder.release();
			extAudioRecorder = null;
		
			Intent intent = new Intent(this, EffectsActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	

	@Override
	protected void onStop() {
		super.onStop();
		
		// Only the timer stops here; a recorder still running is left to stopRecording or
		// onDestroy.
		if(recordingTimer != null){
			recordingTimer.cancel();
			recordingTimer = null;
		}
	}

	@Override
	protected synchronized void onDestroy() {
		// A screen left without a tap or back, as with home, ends its recording here.
		if(extAudioRecorder != null){
			extAudioRecorder.stop();
			extAudioRecorder.release();
			extAudioRecorder = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		stopRecording();
	}

	@Override
	public void bannerAvaiableForActionID(String actionId) {
		super.bannerAvaiableForActionID(actionId);
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner_new));
		// A null banner leaves the container as it is.
		if(banner != null) {
			adView.removeAllViews();
			adView.addView(banner);
		}
	}
}
