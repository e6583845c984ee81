/*
 * Holds the application's identifying values as static state shared by every instance, and copies
 * the console settings into local preferences. Subclasses assign the protected static key, secret
 * and version fields. The static getters return those values as they are, so they read null until
 * a subclass has set them. getServerConfiguration asks the shared client for the application
 * configuration JSON and stores selected fields through MelrerelManager.setConfiguration. Other
 * code reads those fields back by the same key constants.
 */
package com.melrerel;

import com.melrerel.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the application Melrerel configuration, passed to
 * {@link com.melrerel.Melrerel#Setup(android.content.Context, Configuration)}.
 * 
 * <p/>
 * Subclasses provide the application SDK key, secret key and version.<br/>
 * The values set in the console are stored locally by {@link #getServerConfiguration()}.<br/>
 * For further assistance please check the documentation.<br/>
 */
public abstract class Configuration{

    /**
     * Each key names both a field in the server's configuration JSON and the preference entry it
     * is stored under, so changing a constant changes both sides at once.
     */
    public static final String MORE_APPS_ENABLED = "moreAppsEnabled";
    public static final String FEEDBACK_ENABLED = "feedbackEnabled";
    public static final String MAILBOX_TITLE = "mailboxTitle";
    public static final String RTL = "RTL";
    public static final String APP_ID = "AppID";
    public static final String PROJECT_ID = "projectId";


    /**
     * Static, so one value is shared by the whole process whatever subclass instance was passed to
     * Setup.
     */
    protected static String AppSDKKey;
    protected static String AppSecretKey;
    protected static String AppVersion;

    /**
     * Fixed client version, also returned by Melrerel.getDeviceSdkVersion and compared with the
     * stored registration value in MelrerelManager.reRegisterDevice.
     */
    public static final String AppClientVersion = "1.12";

    protected static String AppDefaultActivityClass;
    protected static String AppDefaultNoInboxActivityClass;
    protected static boolean AppNoInbox;

    /**
     * @return the application key
     */
    public static String GetAppSDKKey() {
        return AppSDKKey;
    }

    /**
     * @return the application secret key
     */
    public static String GetAppSecretKey() {
        return AppSecretKey;
    }

    /**
     * @return the application version
     */
    public static String GetAppVersion() {
        return AppVersion;
    }

    /**
     * @return the application client version
     */
    public static String GetAppClientVersion() {
        return AppClientVersion;
    }

    /**
     * @return the application default activity class name
     */
    public static String GetAppDefaultActivityClass() {
        return AppDefaultActivityClass;
    }

    public static String GetAppDefaultNoInboxActivityClass() {
        return AppDefaultNoInboxActivityClass;
    }

    /**
     * @return the application NoInbox parameter
     */
    public static boolean GetAppNoInbox() {
        return AppNoInbox;
    }

    /**
     * 
     * Call this method when you want to get all the values that exists in the console.
     * By calling this method your application gets all the parameters set in the console.<br/>
     * This is the code used by the Melrerel library, <b>please do not override</b> only for debug purposes.
     * 
     */
    public boolean getServerConfiguration() {
        // Stays false when the client returns null or parsing fails; it becomes true only after
        // all six values are stored.
        boolean result = false;
        try {
            JSONObject serverConfiguration = MelrerelManager.client.getApplicationConfiguration();
            if(serverConfiguration != null){

                // Every field is read before any is stored, so a missing or wrongly typed key
                // throws JSONException before anything is written: the stored values change all
                // together or not at all.
                Long appId = serverConfiguration.getLong(Configuration.APP_ID);
                String mailboxTitle = serverConfiguration.getString(Configuration.MAILBOX_TITLE);
                boolean rtl = serverConfiguration.getBoolean(Configuration.RTL);
                boolean moreAppsEnabled = serverConfiguration.getBoolean(Configuration.MORE_APPS_ENABLED);
                boolean feedbackEnabled = serverConfiguration.getBoolean(Configuration.FEEDBACK_ENABLED);

                // projectId sits in a nested android object, not at the top level;
                // MelrerelManager.getSenderId later reads it back from preferences.
                JSONObject android = serverConfiguration.getJSONObject("android");				
                String projectId = android.getString(Configuration.PROJECT_ID);

                MelrerelManager.setConfiguration(Configuration.APP_ID, appId);
                MelrerelManager.setConfiguration(Configuration.MAILBOX_TITLE, mailboxTitle);
                MelrerelManager.setConfiguration(Configuration.RTL, rtl);
                MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, moreAppsEnabled);
                MelrerelManager.setConfiguration(Configuration.FEEDBACK_ENABLED, feedbackEnabled);
                MelrerelManager.setConfiguration(Configuration.PROJECT_ID, projectId);

                result = true;
            }

        } catch (JSONException e) {
            // On failure the values already in preferences stay in effect, such as the first-run
            // defaults written by Melrerel.Setup.
            Utils.Debug("getServerConfiguration error - using default values");
            Utils.DebugException(e);
        }
        return result;
    }
}
