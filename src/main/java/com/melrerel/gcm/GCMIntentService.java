package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

/**
 * GCM 2.0 EventListener / Service for handling messages for GCM
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	//=================================================================
	// Constructors
	//=================================================================

	public GCMIntentService() {
		// The sender id is read once, when the service is constructed.
		super(MelrerelManager.getSenderId());
	}

	
	//=================================================================
	// Event Handlers
	//=================================================================
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	/**
	 * Handler for "onRegistered" event from GCM service.
	 * the event will be called after successful registration in GCM servers.
	 * we will call "registerDevice" in the melrerel server to complete 
	 * device registration using the registration Id.
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
		Utils.Debug("Setup DEBUG: 3/5 - registered in GCM, got id " + registrationId);

		// Server registration runs right after GCM registration, in the same callback.
		registerOnSite(registrationId);
	}
	
	private void registerOnSite(String registrationId) {
    	Utils.Debug("Setup DEBUG: 4/5 - register on melrerel server");

		boolean result = MelrerelManager.client.registerDevice(registrationId);

        Utils.Debug("Setup DEBUG: 5/5 - registered on melrerel server, result=" + result);

		// The flag is only set when the server reports success; on false it is left unchanged.
		if (result)
			MelrerelManager.setConfiguration(MelrerelManager.REGISTERED_ON_MELREREL, true);
    }
	
	/**
	 * Handler for "onUnregistered" event from GCM service.
	 * Currently not implemented.
	 */
	@Override
	public void onUnregistered(Context context, String registrationId) {
		
	}
	
	/**
	 * Handler for "onError" event from GCM service.
	 * Broadcasts a UI update request.
	 */
	@Override
	public void onError(Context context, String errorId) {
		//Fire Update broadcast event
		Intent intent = new Intent("com.mobile4social.commons.UPDATE_UI");
		// Only a UI update broadcast is sent; errorId is not used.
		context.sendBroadcast(intent);
	}

	/**
	 * Handler for "onMessage" event from GCM service.
	 * the event will be called in response to a normal notification 
	 * being sent to the device.
	 * we will want to show the notification in the default notifications drawable.
	 * we create an intent with the message data and send it to 
	 * the SendNotification method.
	 */
	@Override
	public void onMessage(Context context, Intent intent) {
		final Bundle bundle=intent.getExtras();
		
		// With no extras, nothing is shown and no inbox sync starts.
		if (bundle != null) {
			String message = bundle.getString("alert");
			String soundFileName = bundle.getString("sound");
			long messageId = 0;
			boolean has_message = false;
			String message_id_string = null;
			
			// "apbcd" takes precedence over "p". Only "apbcd" sets hasMessage, even when its value
			// fails to parse. On any parse failure messageId stays 0.
			if (bundle.containsKey("apbcd")) {
				try {
					message_id_string = bundle.getString("apbcd");
					
					messageId = Long.parseLong(message_id_string);
				} catch (NumberFormatException e) {
					Utils.Debug("onMessage error: cannot parse message apbcd=" + message_id_string);
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
				
				has_message = true;
			} else if (bundle.containsKey("p")) {
				try {
					message_id_string = bundle.getString("p");
					
					messageId = Long.parseLong(message_id_string);
				} catch (NumberFormatException e) {
					Utils.Debug("onMessage error: cannot parse message p= " + message_id_string);
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			}
			
			// Zero means the id was absent or unparsable, so a random int is used instead.
			if (messageId == 0)
				messageId = new Random().nextInt(); // no usable message id in the payload
				
			String push_description = null;
			
			if (bundle.containsKey("push_description"))
				push_description = bundle.getString("push_description");
			
			// The app name is the title unless the payload carries "push_title".
			String notification_title = MelrerelManager.getAppName();
			
			if (bundle.containsKey("push_title")) {
				notification_title = bundle.getString("push_title");
			}
			
			Intent notificationIntent = new Intent();		
			// the class that is called to handle the push notification
			String notificationClassName = "com.melrerel.InboxMessage";
			notificationIntent.setClassName(context, notificationClassName);
				
			// push the message id to the intent
			// so it can retrieve and display it as needed.
			notificationIntent.putExtra("messageId", messageId);
			notificationIntent.putExtra("hasMessage", has_message);
			
			Utils.Debug("GCM: got new message:" + messageId + ", message=" + message);
			Utils.Debug("GCM: notification class name:" + notificationClassName);
			Utils.Debug("GCM: has message ? " + has_message);
			
			MelrerelManager.SendNotification(messageId, notification_title, push_description, message, soundFileName, notificationIntent);
			
			// Only payloads with "apbcd" start an inbox sync.
			if (has_message) {
				new Update().execute("Regular");
			}
		}
	}
}
