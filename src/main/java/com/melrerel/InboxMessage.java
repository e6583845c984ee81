package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

import org.json.JSONException;

/**
 * This activity is used to open a message in a web view when the user clicks
 * on a message in the Inbox list or opens a push notification.
 * 
 * <p>
 * When closed, it opens the configured default no inbox activity if NoInbox is
 * set, otherwise the default activity for push-only messages, or the Inbox.
 * </p>
 * 
 * @see Inbox
 * @see MelrerelManager
 */

@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends Activity {
	WebView webView;
	ProgressBar progressBar;
	RelativeLayout errorMessage;
	private boolean mOpenedFromNotification = false;
	private Message message;
	private long messageId;
	private boolean hasMessage = false;

	/**
	 * Called when the activity is starting.
	 * 
	 * @param icicle
	 *            Bundle that will be used to populate this (new) Activity if
	 *            the activity was killed before this method was called so it
	 *            can restart itself with the same information.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// Missing extras leave the defaults: hasMessage false and messageId 0. onResume then
		// reports a push open and closes at once.
		super.onCreate(icicle);

		// Get the parameters from the activity that had called this one.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
			messageId = extras.getLong("messageId");
			hasMessage = extras.getBoolean("hasMessage");
		}

		// Without the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A layout inflater.
		LayoutInflater mInflater = getLayoutInflater();

		// Dynamically create the inbox message layout from its resource id.
		RelativeLayout inboxMessageLayout = (RelativeLayout) mInflater.inflate(
				MelrerelManager.getResourceId("inbox_message"), null);
		webView = (WebView) inboxMessageLayout.findViewById(MelrerelManager
				.getResourceId("inbox_message_webview"));
		progressBar = (ProgressBar) inboxMessageLayout.findViewById(MelrerelManager
				.getResourceId("inbox_message_progress_bar"));
		errorMessage = (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager
				.getResourceId("inbox_message_error_message"));

		// The layout is only set when the web view is found. Every later web view call below is
		// guarded by this same check.
		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {

				// Links are loaded in this web view rather than handed to another app.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Marking as read runs after every finished page load, links included. Repeats
					// are harmless because markMessageAsRead only acts on an unread message.
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);

						/**
						 * Also we know the message was opened by the user, so
						 * mark the message as opened (read).
						 */
						AsyncTask<Void, Void, Void> markMessageTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								markMessageAsRead(messageId);

								// Also since that we've opened the message,
								// remove its notification status bar icon, if
								// it's not been removed.
								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
								// The notification is cancelled by the message id narrowed to int.
								// It is removed only if it was posted under that same int id.
								mNotificationManager.cancel((int) messageId);

								return null;
							}
						};

						markMessageTask.execute();
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description,
						String failingUrl) {
					Utils.Debug("InboxMessage error, error code:" + errorCode);
					super.onReceivedError(view, errorCode, description, failingUrl);
					showErrorMessage();
				}

			});

			setContentView(inboxMessageLayout);
		}
	}

	/**
	 * Called as part of the activity lifecycle when an activity is going into
	 * the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			// onPause is paired with the registration in onResume. Unregistering a receiver that
			// was never registered throws, so the exception is only logged.
			this.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// onResume runs on every return to the foreground, so the open is retried each time. The
		// receiver is registered again after onPause removed it.
		if (hasMessage) {
			boolean opened = openInboxMessage(messageId);
			/**
			 * If we did not open the message for some reason, register a
			 * receiver that tries again when the inbox update broadcast
			 * arrives.
			 */
			if (!opened) {
				try {
					registerReceiver(broadcastReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED));
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			}
		} else {
			try {
				Utils.Debug("onResume: message not opened id=" + messageId + " hasMessage="
						+ hasMessage);
				// With no message to show, only the push open is reported. message stays null, so
				// close() picks the default activity or the Inbox.
				reportDevicePushOpen(messageId);
				close(null);
			} catch (Exception ex) {
				Utils.DebugException(ex);
			}
		}
	}

	/**
	 * This receiver is registered only if the message was not found
	 * immediately. When the inbox update broadcast arrives it tries to open
	 * the message again, and closes the activity if it still can't.
	 */

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Retries only while message is still null. openInboxMessage assigns the field even
			// for a deleted message, so later broadcasts are then just logged.
			if (hasMessage && messageId != 0 && message == null) {
				if (!openInboxMessage(messageId)) {
					try {
						close(null);
					} catch (Exception ex) {
						Utils.DebugException(ex);
					}
				}
			} else {
				Utils.Debug("onReceive: message not opened because id="
						+ messageId + " hasMessage="
						+ hasMessage);
			}
		}
	};

	/**
	 * This process used for opening the inbox message.
	 * 
	 * @return true if message is found and opened false if messages was not
	 *         found
	 */

	private boolean openInboxMessage(long messageId) {
		String url = null;
		boolean result = false;

		Utils.Debug("InboxMessage: openning using message ID " + messageId);

		try {
			// Try to retrieve the message from messages data source.
			message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			if (webView != null) {
				if (message != null && !message.isDeleted()) {
					/**
					 * Message found, get the URL from the message.
					 */
					url = message.getLink();
					Utils.Debug("openInboxMessage: open url = " + url);
					// An empty or null link returns false, so the caller treats it the same as a
					// missing message.
					if (url != null && url.length() > 0) {
						webView.loadUrl(url);
						result = true;
					}
				} else if (message == null) {
					Utils.Debug("openInboxMessage: message " + messageId
							+ " not opened because it is null");
				} else {
					Utils.Debug("openInboxMessage: message " + messageId
							+ " not opened because it is deleted");
				}
			}
		} catch (SQLException e) {
			Utils.DebugException(e);
		}

		return result;
	}

	private void showErrorMessage() {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Reports to the server that the push message was opened.
	 */
	private void reportDevicePushOpen(final long messageId) {
		AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					MelrerelManager.client.reportDevicePushOpen(messageId);
				} catch (JSONException ex) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(ex);
				}
				return null;
			}
		};
		updateTask.execute();
	}

	/**
	 * The method that used for updating the <i>is_read</i> attribute of the
	 * message in the database, and update the server that this message has been
	 * read.
	 * 
	 * @param messageId
	 *            id of the message
	 */
	private void markMessageAsRead(long messageId) {
		Message message;
		try {
			message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			// Only the first read updates the database and reports to the server. The report uses
			// the group id, not the message id.
			if (!message.isRead()) {
				message.setRead(true);
				MelrerelManager.getHelper().getMessageDao().update(message);
				MelrerelManager.client.reportDeviceMessageActionOpen(message.getGroupId());
			}
		} catch (Exception e) {
			Utils.Debug("markMessageAsRead: problem marking message as read " + messageId);
			Utils.DebugException(e);
		}
	}

	/**
	 * Define behavior for when the hardware back is pressed.
	 */
	@Override
	public void onBackPressed() {
		try {
			close(null);
		} catch (Exception ex) {
			Utils.DebugException(ex);
		}
	}

	/**
	 * Close current activity and open the next one: the default no inbox
	 * activity, the default activity or the Inbox.
	 * 
	 * @param view
	 *            pass null
	 */
	public void close(View view) {
		// Destinations are checked in this order: the NoInbox class, NoInbox with no class (just
		// finish), the default activity when there is no message, then the Inbox. The view
		// argument is never read.
		if (Configuration.GetAppNoInbox() && Configuration.GetAppDefaultNoInboxActivityClass() != null) {
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning " + Configuration.GetAppDefaultNoInboxActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "
					+ mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this, Configuration.GetAppDefaultNoInboxActivityClass());

			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			// CLEAR_TOP reuses an existing instance of the target in the task and closes the
			// activities above it.
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			this.startActivity(backIntent);
			this.finish();
		} else if (Configuration.GetAppNoInbox()) {
			Utils.Debug("InboxMessage: closing, NoInbox is true, but no default no inbox class, so closing");
			this.finish();
		} else if (message == null && Configuration.GetAppDefaultActivityClass() != null) {
			Utils.Debug("InboxMessage: closing, no message means push only, default activity defined, so openning it");
			Utils.Debug("InboxMessage: Openning " + Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "
					+ mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());

			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			this.startActivity(backIntent);
			this.finish();
		} else {
			Utils.Debug("InboxMessage: closing, message exist, openning Inbox");
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "
					+ mOpenedFromNotification);
			Intent backIntent = new Intent(this, Inbox.class);
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(backIntent);
			this.finish();
		}
	}
}
