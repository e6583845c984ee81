/*
 * Prepares each test. start() builds the application configuration JSON, starts a MelrerelServer
 * with it, sets the device id, makes AsyncTasks run at once, and drops any database helper a
 * previous test left in MelrerelManager. launch() then creates ExampleActivity, and run() drains
 * the main looper and any services started meanwhile. start must be called before launch.
 */
package com.melrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melrerel.example.ExampleActivity;
import com.melrerel.example.ExampleConfiguration;
import com.melrerel.gcm.GCMIntentService;
import com.melrerel.server.MelrerelServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, for the example and the tests: the Melrerel server stand-in for the example
 * application, a device id, AsyncTasks run as they are started, and the GCM intent service that
 * Android would start.
 */
public class Host {

	public static MelrerelServer server;

	/**
	 * Starts the server stand-in with the given secret and points the client at it.
	 */
	public static Application start(String serverSecret, boolean feedbackEnabled, boolean moreAppsEnabled) throws Exception {
		JSONObject configuration = new JSONObject().put(Configuration.APP_ID, 7).put(Configuration.MAILBOX_TITLE, "Example inbox")
				.put(Configuration.RTL, false).put(Configuration.MORE_APPS_ENABLED, moreAppsEnabled)
				.put(Configuration.FEEDBACK_ENABLED, feedbackEnabled)
				.put("android", new JSONObject().put(Configuration.PROJECT_ID, "example-project"));
		server = new MelrerelServer(ExampleConfiguration.SDK_KEY, serverSecret, configuration);
		System.setProperty("melrerel.url", server.getUrl());

		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Runnable::run executes each AsyncTask on the calling thread as soon as it is started, so
		// a test can assert right after execute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// the database helper of an earlier application is let go
		Field helper = MelrerelManager.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			OpenHelperManager.releaseHelper();
			helper.set(null, null);
		}
		return app;
	}

	/**
	 * Creates the example activity, which calls Setup, and lets Setup and the GCM registration run.
	 */
	public static ActivityController<ExampleActivity> launch() {
		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
		run();
		return activity;
	}

	/**
	 * Delivers what is posted to the main looper, and runs each service that was started.
	 */
	public static void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		// Handling one intent may post more work or start more services, so the looper is idled
		// again and the loop runs until no started service is left.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
