/*
 * Exercises the Inbox screen with two messages from the server. setUp posts them and lets launch
 * sync them into the database. It then marks the older one read and a minute older, and builds an
 * Inbox as if opened from a notification. Each test reads rows through the adapter or clicks views
 * found by resource name.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.example.ExampleActivity;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	private long older;
	private long newer;
	private Inbox inbox;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.start("example-secret", true, false);
		older = Host.server.postMessage("Older", "Read already", "http://example.test/older", 1, true);
		newer = Host.server.postMessage("Newer", "Not read yet", "http://example.test/newer", 2, true);
		Host.launch();
		Message message = MelrerelManager.getHelper().getMessageDao().queryForId(older);
		message.setRead(true);
		// Moving the date 60000 ms back gives the older message a strictly earlier post date, so
		// newest-first order is fixed even if both were posted in the same second.
		message.setPostDate(new Date(message.getPostDate().getTime() - 60000));
		MelrerelManager.getHelper().getMessageDao().update(message);

		// setup() runs create, start and resume, so the list is already filled and the update
		// receiver registered.
		inbox = Robolectric.buildActivity(Inbox.class, new Intent().putExtra("OPENED_FROM_NOTIFICATION", true)).setup().get();
		list = (ListView) inbox.findViewById(MelrerelManager.getResourceId("inbox_list"));
	}

	@After
	public void stopServer() {
		Host.server.stop();
	}

	private View item(int position) {
		// A null convertView makes getView inflate a fresh row on every call.
		return list.getAdapter().getView(position, null, list);
	}

	private static TextView title(View item) {
		return (TextView) item.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
	}

	private View view(String key) {
		return inbox.findViewById(MelrerelManager.getResourceId(key));
	}

	@Test
	public void listsTheMessagesNewestFirstReadAndUnreadApart() {
		assertEquals("Example inbox", ((TextView) view("inbox_title")).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Newer", title(item(0)).getText().toString());
		assertEquals("Older", title(item(1)).getText().toString());
		// getCurrentTextColor gives the unpressed color, so row 0 shows the unread color and row 1
		// the read one.
		assertEquals(inbox.getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")), title(item(0)).getCurrentTextColor());
		assertEquals(inbox.getResources().getColor(MelrerelManager.getResourceId("inbox_message_read_color")), title(item(1)).getCurrentTextColor());
	}

	@Test
	public void aTapOpensTheMessage() {
		ListAdapter adapter = list.getAdapter();
		// The id passed is the adapter's item id, which is the message id; the listener forwards
		// it as messageId.
		list.performItemClick(item(0), 0, adapter.getItemId(0));

		Intent open = shadowOf(inbox).getNextStartedActivity();
		assertEquals(InboxMessage.class.getName(), open.getComponent().getClassName());
		assertEquals(newer, open.getLongExtra("messageId", 0));
		assertTrue(open.getBooleanExtra("hasMessage", false));
	}

	@Test
	public void deleteMarksTheMessageDeletedAndTheEmptyViewShows() throws Exception {
		// Row 0 is "Newer". After deleting it only "Older" is listed, and deleting that too
		// empties the adapter, so the empty view shows.
		item(0).findViewById(MelrerelManager.getResourceId("delete_button")).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// The message is only flagged deleted, so it is still found by id.
		assertTrue(MelrerelManager.getHelper().getMessageDao().queryForId(newer).isDeleted());

		item(0).findViewById(MelrerelManager.getResourceId("delete_button")).performClick();
		assertEquals(View.VISIBLE, view("empty_inbox").getVisibility());
	}

	@Test
	public void aNewSyncedMessageAppearsOnTheInboxUpdate() throws Exception {
		Host.server.postMessage("Newest", "Just in", "http://example.test/newest", 3, false);
		// The sync sends the inbox update broadcast, and the resumed Inbox's receiver reloads the
		// list to three rows.
		new Update().execute("Regular");
		Host.run();

		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void onlyTheEnabledFeedbackButtonShowsAndOpensItsPage() {
		// setUp started the server with feedback on and more apps off.
		assertEquals(View.GONE, view("moreapps_button").getVisibility());
		view("feedback_button").performClick();

		Intent open = shadowOf(inbox).getNextStartedActivity();
		// The started intent carries the "feedback" prefix, so WebPage uses the feedback_* views
		// and URL.
		WebPage page = Robolectric.buildActivity(WebPage.class, open).setup().get();
		WebView webView = (WebView) page.findViewById(MelrerelManager.getResourceId("feedback_webview"));
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(MelrerelManager.getFeedbackUrl(), shadow.getLastLoadedUrl());
		assertTrue(shadow.getLastLoadedUrl().startsWith("https://"));
		// The client callback is invoked by hand; only then is the progress bar hidden.
		shadow.getWebViewClient().onPageFinished(webView, MelrerelManager.getFeedbackUrl());
		assertEquals(View.GONE, page.findViewById(MelrerelManager.getResourceId("feedback_progress_bar")).getVisibility());
	}

	@Test
	public void backFromANotificationGoesToTheDefaultActivity() {
		inbox.onBackPressed();

		// setUp opened the inbox from a notification, so back starts ExampleActivity, and the
		// inbox finishes as well.
		assertEquals(ExampleActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
		assertTrue(inbox.isFinishing());
	}
}
