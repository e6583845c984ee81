/*
 * Drives the push path from end to end. push() broadcasts a GCM receive intent with the given
 * extras, and Host.run lets the GCM intent service handle it. The service posts a notification
 * and, when the push names a message, syncs the inbox. Results are read back from the database,
 * from the shadow NotificationManager and from MelrerelServer's devices map. Messages are posted
 * before the push so that the sync finds them.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.example.ExampleActivity;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.server.MelrerelServer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = Host.start("example-secret", false, false);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void stopServer() {
		Host.server.stop();
	}

	/** GCM delivers a message with these extras to the application. */
	private void push(String... extras) {
		// setPackage limits the broadcast to this application's receivers.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// The extras alternate key and value, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		Host.run();
	}

	private static Message stored(long id) throws Exception {
		return MelrerelManager.getHelper().getMessageDao().queryForId(id);
	}

	private boolean inboxUpdated() {
		// True when any INBOX_UPDATED broadcast has been sent by the application so far.
		return shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> MelrerelManager.INBOX_UPDATED.equals(intent.getAction()));
	}

	private static ShadowWebView webViewOf(Activity activity) {
		return shadowOf((WebView) activity.findViewById(MelrerelManager.getResourceId("inbox_message_webview")));
	}

	@Test
	public void persistentMessagesAreStoredOnTheFirstSetup() throws Exception {
		// Posted before launch, so the first setup's sync stores it.
		long id = Host.server.postMessage("Welcome", "Read me", "http://example.test/welcome", 1, true);
		Host.launch();

		assertEquals("Welcome", stored(id).getTitle());
		// The preference defaults to true when absent, so false means setup recorded its first
		// run.
		assertFalse(MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true));
	}

	@Test
	public void aPushWithAMessageNotifiesAndSyncsTheInbox() throws Exception {
		Host.launch();
		long first = Host.server.postMessage("Sale", "Half price", "http://example.test/sale", 3, false);
		long second = Host.server.postMessage("News", "Something new", "http://example.test/news", 4, false);
		// The push names only first under "apbcd", yet the same sync also stores second.
		push("apbcd", String.valueOf(first), "alert", "Half price today", "push_title", "Sale!", "push_description", "Sale ticker");

		// The notification id is the message id cast to int.
		Notification notification = notifications.getNotification((int) first);
		// The title comes from "push_title" and the text from "alert".
		assertEquals("Sale!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(InboxMessage.class.getName(), tap.getComponent().getClassName());
		assertEquals(first, tap.getLongExtra("messageId", 0));
		assertTrue(inboxUpdated());
		// second was not named in this push but arrived with the same sync.
		assertEquals("News", stored(second).getTitle());

		push("apbcd", String.valueOf(second), "alert", "Something new");
		// A push for a message already stored leaves the count at 2, so a sync doesn't duplicate
		// rows.
		assertEquals(2, MelrerelManager.getHelper().getMessageDao().countOf());
	}

	@Test
	public void aPushWithoutAMessageNotifiesUnderTheAppNameOnly() throws Exception {
		Host.launch();
		Host.server.postMessage("Sale", "Half price", "http://example.test/sale", 3, false);
		// With "p" instead of "apbcd", 12 becomes the notification id and no message is tied to
		// it.
		push("p", "12", "alert", "Hello");

		Notification notification = notifications.getNotification(12);
		// The title is "Melrerel" rather than any push extra, and the tap intent's hasMessage is
		// false.
		assertEquals("Melrerel", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertFalse(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("hasMessage", true));
		assertFalse(inboxUpdated());
	}

	@Test
	public void aPushWhoseMessageIdDoesNotParseStillSyncs() throws Exception {
		Host.launch();
		long id = Host.server.postMessage("Sale", "Half price", "http://example.test/sale", 3, false);
		// An "apbcd" value that isn't a number still gives one notification with hasMessage true,
		// and the sync still stores the posted message.
		push("apbcd", "not-a-number", "alert", "Hello");

		List<Notification> posted = notifications.getAllNotifications();
		assertEquals(1, posted.size());
		assertTrue(shadowOf(posted.get(0).contentIntent).getSavedIntent().getBooleanExtra("hasMessage", false));
		assertNotNull(stored(id));
	}

	@Test
	public void aGcmErrorBroadcastsTheUiUpdate() throws Exception {
		Host.launch();
		// A registration intent with an "error" extra; the service answers it with the UI update
		// broadcast checked below.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Host.run();

		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.mobile4social.commons.UPDATE_UI".equals(intent.getAction())));
	}

	@Test
	public void theNotificationOpensTheMessageWhichIsThenRead() throws Exception {
		Host.launch();
		long id = Host.server.postMessage("Sale", "Half price", "http://example.test/sale", 3, false);
		push("apbcd", String.valueOf(id), "alert", "Half price today");
		Intent tap = shadowOf(notifications.getNotification((int) id).contentIntent).getSavedIntent();

		InboxMessage activity = Robolectric.buildActivity(InboxMessage.class, tap).setup().get();
		ShadowWebView webView = webViewOf(activity);
		assertEquals("http://example.test/sale", webView.getLastLoadedUrl());
		// The page finishing is what marks the message read and reports its open; Host.run lets
		// that work and its broadcasts complete.
		webView.getWebViewClient().onPageFinished((WebView) activity.findViewById(MelrerelManager.getResourceId("inbox_message_webview")),
				"http://example.test/sale");
		Host.run();

		assertTrue(stored(id).isRead());
		// 3 is the number passed to postMessage for this message, and the server recorded it for
		// the open.
		assertEquals(List.of(3L), Host.server.devices.get("device-1").messageOpens);
		// The message's notification is cancelled once the message is opened.
		assertNull(notifications.getNotification((int) id));

		activity.onBackPressed();
		// Back from a message goes to the Inbox.
		assertEquals(Inbox.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageNotYetSyncedOpensWhenTheInboxIsUpdated() throws Exception {
		Host.launch();
		long id = Host.server.postMessage("Sale", "Half price", "http://example.test/sale", 3, false);
		Intent open = new Intent(app, InboxMessage.class).putExtra("messageId", id).putExtra("hasMessage", true);
		InboxMessage activity = Robolectric.buildActivity(InboxMessage.class, open).setup().get();
		// The message isn't in the database yet, so no URL is loaded before the update.
		assertNull(webViewOf(activity).getLastLoadedUrl());

		new Update().execute("Regular");
		Host.run();
		// After the sync and its broadcast, the open activity finds the message and loads its URL.
		assertEquals("http://example.test/sale", webViewOf(activity).getLastLoadedUrl());
	}

	@Test
	public void aMessagePostedWhileTheInboxSyncsComesWithTheNextSync() throws Exception {
		Host.launch();
		MelrerelClient client = MelrerelManager.client;
		// Replaces the static client for one sync so that "Late" is posted on the server after the
		// fetch's answer has arrived.
		MelrerelManager.client = new MelrerelClient() {
			@Override
			public HashMap<Long, Message> getDeviceMessages(String date, String action) throws JSONException {
				HashMap<Long, Message> messages = super.getDeviceMessages(date, action);
				Host.server.postMessage("Late", "Posted after the fetch", "http://example.test/late", 5, false);
				// Sleeping 1100 ms, just over the server's one-second date resolution, puts the
				// end of this sync a second later than Late's post date.
				try {
					Thread.sleep(1100); // the server's dates are to the second
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return messages;
			}
		};
		new Update().execute("Regular");
		Host.run();
		// The real client is restored before the second sync, which must bring in "Late".
		MelrerelManager.client = client;
		new Update().execute("Regular");
		Host.run();

		// "Late" is the only message, so one stored row shows that the second sync didn't skip a
		// message posted during the first.
		assertEquals(1, MelrerelManager.getHelper().getMessageDao().countOf());
	}

	@Test
	public void aPushWithoutAMessageReportsTheOpenAndGoesToTheDefaultActivity() throws Exception {
		Host.launch();
		// With hasMessage false, 12 is treated as a push id rather than a stored message.
		Intent open = new Intent(app, InboxMessage.class).putExtra("messageId", 12L).putExtra("hasMessage", false);
		InboxMessage activity = Robolectric.buildActivity(InboxMessage.class, open).setup().get();
		Host.run();

		MelrerelServer.Device device = Host.server.devices.get("device-1");
		// The open is reported as a push open with id 12, and the activity moves on to the default
		// activity.
		assertEquals(List.of(12L), device.pushOpens);
		assertEquals(ExampleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
