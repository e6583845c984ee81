/*
 * Static entry point that the host app calls. Setup wires the context and configuration into
 * MelrerelManager, writes first-run defaults and starts background setup, after which the
 * manager's ready flag gates every other call. Calls made while not ready do no work and return
 * false or null, logging a debug line through isReady. Alias, tag and attribute calls go through a
 * MelrerelClient supplied with setClient. onStart and onStop bracket each tracked activity,
 * stamping the times MelrerelManager uses to report time in app.
 */
package com.melrerel;

import android.content.Context;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class represent the Melrerel public interface
 */
public class Melrerel{

    /**
     * Shared by all static calls; assigned only through setClient, and dereferenced only after
     * isReady returns true.
     */
    private static MelrerelClient mClient;

    /**
     * Call this method to initialize the Melrerel resources
     * 
     * @param context
     *            the application context
     * @param configuration
     *            the application Melrerel configuration
     */
    public static void Setup(Context context, Configuration configuration) {
        // Assigned first because MelrerelManager.getSharedPreferences, used just below, reads
        // preferences through this context.
        MelrerelManager.mContext = context;
        MelrerelManager.mConfiguration = configuration;

        // getAppId returns 0 when no AppID is stored, that is before getServerConfiguration has
        // succeeded, so these defaults are written only until server values replace them.
        if(MelrerelManager.getAppId() == 0){
            MelrerelManager.setConfiguration(Configuration.MAILBOX_TITLE, "Inbox");
            MelrerelManager.setConfiguration(Configuration.RTL, true);
            MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, false);
            MelrerelManager.setConfiguration(Configuration.FEEDBACK_ENABLED, false);
        }
        Utils.setupLogger();
        // Started last, after the context, configuration and logger are in place.
        new Setup().execute();
    }

    /**
     * returns if Melrerel is ready
     * 
     * @return true when Melrerel is ready
     */
    public static boolean isReady() {

        // Logs on every call, so each gated API call made too early leaves one debug line.
        if (!MelrerelManager.mReady) {
            Utils.Debug("Melrerel is not ready yet!");
        }

        return (MelrerelManager.mReady);
    }

    /**
     * Call this method when your activity start. Put this call on each of your activities that you want to track.
     */
    public static void onStart() {
        // Runs off the calling thread because waiting for readiness sleeps.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int numOfTries = 0;
                int MAX_TRIES = 5;
                // Polls up to five times, five seconds apart, about 25 seconds in all. If the flag
                // never becomes true, the post-increment leaves numOfTries at 6 when the loop
                // ends, which the check below reports as failure. A success on the fifth try
                // breaks with numOfTries at 5, so no failure is logged.
                while (numOfTries++ < MAX_TRIES) {
                    if (!isReady()) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Utils.Debug("reportApplicationActive error: failed to sleep while waiting to isReady()");
                            Utils.DebugException(e);
                        }
                    } else{
                        // Reports at most once per onStart call, then stops polling.
                        MelrerelManager.reportApplicationActive();
                        break;
                    }
                }

                if (numOfTries > MAX_TRIES)
                    Utils.Debug("reportApplicationActive error: failed to notify even after " + MAX_TRIES + " times");

                return null;
            }
        }.execute();
    }

    /**
     * Call this method when your activity stop receiving data. Put this call on each of your activities that you want to track. <br>
     * ***YOU MUST CALL THIS METHOD ON EACH ACTIVITY!***
     */
    public static void onStop() {
        if (isReady()) {
            // Stamps the stop time that the next reportApplicationActive subtracts from the
            // previous start time; while not ready it is skipped, so that session's end is not
            // recorded.
            MelrerelManager.setTimeInAppT1();
        }
    }

    /**
     * Call this method if you wish to set an alias to the device.
     * 
     * @param alias
     *            The alias that you wish to set to the device
     * @return <code>true</code> if the alias is set on the device, <code>false</code> otherwise
     */
    public static boolean setDeviceAlias(String alias) {
        JSONObject jsonResult = null;

        boolean result = false;
        if(isReady()){
            // The same alias call serves set, remove and get, with the operation chosen by the
            // first argument.
            jsonResult = mClient.alias("set",alias);
            result = mClient.getBooleanResult(jsonResult);
        }
        return result;
    }

    /**
     * Call this method if you wish to remove the alias from the device. 
     * @return <code>true</code> if the alias is removed on the device, <code>false</code> otherwise
     */
    public static boolean removeDeviceAlias() {
        JSONObject jsonResult = null;

        boolean result = false;
        if(isReady()){
            jsonResult = mClient.alias("remove",null);
            result = mClient.getBooleanResult(jsonResult);
        }
        return result;
    }


    /**
     * Call this method to retrieve the alias of the device.
     * 
     * @return the device alias
     */
    public static String getDeviceAlias() {
        JSONObject jsonResult = null;
        String result = null;
        if(isReady()){
            jsonResult = mClient.alias("get",null);
            result = mClient.getStringResult(jsonResult);
        }
        return result;
    }

    /**
     * Call this method you wish to add one or more new tags to the device.
     * 
     * @param tags
     *            represent the tags to be added
     * @return <code>true</code> if the tags added, <code>false</code> otherwise
     */
    public static boolean addTagsToDevice(ArrayList<String> tags) {
        JSONObject jsonResult = null;
        boolean result = false;

        if(isReady()){
            jsonResult = mClient.tag("set",tags);
            result = mClient.getBooleanResult(jsonResult);
        }
        return result;
    }

    /**
     * Call this method to remove tags from the device.
     * 
     * @param tags
     *            represent the tags to be removed
     * @return <code>true</code> if the tags removed, <code>false</code> otherwise
     */
    public static boolean removeTagsFromDevice(ArrayList<String> tags) {
        JSONObject jsonResult = null;
        boolean result = false;

        if(isReady()){
            jsonResult = mClient.tag("remove",tags);
            result = mClient.getBooleanResult(jsonResult); 
        }
        return result;
    }

    /**
     * Call this method to view tags from the device.
     * 
     * @return an array list contains the tags of the device
     */
    public static ArrayList<String> getDeviceTags() {
        JSONObject jsonResult = null;
        ArrayList<String> result = null;

        if(isReady()){
            jsonResult = mClient.tag("get");
            // A null reply leaves the result null, the same as the not-ready case, so callers
            // cannot tell the two apart.
            if(jsonResult != null)
                result = mClient.getArrayResult(jsonResult);
        }
        return result;
    }

    /**
     * Call this method to retrieve the tag list.
     * 
     * @return an array list contains the tag list
     */
    public static ArrayList<String> getTagList() {
        JSONObject jsonResult = null;
        ArrayList<String> result = null;

        if(isReady()){
            jsonResult = mClient.tag("tagList");
            if(jsonResult != null)
                result = mClient.getArrayResult(jsonResult);
        }
        return result;
    }

    /**
     * Call this method to retrieve the devices operation system name
     * 
     * @return the device operation system name
     */
    public static String getDeviceOsName() {
        // Each device attribute getter passes a fixed attribute name to getStringAttribute and
        // returns null while not ready.
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("osName");
        return result;
    }

    /**
     * Call this method to retrieve the devices operation system version
     * 
     * @return the device operation system version
     */
    public static String getDeviceOsNumber() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("osNumber");
        return result;
    }

    /**
     * Call this method to retrieve the devices hardware type
     * 
     * @return the device hardware type
     */
    public static String getHardwareType() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("hardwareType");
        return result;
    }

    /**
     * Call this method to retrieve the devices locale
     * 
     * @return the device locale
     */
    public static String getDeviceLocale() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("locale");
        return result;
    }

    /**
     * Call this method to retrieve the devices country code
     * 
     * @return the device country code
     */
    public static String getDeviceCountry() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("countryCode");
        return result;
    }
    /**
     * Call this method to retrieve the devices platform
     * 
     * @return the device operation system platform
     */
    public static String getDevicePlatform() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("platform");
        return result;
    }

    /**
     * Call this method to retrieve the devices sdk version
     * 
     * @return the device sdk version
     */
    public static String getDeviceSdkVersion() {
        // Not gated by isReady: returns the fixed client version from Configuration even before
        // setup completes.
        return MelrerelManager.getAppClientVersion();
    }

    /**
     * Call this method to retrieve the devices resolution
     * 
     * @return the device resolution
     */
    public static String getDeviceResolution() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("resolution");
        return result;
    }

    /**
     * Call this method to retrieve the devices density
     * 
     * @return the device density
     */
    public static String getDeviceDensity() {
        String result = null;
        if(isReady())
            result = mClient.getStringAttribute("density");
        return result;
    }


    /**
     * Call this method when you wish to track the device paying habits 
     * 
     * @param value the payment value to increase
     * @return <code>true</code> if succeeded, <code>false</code> otherwise
     */   
    public static boolean increaseInAppPayment(float value) {
        boolean result = false;
        // Sends the operation name increase with the attribute name payment; the result is
        // whatever assignAttribute returns.
        if(isReady())
            result = mClient.assignAttribute("increase","payment",value);
        return result;
    }

    /**
     * Call this method when you wish to track the device purchasing habits 
     * 
     * @param value the number of purchased products to add
     * @return <code>true</code> if succeeded, <code>false</code> otherwise
     */
    public static boolean increaseNumProductPurchased(int value) {
        boolean result = false;
        if(isReady())
            result = mClient.assignAttribute("increase","numProductPurchased",value);
        return result;
    }

    /**
     * Call this method to retrieve the device payment profile
     * 
     * @return the payment profile
     */
    public static Double getInAppPayment() {
        Double value = null;

        if(isReady()){
            Object res = mClient.getAttribute("payment");

            if(res == null)
                Utils.Log("getInAppPayment: attribute value is null");
            else {
                // Only a Double is accepted: a value that arrives as, for example, an Integer 5 is
                // logged as invalid and null is returned.
                if (res instanceof Double) {
                    value = (Double)res;
                } else {
                    Utils.Log("getInAppPayment: "+res + " is not a valid float number");
                }
            }
        }

        return value;
    }

    /**
     * Call this method to retrieve the device num of product ppurchased
     * 
     * @return the num of product purchased
     */
    public static Integer getNumProductPurchased() {
        Integer value = null;

        if(isReady()){
            Object res = mClient.getAttribute("numProductPurchased");

            if(res == null)
                Utils.Log("getNumProductPurchased: attribute value is null");
            else {
                // Likewise only an Integer is accepted here; a Double 3.0 would be logged and
                // yield null.
                if (res instanceof Integer) {
                    value = (Integer)res;
                } else {
                    Utils.Log("getNumProductPurchased: "+res + " is not a valid Integer number");
                }
            }
        }

        return value;
    }


    /**
     * Every gated method dereferences mClient once isReady is true, so this is expected to be
     * called before the ready flag is set.
     */
    public static void setClient(MelrerelClient melrerelClient){
        mClient = melrerelClient;
    }

}
