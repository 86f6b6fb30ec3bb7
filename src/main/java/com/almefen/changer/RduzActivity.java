/*
 * Shows HhDialog until it has been accepted once, then opens MainMenuActivity by class name and
 * closes itself. Acceptance is kept as isFirst=1 in the private loginUser preferences. Declining
 * only finishes the screen, so the dialog appears again the next time it is created.
 */
package com.almefen.changer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class RduzActivity extends Activity {
	
	private SharedPreferences prefs;
	
	private void openMainMenu() {
		Intent intent = new Intent();
    	intent.setClassName(getApplicationContext(), "com.almefen.changer.MainMenuActivity");
    	startActivity(intent);
    	finish();
	}
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    RelativeLayout rl = new RelativeLayout(this);
	    rl.setBackgroundColor(Color.WHITE);
	    RelativeLayout.LayoutParams rlp =new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    rl.setLayoutParams(rlp);
	    setContentView(rl);
	    
	    prefs = getSharedPreferences("loginUser", MODE_PRIVATE);
	    // Any nonzero isFirst counts as accepted, and a missing key reads as 0.
	    boolean accepted = prefs.getInt("isFirst", 0) != 0;
	    if (!accepted) {
			HhDialog alert = new HhDialog(RduzActivity.this);
			alert.setListener(new HhDialog.Listener() {
				@Override
				public void onDecline() {
					RduzActivity.this.finish();
				}
				
				@Override
				public void onAccept() {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("isFirst", 1);
					// commit writes synchronously, so the flag is stored before the menu opens.
					editor.commit();
					openMainMenu();
				}
			});
			alert.show();
		} else {
			openMainMenu();
		}
	}

}
