package com.lorrovan.sdk;

import android.app.Activity;

/**
 * Activity that forwards its lifecycle events to Lorrovan.
 */
 
public class LorrovanActivity extends Activity {

	@Override
	public void onBackPressed() {
        // Lorrovan gets the first chance at the back press. The default handling runs only when
        // Lorrovan reports it did not handle it.
        if(!Lorrovan.handleOnBackPressed()) {
        	super.onBackPressed();
        }
    }

	@Override
	public void onPause() {
		// Each lifecycle override calls super first and then notifies Lorrovan, so Lorrovan sees the
		// event after the platform has processed it.
		super.onPause();
		Lorrovan.handleOnPause();	
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Lorrovan.handleOnRestart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Passes this activity as the Context that SdkCore receives on resume.
		Lorrovan.handleOnResume(this);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Lorrovan.handleOnStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		Lorrovan.handleOnStop();
	}
}
