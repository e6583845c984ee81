/*
 * Stand-in for the GCM client library, which can't be had here: the members the Melrerel library
 * calls. register() plays the GCM server: it makes a new registration id, stores it and delivers
 * it to the application as the REGISTRATION broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The application must declare a receiver for the GCM broadcasts. */
	public static void checkManifest(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			if (info.receivers == null || info.receivers.length == 0) {
				throw new IllegalStateException("No receiver for package " + context.getPackageName());
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + context.getPackageName());
		}
	}

	/** @return the stored registration id, or "" when there is none */
	public static String getRegistrationId(Context context) {
		// This stub keeps the id after the app version changes; the GCM library's
		// getRegistrationId clears it then and returns an empty id.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// The id is made and delivered at once here; the GCM library instead sends a REGISTER
		// intent to Google's service, and the id arrives later.
		String registrationId = senderIds[0] + ":" + UUID.randomUUID();
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
