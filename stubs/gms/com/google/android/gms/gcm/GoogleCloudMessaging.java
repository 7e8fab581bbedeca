// Stand-in for the Play services client (not served by any registry): only what the app calls.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
