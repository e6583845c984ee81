/*
 * Calls Melrerel.Setup on each onCreate with a fresh configuration, and brackets each visible
 * period with Melrerel.onStart and onStop.
 */
package com.melrerel.example;

import android.app.Activity;
import android.os.Bundle;

import com.melrerel.Melrerel;

/**
 * The example application's activity: it sets Melrerel up and tracks the time in the app.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Building a new ExampleConfiguration here resets the static AppVersion to 1.0 every time
		// the activity is created.
		Melrerel.Setup(getApplicationContext(), new ExampleConfiguration());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Melrerel.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Melrerel.onStop();
	}
}
