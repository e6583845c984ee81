/*
 * Fetches new inbox messages from the server in the background, stores each one in the local
 * database and broadcasts how many arrived. The date of the last fetch is kept in preferences and
 * replaced, at the end of each run, with the server time read at the start.
 */
package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;

public class Update extends AsyncTask<String, Void, Integer> {

	@Override
	protected Integer doInBackground(String... action) {
		int numberOfMessage = 0;
		try {

			// The server time is taken before the fetch, so that a message posted during it comes next time.
			String serverTime = MelrerelManager.client.getServerTime();
			// On the first run no date is stored yet, so the server's current time is used as the
			// starting point.
			String latestMessageDate = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);
			if (latestMessageDate == null) {
				latestMessageDate = serverTime;
			}

			if (latestMessageDate != null) {
				HashMap<Long, Message> messages = MelrerelManager.client.getDeviceMessages(latestMessageDate, action[0]);

				if (messages != null && messages.size()>0) {
					// Insert messages to database
					for (Message m : messages.values()) {
						try {
							// Each insert is tried and logged on its own, so one failing or
							// duplicate row does not stop the rest. numberOfMessage still counts
							// every fetched message, including any whose insert failed.
							MelrerelManager.getHelper().getMessageDao().create(m);                            		
						} catch (SQLException e) {
							Utils.Debug("Failed to create new message in the SQL server. ID=" + m.getId());
							Utils.DebugException(e);
						}
					}

					numberOfMessage = messages.size();
					Intent intent = new Intent(MelrerelManager.INBOX_UPDATED);
					intent.putExtra("numberOfMessage", numberOfMessage);
					MelrerelManager.getContext().sendBroadcast(intent);

					MelrerelManager.setConfiguration("FirstTimeExecution", false);
				}

				// Advanced even when no messages arrived, but skipped when a JSONException is
				// thrown, so the next run asks from the same date again.
				MelrerelManager.setConfiguration("latestMessageDate", serverTime);
			}
		} catch (JSONException e) {
			Utils.DebugException(e);
		}
		return numberOfMessage;
	}
}
