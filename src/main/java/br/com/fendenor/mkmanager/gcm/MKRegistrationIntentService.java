/*
 * Obtains a GCM registration token for the app's sender id, stores it in the default shared
 * preferences, and subscribes it to each topic in TOPICS. init, called from MainActivity.onCreate,
 * starts the service only when Google Play services are available, and MKInstanceIDListenerService
 * starts it again on token refresh. getCurrentToken reads the stored token back for the WebView
 * bridge.
 */
package br.com.fendenor.mkmanager.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.fendenor.mkmanager.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * IntentService que faz o registro com o Google Cloud Messaging e armazena o token localmente.
 */
public class MKRegistrationIntentService extends IntentService {

    private static final String TAG = "GCM_MK_RegIntentService";
    /**
     * Each name is subscribed as "/topics/" plus the name, so "global" becomes "/topics/global".
     */
    private static final String[] TOPICS = {"global"};
    
    private static final String REGISTRATION_COMPLETE = "GCM_REGISTRATION_COMPLETE";
    /**
     * Preference key that onHandleIntent writes the token under and getCurrentToken reads.
     */
    private static final String DEVICE_TOKEN = "GCM_DEVICE_TOKEN";
    private static final String DEVICE_TOKEN_SENT = "GCM_DEVICE_TOKEN_SENT";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000; 
    
    public MKRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
        	// The lock is the static TAG string, a single object for the class, so token fetches
        	// in this process run one at a time.
        	synchronized (TAG) {
                // In the (unlikely) event that multiple refresh operations occur simultaneously,
                // ensure that they are processed sequentially.
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token received");
                
                sharedPreferences.edit().putString(DEVICE_TOKEN, token).apply();

                // Subscribe to topic channels
                subscribeTopics(token);
            }
        } catch (Exception e) {
            // A failure in getToken leaves the previously saved token in place, while a failure in
            // subscribeTopics happens after the new token is already saved.
            Log.d(TAG, "Failed to complete token refresh", e);
            
        }
        
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // Sent whether or not registration succeeded, so this broadcast alone does not tell a
        // receiver the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

	public static void init(Activity activity) {
		
		if (checkPlayServices(activity)) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(activity, MKRegistrationIntentService.class);
            activity.startService(intent);
        }
		
	}
    
    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the Play
     * services dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST and still returns false,
     * so registration waits for a later init call.
     */
    private static boolean checkPlayServices(Activity activity) {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            return false;
	        }
	        return false;
	    }
	    return true;
	}

	public static void refreshToken(Context ctx) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPreferences.getString(DEVICE_TOKEN_SENT, null);
		
	}
	
	public static String getCurrentToken(Context ctx){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns "" when no token has been stored yet.
		return sharedPreferences.getString(DEVICE_TOKEN, "");
	}
    
}
