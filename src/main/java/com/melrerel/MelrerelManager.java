/*
 * Holds the process-wide static state behind the public API: the context and configuration set by
 * Melrerel.Setup, the shared client, the ready flag and a cache of resource ids. Settings live in
 * the app's private SharedPreferences, written by setConfiguration and read back by the typed
 * getters, so nothing here works until mContext is set. Resource ids are resolved by name,
 * preferring a melrerel_custom_ resource over a melrerel_default_ one, and cached for
 * notifications and screens. reportApplicationActive derives time in app from stamps left by the
 * previous session. reRegisterDevice compares a stored registration snapshot with current device
 * values to decide whether to register again.
 */
package com.melrerel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class MelrerelManager {

	private static Melrerel mApi;
	public static Melrerel getApi(){
		return mApi;
	}

	public static final String LAYOUT_DEFAULT_PREFIX = "default";
	public static final String LAYOUT_CUSTOM_PREFIX = "custom";
	public static final String LAYOUT_PREFIX = "melrerel";
	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";

	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";	

	/**
	 * Cache from a resource's suffix name to its id, filled by getIdentifier and
	 * getSimpleIdentifier and read by getResourceId.
	 */
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

	public static final boolean DEBUG = true;

	// fields
	private static String baseUrl = "https://ios-api.example/";
	/**
	 * Built once from baseUrl during class initialization, so these keep the value computed then
	 * even if baseUrl were reassigned later.
	 */
	private static String feedbackUrl = baseUrl + "AppBoxWebClient/feedback/feedback.aspx";
	private static String moreAppsUrl = baseUrl + "MoreApps/";	
	private static DatabaseHelper databaseHelper;
	static Context mContext;

	/**
	 * Default returned by GetUrl when the melrerel.url system property is absent.
	 */
	private static String url = "https://api.example/api/";

	// device data
	static boolean mReady = false;

	// configuration
	static Configuration mConfiguration;

	// melrerel client
	public static MelrerelClient client;

	// Time In App
	private static long mOldTimeInAppT0;
	/**
	 * Start and stop stamps of the previous session in milliseconds, loaded by getOldTimeInApp.
	 */
	private static long mOldTimeInAppT1;



	/**
	 * Created lazily on the first call and reused afterwards; requires mContext to have been set.
	 */
	public static DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return databaseHelper;
	}
	
	 public static String getSenderId() {
			// Null until getServerConfiguration has stored projectId.
			String senderId = getSharedPreferences().getString(Configuration.PROJECT_ID, null);
			Utils.Debug("DEBUG - sender ID = " + senderId);
			return senderId; 
		}

	 public static String getFeedbackUrl() {
			return feedbackUrl;
		}

	 public static String getMoreAppsUrl() {
			return moreAppsUrl;
		}

	 public static String getAppSDKId() {
			return Configuration.GetAppSDKKey();
		}

	 public static String getAppVersion() {
			return Configuration.GetAppVersion();
		}

	 public static String getAppClientVersion() {
			return Configuration.GetAppClientVersion();
		}

	 public static int getInboxListItemView() {
			return MelrerelManager.getResourceId("inbox_list_item_view");
		}

	 public static void SendNotification(long id, String title, String tickerText, String description, String soundResource, Intent intent) {

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

			long when = System.currentTimeMillis();

			// build notification
			String notificationTicker = tickerText;
			// Falls back to the description when no ticker text is given.
			if (tickerText == null) {
				notificationTicker = description;
			}
			int icon = MelrerelManager.getResourceId("icon");
			Notification notification = new Notification(icon, notificationTicker, when);

			/*
			 * Add extras to the intent.
			 */
			intent.setAction(Long.toString(System.currentTimeMillis()));
			// The unique action set just above makes each intent distinct. Because of that,
			// FLAG_UPDATE_CURRENT below does not overwrite the extras of an earlier notification's
			// PendingIntent. This extra lets the opened activity know where it was launched from.
			intent.putExtra("OPENED_FROM_NOTIFICATION", true);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(mContext.getApplicationContext(), title, description, contentIntent);
			
			// The notification is dismissed once tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (soundResource != null) {
				// A sound name such as Alert.MP3 becomes alert, matching Android raw resource
				// names, which are lowercase and have no extension.
				soundResource = soundResource.toLowerCase(); 
				if (soundResource.contains(".")) {
					soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
				}
				
				Uri path = Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/" + soundResource);
				notification.sound = path;
			}

			// The long id is truncated to int; posting again with the same id replaces the earlier
			// notification.
			mNotificationManager.notify((int)id, notification);
		}

	 public static String getAppSecret() {
			return Configuration.GetAppSecretKey();
		}

	 public static String GetUrl() {
			// the "melrerel.url" system property points the client at another server
			return System.getProperty("melrerel.url", url);
		}

	 public static boolean getServerApplicationConfiguration() {
			return (mConfiguration.getServerConfiguration());
		}

	 /**
	  * Only String, Boolean, Integer and Long values are stored. Any other type, or null, writes
	  * nothing, though commit still runs. commit writes synchronously on the calling thread.
	  */
	 public static void setConfiguration(String key,Object value) {
			SharedPreferences prefs = getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			if (value instanceof String) {
				editor.putString(key, (String)value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean)value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer)value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long)value);
			}
			editor.commit();
		}

	 public static Long getAppId() {
			// 0 means no AppID is stored yet; Melrerel.Setup relies on this to decide whether to
			// write defaults.
			return getSharedPreferences().getLong(Configuration.APP_ID, 0);
		}

	 public static String getInboxTitle() {
			return getSharedPreferences().getString(Configuration.MAILBOX_TITLE, null);
		}

	 public static boolean isFeedbackEnabled() {
			// Both flags default to true when absent, but Melrerel.Setup writes false for them on
			// first run.
			return getSharedPreferences().getBoolean(Configuration.FEEDBACK_ENABLED, true);
		}

	 public static boolean isMoreAppsEnabled() {
			return getSharedPreferences().getBoolean(Configuration.MORE_APPS_ENABLED, true);
		}

	 public static SharedPreferences getSharedPreferences() {
			// One preferences file named after the package holds every setting, stamp and
			// registration value.
			return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		}

	 public static Context getContext() {
			return mContext;
		}

	 public static String getDeviceID() {
			String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			return deviceId;
		}

	 /**
	  * The flag read by Melrerel.isReady; every gated public call depends on it.
	  */
	 public static void setReady(Boolean result) {
			mReady = result;

		}

	 public static void setTimeInAppT0() {
			setTimeInApp("TimeInAppT0");
		}

	 public static void setTimeInAppT1() {
			setTimeInApp("TimeInAppT1");
		}

	 /**
	  * Stores the current time in milliseconds as a Long preference.
	  */
	 public static void setTimeInApp(String key) {
			Date date = new Date();
			MelrerelManager.setConfiguration(key,date.getTime());
		}

	 public static void	getOldTimeInApp() {
			mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0);
			mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0);
		}

	 public static String getAppName() {
			return getContext().getResources().getString(MelrerelManager.getResourceId("app_name"));
		}

	 public static boolean reportApplicationActive() {
			boolean result = false;

			// Order matters: the old stamps must be read before setTimeInAppT0 overwrites the
			// start time with that of the session now beginning.
			getOldTimeInApp();
			setTimeInAppT0();


			// Time in App is reported as 0 when unknown or negative
			int timeInApp = (int) (mOldTimeInAppT1-mOldTimeInAppT0);
			// For example, a previous start at 1,000,000 and a stop at 1,060,000 give 60,000 ms. A
			// missing stamp, or a stop older than the start, gives 0.
			if(mOldTimeInAppT1 == 0 || mOldTimeInAppT0 == 0 || timeInApp < 0){
				timeInApp = 0;
			}

			result = MelrerelManager.client.reportApplicationActive(timeInApp);

			return result;
		}

	 /**************
	 * Layout handling
	 */
	protected static boolean getLayoutIds() {

		// Lookups run in sequence and the first missing resource aborts the rest, so resources
		// listed after it are not cached and the method returns false.
		boolean result = true;
		try {
			MelrerelManager.getIdentifier("inbox_list_item_view", "layout");

			MelrerelManager.getIdentifier("feedback_layout", "layout");
			MelrerelManager.getIdentifier("feedback_progress_bar", "id");
			MelrerelManager.getIdentifier("feedback_webview", "id");
			MelrerelManager.getIdentifier("feedback_error_message", "id");

			MelrerelManager.getIdentifier("moreapps_layout", "layout");
			MelrerelManager.getIdentifier("moreapps_progress_bar", "id");
			MelrerelManager.getIdentifier("moreapps_webview", "id");
			MelrerelManager.getIdentifier("moreapps_error_message", "id");

			MelrerelManager.getIdentifier("inbox_message", "layout");
			MelrerelManager.getIdentifier("inbox_message_progress_bar", "id");
			MelrerelManager.getIdentifier("inbox_message_error_message", "id");
			MelrerelManager.getIdentifier("inbox_message_webview", "id");

			MelrerelManager.getIdentifier("inbox_layout", "layout");
			MelrerelManager.getIdentifier("inbox_list", "id");
			MelrerelManager.getIdentifier("delete_button", "id");
			MelrerelManager.getIdentifier("inbox_title", "id");
			MelrerelManager.getIdentifier("inbox_message_date", "id");
			MelrerelManager.getIdentifier("inbox_message_title", "id");
			MelrerelManager.getIdentifier("inbox_message_description", "id");
			MelrerelManager.getIdentifier("inbox_message_layout", "id");


			MelrerelManager.getIdentifier("inbox_message_read_color", "color");
			MelrerelManager.getIdentifier("inbox_message_read_backgound_color", "color");
			MelrerelManager.getIdentifier("inbox_message_content_read_color", "color");

			MelrerelManager.getIdentifier("inbox_message_unread_color", "color");
			MelrerelManager.getIdentifier("inbox_message_unread_backgound_color", "color");
			MelrerelManager.getIdentifier("inbox_message_content_unread_color", "color");

			MelrerelManager.getIdentifier("inbox_message_pressed_color", "color");
			MelrerelManager.getIdentifier("inbox_message_pressed_backgound_color", "color");
			MelrerelManager.getIdentifier("inbox_message_content_pressed_color", "color");
			MelrerelManager.getIdentifier("empty_inbox", "id");


			MelrerelManager.getIdentifier("icon", "drawable");        

			// resources looked up by their plain names, without the melrerel prefixes
			MelrerelManager.getSimpleIdentifier("app_name","string");
			MelrerelManager.getSimpleIdentifier("inbox_buttons","id");
			MelrerelManager.getSimpleIdentifier("separator","id");
			MelrerelManager.getSimpleIdentifier("feedback_button","id");
			MelrerelManager.getSimpleIdentifier("moreapps_button","id");
			MelrerelManager.getSimpleIdentifier("pressed","color");


		} catch (IdentifierNotFoundException exception) {

			Utils.Log("Melrerel layout problem. Could not find resource from type " + exception.type + " named " + exception.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			result = false;
		}

		return result;
	}

	private static int getSimpleIdentifier(String suffix, String defType) throws IdentifierNotFoundException {
		Resources resources = MelrerelManager.getContext().getResources();

		// Looks up the name as given, with no prefix; 0 means not found.
		int result = resources.getIdentifier(suffix, defType, MelrerelManager.getContext().getPackageName());
		if (result == 0) {
			throw new IdentifierNotFoundException("Identifier not found", defType, suffix);
		}

		layoutResources.put(suffix, result);
		return result;
	}

	private static int getIdentifier(String suffix, String defType) throws IdentifierNotFoundException {
		// For the suffix inbox_layout these are melrerel_default_inbox_layout and
		// melrerel_custom_inbox_layout.
		String defaultString = MelrerelManager.LAYOUT_PREFIX + "_" + MelrerelManager.LAYOUT_DEFAULT_PREFIX + "_" + suffix;
		String customString = MelrerelManager.LAYOUT_PREFIX + "_" + MelrerelManager.LAYOUT_CUSTOM_PREFIX + "_" + suffix;

		Resources resources = MelrerelManager.getContext().getResources();

		// a custom resource takes precedence over the default one
		int result = resources.getIdentifier(customString, defType,MelrerelManager.getContext().getPackageName());
		if (result == 0) {
			result = resources.getIdentifier(defaultString, defType,MelrerelManager.getContext().getPackageName());
		}

		if (result == 0) {
			throw new IdentifierNotFoundException("Identifier not found", defType, suffix);
		}

		// Cached under the bare suffix, so callers ask getResourceId for inbox_layout whichever
		// variant was found.
		layoutResources.put(suffix, result);
		return result;
	}

	public static Integer getResourceId(String key) {

		Integer result = null;
		if (layoutResources.containsKey(key) && layoutResources.get(key) != null) {
			result = layoutResources.get(key);
		} else {
			// On a cache miss the whole lookup is rerun. The result stays null if the key is still
			// absent, including any key getLayoutIds never resolves.
			getLayoutIds();
			if (layoutResources.containsKey(key) && layoutResources.get(key) != null) {
				result = layoutResources.get(key);
			}
		}

		return result;
	}

	public static boolean reRegisterDevice() {

		boolean result = true;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics); 
		
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		
		SharedPreferences pref = MelrerelManager.getSharedPreferences();
		// Only a device already marked as registered is checked; otherwise nothing is done and
		// true is returned.
		if(pref.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false)){
			// key - match by deviceID
			String key = pref.getString("registration_values_key", null); // KEY
			String pt = pref.getString("registration_values_pt",null); // Platform Token
			String apv = pref.getString("registration_values_apv",null); // App Version
			String apcv = pref.getString("registration_values_apcv",null); // Client Version
			String ht = pref.getString("registration_values_ht",null); // Hardware Type
			String onm = pref.getString("registration_values_onm",null); // OS Name
			Integer onu = pref.getInt("registration_values_onu",0); // OS Number
			String cl = pref.getString("registration_values_cl",null); // Locale
			String tzn = pref.getString("registration_values_tzn",null); // Time Zone Name
			Integer tzs = pref.getInt("registration_values_tzs",0); // Time Zone Seconds
			String platform = pref.getString("registration_values_platform",null); // Platform
			String resolution = pref.getString("registration_values_resolution",null); // Resolution
			Integer density = pref.getInt("registration_values_density",0); // Density

			// current GCM registration id
			String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());

			// A 1080 by 1920 display gives 1080x1920, compared with the stored resolution string.
			String newResolution = metrics.widthPixels + "x" + metrics.heightPixels ;

			long lastRegistrationTime = MelrerelManager.getSharedPreferences().getLong("registration_values_timestamp", 0);
			// compare installation files timestamp with last registration timestamp
			long lastFilesUpdateTime = 0;

			PackageManager pm = MelrerelManager.getContext().getPackageManager();
			try 
			{
				ApplicationInfo appInfo = pm.getApplicationInfo(MelrerelManager.getContext().getPackageName(), 0);
				String appFile = appInfo.sourceDir;
				// Modification time of the installed package file in milliseconds; a package newer
				// than the last registration forces re-registration.
				lastFilesUpdateTime = new File(appFile).lastModified();
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				// treat the registration as outdated so re-registration will occur
				lastRegistrationTime = 0;
			} 

			// Any single mismatch between the stored snapshot and the current values triggers
			// re-registration. The time zone seconds are the raw offset plus DST savings, each
			// divided by 1000. For example, 7,200,000 ms and 3,600,000 ms give 10800.
			if (lastRegistrationTime == 0 || 
					(lastFilesUpdateTime > lastRegistrationTime) || 
					!MelrerelManager.getDeviceID().equals(key) || 
					!regId.equals(pt) || 
					!MelrerelManager.getAppVersion().equals(apv) || 
					!MelrerelManager.getAppClientVersion().equals(apcv) ||
					!Build.MODEL.equals(ht) ||
					!Build.VERSION.RELEASE.equals(onm) ||
					Build.VERSION.SDK_INT != onu ||
					!locale.toString().equals(cl) ||
					!timezone.getID().equals(tzn) ||
					!(timezone.getRawOffset() / 1000 + timezone.getDSTSavings() / 1000 == tzs) ||
					!"Android".equals(platform) ||
					!newResolution.equals(resolution) || 
					!(metrics.densityDpi == density)){ 

				// Stays false if client is null; otherwise it takes registerDevice's result for
				// the current registration id.
				result = false;

				// debug
				Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");

				// re-register
				if(client != null)
					result = client.registerDevice(regId);
			}
		}

		return result;
	}

}
