package com.melrerel;

import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

/**
 * Runs the Melrerel setup in the background: loads layout ids, the server
 * application configuration, registers in GCM and registers the device, then
 * marks Melrerel as ready.
 * 
 */
public class Setup extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Loading device information and registering device
	 */
	@Override
	protected Boolean doInBackground(Void... voids) {
		Boolean result = false;

		Utils.Debug("Setup DEBUG: 0/5 - start setup");
		MelrerelManager.client = new MelrerelClient();
		Melrerel.setClient(MelrerelManager.client);

		// First get ui resources, before getting other resources
		// as they can be used in next calls.
		result = MelrerelManager.getLayoutIds();
		// Configuration and GCM registration run only when getAppId() returns 0. Otherwise
		// re-registration depends on the layout ids alone.
		if (MelrerelManager.getAppId() == 0) {
			if (result) {
				Utils.Debug("Setup DEBUG: 1/5 - get server application configuration");
				result = MelrerelManager.getServerApplicationConfiguration();
			}
			if (result) {
				GCMRegistrar.checkDevice(MelrerelManager.getContext());
				GCMRegistrar.checkManifest(MelrerelManager.getContext());
				final String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
				// An empty registration id means the device is not yet registered with GCM.
				// register() is asynchronous, and its result does not reach this task.
				if (regId.equals("") && MelrerelManager.getSenderId() != null) {
					Utils.Debug("Setup DEBUG: 2/5 - register in GCM using "
							+ MelrerelManager.getSenderId());
					GCMRegistrar.register(MelrerelManager.getContext(),
							MelrerelManager.getSenderId());
				} else {
					Utils.Debug("Setup DEBUG: device already registered in GCM");
				}

				/**
				 * Create persistent messages, but only for first time
				 * execution.
				 */
				if (MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true)) {
					// Update runs as its own task. Setup does not wait for it.
					new Update().execute("Persistent");
				}
			}
		}

		if (result) {
			result = MelrerelManager.reRegisterDevice();
		}
		return result;
	}

	/**
	 * Indicates that the setup is finished.
	 * 
	 * @param result
	 *            whether the setup succeeded.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// Any failed step leaves result false, so the ready flag is false.
		MelrerelManager.setReady(result);
	}
}
