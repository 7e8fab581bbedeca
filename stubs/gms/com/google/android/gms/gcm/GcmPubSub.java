// Stand-in for the Play services client (not served by any registry): only what the app calls.
// Subscribed topics are kept in the stand-in's own preferences, under "topics".
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
	private final SharedPreferences prefs;

	private GcmPubSub(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.stub", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context.getApplicationContext());
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+")) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		Set<String> topics = new HashSet<String>(prefs.getStringSet("topics", new HashSet<String>()));
		topics.add(topic);
		prefs.edit().putStringSet("topics", topics).commit();
	}
}
