/*
 * Builds the inbox screen from resources looked up by name through MelrerelManager, then fills its
 * list from the message table on every resume and on each inbox update broadcast that arrives
 * while the screen is in front. MessageAdapter draws each row in read or unread colors. A tap on a
 * row starts InboxMessage with that row's message id. A row's delete button flags the message and
 * reloads the list. The receiver is registered in onResume and unregistered in onPause, so those
 * two calls must stay paired.
 */
package com.melrerel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.List;

/**
 * This activity lists the inbox messages that are not deleted, newest first.
 * A tap opens the message in {@link InboxMessage}; the list refreshes when the
 * inbox update broadcast arrives.
 * 
 * @see InboxMessage
 * @see MelrerelManager
 */
public class Inbox extends Activity {
	private ListView listView;
	/**
	 * Set from the "OPENED_FROM_NOTIFICATION" extra; onBackPressed reads it to decide whether to
	 * bring up the app's default activity.
	 */
	private boolean mOpenedFromNotification = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
		}

		// Without the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View inboxLayout = getLayoutInflater().inflate(MelrerelManager.getResourceId("inbox_layout"), null);
		((TextView) inboxLayout.findViewById(MelrerelManager.getResourceId("inbox_title"))).setText(MelrerelManager.getInboxTitle());

		listView = (ListView) inboxLayout.findViewById(MelrerelManager.getResourceId("inbox_list"));
		// The ListView shows this view by itself whenever the adapter has no rows, for example
		// after the last message is deleted.
		listView.setEmptyView(inboxLayout.findViewById(MelrerelManager.getResourceId("empty_inbox")));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Inbox.this, InboxMessage.class);
				// This id comes from MessageAdapter.getItemId, so it is the message's database id
				// and not the row position, which lets InboxMessage look the message up.
				intent.putExtra("messageId", id);
				intent.putExtra("hasMessage", true);
				startActivity(intent);
			}
		});

		boolean feedback = MelrerelManager.isFeedbackEnabled();
		boolean moreApps = MelrerelManager.isMoreAppsEnabled();
		// The button bar shows when either page is enabled, and the separator only when both are.
		// For example, feedback on and more apps off keeps the bar but hides the separator.
		inboxLayout.findViewById(MelrerelManager.getResourceId("inbox_buttons")).setVisibility(feedback || moreApps ? View.VISIBLE : View.GONE);
		inboxLayout.findViewById(MelrerelManager.getResourceId("separator")).setVisibility(feedback && moreApps ? View.VISIBLE : View.GONE);
		setupPageButton(inboxLayout, "feedback", feedback);
		setupPageButton(inboxLayout, "moreapps", moreApps);

		// The content view is set last because requestWindowFeature above is refused once a
		// content view exists.
		setContentView(inboxLayout);
	}

	/**
	 * Shows the button of the page when it is enabled; a tap opens the page.
	 */
	private void setupPageButton(View inboxLayout, final String prefix, boolean enabled) {
		// Resource names are built from the prefix, so "feedback" gives "feedback_button". The
		// same prefix goes to WebPage as its "prefix" extra, where it picks the page's layout and
		// URL.
		View button = inboxLayout.findViewById(MelrerelManager.getResourceId(prefix + "_button"));
		button.setVisibility(enabled ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Inbox.this, WebPage.class).putExtra("prefix", prefix));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while the screen is in front; the refresh right after it
		// picks up any update that came while paused.
		registerReceiver(broadcastReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED));
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Reloads the whole list on each inbox update broadcast; the intent's extras are not read.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * Loads the messages that are not deleted, newest first, into the list.
	 */
	private void refresh() {
		try {
			List<Message> messages = MelrerelManager.getHelper().getMessageDao().queryBuilder()
					.orderBy(Message.POST_DATE_COLUME, false).where().eq(Message.DELETED_COLUME, false).query();
			listView.setAdapter(new MessageAdapter(messages));
		} catch (SQLException e) {
			// When the query fails, setAdapter is skipped, so the list keeps its last contents.
			Utils.Debug("Inbox: failed to load the messages");
			Utils.DebugException(e);
		}
	}

	/**
	 * Marks the message deleted; it stays in the database so that a later
	 * update doesn't bring it back.
	 */
	private void delete(Message message) {
		message.setDeleted(true);
		try {
			MelrerelManager.getHelper().getMessageDao().update(message);
		} catch (SQLException e) {
			Utils.Debug("Inbox: failed to delete message " + message.getId());
			Utils.DebugException(e);
		}
		// The list is reloaded from the database whether or not the update worked, so it shows
		// what was actually stored.
		refresh();
	}

	@Override
	public void onBackPressed() {
		// Only an inbox opened from a notification, with a default activity configured, starts
		// that activity. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the top instead of
		// stacking a new one. The inbox finishes in every case.
		if (mOpenedFromNotification && Configuration.GetAppDefaultActivityClass() != null) {
			Intent backIntent = new Intent();
			backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		}
		finish();
	}

	private int color(String key) {
		return getResources().getColor(MelrerelManager.getResourceId(key));
	}

	/**
	 * @return the pressed color while pressed, the read or unread one otherwise
	 */
	private ColorStateList colors(String key, String state) {
		// ColorStateList uses the first state set that matches, and the empty set matches
		// everything, so it must stay after the pressed one. With key "inbox_message_" and state
		// "read", the colors are "inbox_message_pressed_color" and "inbox_message_read_color".
		return new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { color(key + "pressed_color"), color(key + state + "_color") });
	}

	private class MessageAdapter extends ArrayAdapter<Message> {

		MessageAdapter(List<Message> messages) {
			super(Inbox.this, 0, messages);
		}

		@Override
		public long getItemId(int position) {
			// Returns the message id instead of ArrayAdapter's default of the position; the click
			// listener in onCreate passes it on as messageId.
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Message message = getItem(position);
			if (view == null) {
				view = getLayoutInflater().inflate(MelrerelManager.getInboxListItemView(), parent, false);
			}
			String state = message.isRead() ? "read" : "unread";

			// As in colors, the catch-all empty state set is added after the pressed one so that
			// the pressed state still wins.
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color("inbox_message_pressed_backgound_color")));
			background.addState(new int[0], new ColorDrawable(color("inbox_message_" + state + "_backgound_color")));
			// Every property, including the delete listener, is set on each call, because a
			// recycled view still carries what it showed for an earlier message.
			view.findViewById(MelrerelManager.getResourceId("inbox_message_layout")).setBackgroundDrawable(background);

			TextView title = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
			title.setText(message.getTitle());
			title.setTextColor(colors("inbox_message_", state));
			TextView description = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
			description.setText(message.getDescription());
			description.setTextColor(colors("inbox_message_content_", state));
			TextView date = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_date"));
			// Formats the post date with the default locale's date-and-time format.
			date.setText(DateFormat.getDateTimeInstance().format(message.getPostDate()));
			date.setTextColor(colors("inbox_message_content_", state));

			view.findViewById(MelrerelManager.getResourceId("delete_button")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					delete(message);
				}
			});
			return view;
		}
	}
}
