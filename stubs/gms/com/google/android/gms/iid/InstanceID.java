// Stand-in for the Play services client (not served by any registry): only what the app calls.
// The instance id is a random id kept in the stand-in's own preferences; a token joins it to the
// sender id.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.stub", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String id = prefs.getString("iid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("iid", id).commit();
		}
		return id + ":" + authorizedEntity;
	}
}
