/*
 * Wraps the app's default SharedPreferences behind one lazily created shared instance that holds
 * the server URL, the call-me server URL and an access token. The setters only stage values in one
 * reused editor, and nothing is stored until save() commits them; the getters read committed
 * values.
 */
package br.com.fendenor.mkmanager.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

	public static final String KEY_SERVER_URL = "SERVER_URL";
	public static final String KEY_CALLME_SERVER_URL = "CALLME_SERVER_URL";
	private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
	
	/**
	 * Built from the Context passed to the first getInstance call; contexts passed later are
	 * ignored.
	 */
	private static Preferences _preferences;
	
	/**
	 * Both URL getters fall back to this placeholder, and isEmpty treats it the same as a missing
	 * URL.
	 */
	private static final String DEFAULT_SERVER_URL = "http://ip do servidor:porta/mk/";

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public Preferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
	}

	private static void setupPreferences(Context context) {
		_preferences = new Preferences(context);
	}

	public static Preferences getInstance(Context context) {
		if (_preferences == null) {
			setupPreferences(context);
		}
		return _preferences;
	}

	public void save() {
		editor.commit();
	}

	public void setServerUrl(String url) {
		editor.putString(KEY_SERVER_URL, url);
	}

	public void setCallMeServerUrl(String url) {
		editor.putString(KEY_CALLME_SERVER_URL, url);
	}
	
	public String getServerUrl() {
		return prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
	}

	public String getCallMeServerUrl() {
		return prefs.getString(KEY_CALLME_SERVER_URL, DEFAULT_SERVER_URL);
	}
	
	public String getTokenAcesso() {
		return prefs.getString(KEY_ACCESS_TOKEN, null);
	}
	
	public void setTokenAcesso(String value) {
		editor.putString(KEY_ACCESS_TOKEN, value);
	}

	public static boolean isEmpty(Context context) {
		String sURL = Preferences.getInstance(context).getServerUrl();
		return (sURL == null || sURL.equals("") || sURL.equals(DEFAULT_SERVER_URL));
	}
}
