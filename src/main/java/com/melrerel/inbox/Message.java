/*
 * Maps one inbox message to the ORMLite table "message" and builds instances from the server's
 * JSON. The column-name constants tie each field to its column through the field annotations.
 * FromJson reads the required keys, parses the date strings and fills the fields through the
 * setters. Update then hands the result to the ORM to insert.
 */
package com.melrerel.inbox;

import com.melrerel.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "message")
public class Message {

		public static final String ID_COLUME = "_id";
		public static final String GROUP_ID_COLUME = "group_id";
		public static final String APP_ID_COLUME = "app_id";
		public static final String READ_COLUME = "read";
		public static final String DELETED_COLUME = "deleted";
		public static final String SOUND_COLUME = "sound";
		public static final String BADGE_COLUME = "bandge";
		public static final String LINK_COLUME = "link";
		public static final String POST_DATE_COLUME = "post_date";
		public static final String UPDATE_DATE_COLUME = "update_date";
		public static final String EXPIRATION_DATE_COLUME = "expiration";
		public static final String TITLE_COLUME = "title";
		public static final String DESCRIPTION_COLUME = "description";
		public static final String MESSAGETYPE_COLUME = "message_type";
		
		
		/**
		 * id = true makes _id the primary key, filled from the server's MessageID rather than
		 * generated, so the table rejects a second insert with the same id.
		 */
		@DatabaseField(columnName = ID_COLUME,id = true)
		private long id;
		@DatabaseField(columnName = GROUP_ID_COLUME)
		private long groupId;
		@DatabaseField(columnName = APP_ID_COLUME)
		private long appId;
		/**
		 * read, sound and bandge are never set by FromJson, so a freshly parsed message is unread,
		 * has a null sound and a bandge of zero.
		 */
		@DatabaseField(columnName = READ_COLUME)
		private boolean read;
		@DatabaseField(columnName = DELETED_COLUME)
		private boolean deleted;
		@DatabaseField(columnName = SOUND_COLUME)
		private String sound;
		@DatabaseField(columnName = BADGE_COLUME)
		private int bandge;
		@DatabaseField(columnName = LINK_COLUME)
		private String link;
		@DatabaseField(columnName = POST_DATE_COLUME)
		private Date postDate;
		@DatabaseField(columnName = UPDATE_DATE_COLUME)
		private Date updateDate;
		@DatabaseField(columnName = EXPIRATION_DATE_COLUME)
		private Date expirationDate;
		@DatabaseField(columnName = TITLE_COLUME)
		private String title;
		@DatabaseField(columnName = DESCRIPTION_COLUME)
		private String description;
		@DatabaseField(columnName = MESSAGETYPE_COLUME)
		private String messageType;
		
	/**
	 * No-argument constructor used by FromJson; ORMLite also needs one to build instances when it
	 * reads rows.
	 */
	Message(){ 
		
	}
	
	/**
	 * Returns null, after logging, when any required key is missing or has the wrong type, or when
	 * a date cannot be parsed, so callers must check for null. The required keys are MessageID,
	 * MessageGroupID, AppID, type, MessageLink, MessageHeader, MessageDescription, MessagePostDate
	 * and MessageUpdateDate; Expiration and Deleted are optional.
	 */
	public static Message FromJson(JSONObject message_json) {
		Message message = null;
		// The pattern has no zone, so the strings are read in the device's default time zone.
		// parse(String) ignores trailing text, so a suffix such as fractional seconds after the
		// seconds field is dropped rather than rejected. A new formatter is made on each call, so
		// no SimpleDateFormat instance is shared between calls.
		DateFormat format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			long id = message_json.getLong("MessageID");
			long group_id = message_json.getLong("MessageGroupID");
			long app_id = message_json.getLong("AppID");
			String type = message_json.getString("type");
			String link = message_json.getString("MessageLink");
			String header = message_json.getString("MessageHeader");
			String description = message_json.getString("MessageDescription");
			Date post_date = format.parse(message_json.getString("MessagePostDate"));
			Date update_date = format.parse(message_json.getString("MessageUpdateDate"));
			Date expiration_date = null;
			
			// A missing Expiration becomes the epoch, new Date(0), rather than null, so every
			// message this method returns has an expiration date.
			if (message_json.has("Expiration"))
				expiration_date = format.parse(message_json.getString("Expiration"));
			else
				expiration_date = new Date(0);
			
			boolean isDeleted = false;
			
			// Deleted defaults to false when absent; org.json's getBoolean also accepts the
			// strings "true" and "false".
			if (message_json.has("Deleted"))
				isDeleted = message_json.getBoolean("Deleted");

			// The object is created only after every value has been read, so a failure part-way
			// through returns null rather than a half-filled message.
			message = new Message();
			message.setId(id);
			message.setGroupId(group_id);
			message.setAppId(app_id);
			message.setMessageType(type);
			message.setLink(link);
			message.setTitle(header);
			message.setDescription(description);
			message.setPostDate(post_date);
			message.setUpdateDate(update_date);
			message.setDeleted(isDeleted);
			
			if (expiration_date != null)
				message.setExpirationDate(expiration_date);
		} catch (JSONException e) {
			Utils.Debug("Message FromJson error: JSONException");
			Utils.DebugException(e);
		} catch (ParseException e) {
			Utils.Debug("Message FromJson error: error parsing Date values");
			Utils.DebugException(e);
		}
		
		return message;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public int getBandge() {
		return bandge;
	}

	public void setBandge(int bandge) {
		this.bandge = bandge;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	
	
	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
	
}
