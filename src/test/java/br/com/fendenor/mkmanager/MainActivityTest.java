package br.com.fendenor.mkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;

import br.com.fendenor.mkmanager.helper.DatabaseHelper;
import br.com.fendenor.mkmanager.helper.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String ASSETS = "file:///android_asset/";

	private Application app;

	@Before
	public void preparar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Dispositivo.esquecerPreferencias();
	}

	private MainActivity abrir(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.app_web_view);
	}

	private static MainActivity.JavascriptBridge jb(MainActivity activity) {
		return (MainActivity.JavascriptBridge) shadowOf(webView(activity)).getJavascriptInterface("jb");
	}

	private void assertPagina(String esperada, MainActivity activity) throws Exception {
		assertEquals(ASSETS + esperada, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void abrirCarregaIndexComPonteJb() throws Exception {
		MainActivity activity = abrir(null);
		assertPagina("htmls/index.html", activity);
		assertTrue(jb(activity) != null);
	}
}
