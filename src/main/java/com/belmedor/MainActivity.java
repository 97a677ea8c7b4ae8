/*
 * Starts AndroidCloudMessaggingService from onCreate, so every creation of this activity,
 * recreation included, sends that service a start request.
 */
package com.belmedor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: starts the push registration service.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, AndroidCloudMessaggingService.class));
	}
}
