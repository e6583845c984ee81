package com.melrerel.gcm;

import android.content.Context;

/**
 * GCM 2.0 Broadcast Receiver / Listener for GCM messages
 * 
 *
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {
    /**
     * return melrerel specific intent service name
     * @return full qualified class name
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // This must stay the fully qualified name of GCMIntentService, because the base receiver
        // starts the service by this name.
        return "com.melrerel.gcm.GCMIntentService";
    }
}
