/*
 * Robolectric tests of MainActivity. Each test builds a fresh activity with setup(), which runs
 * create, start and resume. It then checks the WebView through its shadow: the last loaded URL,
 * the JavaScript object registered as "jb", and the WebViewClient's link handling. It also checks
 * which activities the application's shadow recorded as started. The bridge tests write rows with
 * DatabaseHelper and read them back through the jb methods, so they also pin down how those
 * methods count, order and mark rows.
 */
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
		// Without this reset, the Preferences singleton would keep the context of the first test's
		// application, and later tests would read and write a stale app.
		Dispositivo.esquecerPreferencias();
	}

	/**
	 * A null intent lets Robolectric build the activity with its default intent, so the activity
	 * opens without extras.
	 */
	private MainActivity abrir(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.app_web_view);
	}

	private static MainActivity.JavascriptBridge jb(MainActivity activity) {
		// getJavascriptInterface returns the object added under that name, or null if none was
		// added, which is what abrirCarregaIndexComPonteJb checks.
		return (MainActivity.JavascriptBridge) shadowOf(webView(activity)).getJavascriptInterface("jb");
	}

	/** A página carregada existe entre os assets. */
	private void assertPagina(String esperada, MainActivity activity) throws Exception {
		// Besides matching the expected URL, opening the asset proves the page exists:
		// AssetManager.open throws if the file is missing, and the test fails.
		String url = shadowOf(webView(activity)).getLastLoadedUrl();
		assertEquals(ASSETS + esperada, url);
		app.getAssets().open(url.substring(ASSETS.length())).close();
	}

	@Test
	public void abrirCarregaIndexComPonteJb() throws Exception {
		MainActivity activity = abrir(null);
		assertPagina("htmls/index.html", activity);
		assertTrue(jb(activity) != null);
	}

	@Test
	public void abrirPelaNotificacaoDeAutorizacaoCarregaAutorizacao() throws Exception {
		// Only the presence of the extra matters here. The value "77" itself is not checked
		// against the loaded page.
		Intent intent = new Intent(app, MainActivity.class).putExtra("cd_autorizacao", "77");
		assertPagina("htmls/autorizacao.html", abrir(intent));
	}

	@Test
	public void linksForaDosAssetsVaoParaOutroApp() {
		MainActivity activity = abrir(null);
		WebView web = webView(activity);
		ShadowWebView sombra = shadowOf(web);

		// A page inside the assets gives false, so the WebView loads it itself and no other
		// activity is started.
		assertFalse(sombra.getWebViewClient().shouldOverrideUrlLoading(web, ASSETS + "htmls/autorizacao.html"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The text starts with the asset prefix, but the ".." segments climb out of htmls and the
		// asset root. The test expects it to be treated as an outside link: true, plus a VIEW
		// activity with that exact Uri.
		assertTrue(sombra.getWebViewClient().shouldOverrideUrlLoading(web, ASSETS + "htmls/../../databases/x"));
		assertEquals(Uri.parse(ASSETS + "htmls/../../databases/x"), shadowOf(app).getNextStartedActivity().getData());

		assertTrue(sombra.getWebViewClient().shouldOverrideUrlLoading(web, "http://exemplo.com.br/"));
		Intent aberto = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, aberto.getAction());
		assertEquals(Uri.parse("http://exemplo.com.br/"), aberto.getData());

		// Sem app para o link: nada abre e a página fica.
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes the shadow application throw ActivityNotFoundException when
		// nothing resolves the intent. The test expects this call to still return true without
		// throwing.
		assertTrue(sombra.getWebViewClient().shouldOverrideUrlLoading(web, "http://exemplo.com.br/"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(ASSETS + "htmls/index.html", sombra.getLastLoadedUrl());
	}

	@Test
	public void voltarAndaNoHistoricoOuFechaOApp() {
		MainActivity activity = abrir(null);
		// With an empty history, back finishes the activity.
		activity.onBackPressed();
		assertTrue("sem histórico fecha", activity.isFinishing());

		activity = abrir(null);
		ShadowWebView historico = shadowOf(webView(activity));
		// Two entries make canGoBack true, so back calls goBack once and the activity stays open.
		historico.pushEntryToHistory(ASSETS + "htmls/index.html");
		historico.pushEntryToHistory(ASSETS + "htmls/autorizacao.html");
		activity.onBackPressed();
		assertEquals(1, historico.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// main.html is now the current entry. Back then finishes the app even though history
		// remains, and the goBack count stays at 1.
		historico.pushEntryToHistory(ASSETS + "htmls/main.html");
		activity.onBackPressed();
		assertEquals(1, historico.getGoBackInvocations());
		assertTrue("página main fecha", activity.isFinishing());
	}

	@Test
	public void menuDeOpcoesTemConfiguracoes() {
		MainActivity activity = abrir(null);
		// RoboMenu lets onCreateOptionsMenu inflate its items without a real window. Selecting the
		// settings item must report it as handled.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(app.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void ponteJbMostraAlertaGuardaServidorEAbreOutroApp() {
		MainActivity activity = abrir(null);
		MainActivity.JavascriptBridge jb = jb(activity);

		jb.showAlert("Configuração salva.");
		// The alert is shown straight away, with the app name as its title and the given text as
		// its message.
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alerta.isShowing());
		assertEquals(app.getString(R.string.app_name), shadowOf(alerta).getTitle());
		assertEquals("Configuração salva.", shadowOf(alerta).getMessage());

		assertEquals("OK", jb.setURLServer("http://127.0.0.1:8080"));
		assertEquals("http://127.0.0.1:8080/mk/", jb.getURLServer());

		// setTokenAcesso stores its URL as given (already ending in /mk/) and writes the token
		// into Preferences.
		jb.setTokenAcesso("http://127.0.0.1:9090/mk/", "segredo");
		assertEquals("http://127.0.0.1:9090/mk/", jb.getURLServer());
		assertEquals("segredo", Preferences.getInstance(app).getTokenAcesso());

		assertEquals("1.0", jb.getAppVersion());
		// The push token is empty because no registration ran in this test.
		assertEquals("", jb.getGcmToken());

		jb.openOtherApp("http://127.0.0.1:9090/mk/");
		Intent aberto = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, aberto.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:9090/mk/"), aberto.getData());

		// Sem app para o link: a ponte não derruba o app.
		shadowOf(app).checkActivities(true);
		// The existing comment's case: with checkActivities on, the bridge must swallow the
		// missing-activity error and record nothing.
		jb.openOtherApp("http://127.0.0.1:9090/mk/");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void ponteJbLeAsMensagensGuardadas() throws Exception {
		MainActivity.JavascriptBridge jb = jb(abrir(null));
		DatabaseHelper db = new DatabaseHelper(app);
		// Eleven plain messages plus one authorization. The authorization row is left out of
		// countNotifications, which gives "11".
		for (int i = 1; i <= 11; i++) {
			db.insertNotification("m" + i, "");
		}
		db.insertNotification("pedido", "{\"autorizacao\":\"5\"}");

		assertEquals("11", jb.countNotifications());
		JSONArray lista = new JSONObject(jb.getNotifications()).getJSONArray("notificacoes");
		// Only the ten newest come back, newest first: m11 down to m2, so m1 is not listed.
		assertEquals(10, lista.length());
		assertEquals("m11", lista.getJSONObject(0).getString("mensagem"));
		assertEquals("m2", lista.getJSONObject(9).getString("mensagem"));
		// Dates come formatted as year/month/day hour:minute:second, for example "2024/01/31
		// 13:05:09".
		assertTrue(lista.getJSONObject(0).getString("data").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The count falls to 0 although m1 was not among the ten listed, so listing marks every
		// plain message as read.
		assertEquals("lidas depois da lista", "0", jb.countNotifications());
		assertEquals("autorização segue pendente", "{\"autorizacao\":\"5\"}", new JSONObject(jb.getauthorization()).getString("json"));
	}

	@Test
	public void ponteJbLeAAutorizacaoPendente() throws Exception {
		MainActivity.JavascriptBridge jb = jb(abrir(null));
		DatabaseHelper db = new DatabaseHelper(app);
		// On an empty database the pending authorization is "{}".
		assertEquals("{}", jb.getauthorization());

		db.insertNotification("antigo", "{\"autorizacao\":\"4\"}");
		db.insertNotification("pedido", "{\"autorizacao\":\"5\"}");
		db.insertNotification("simples", "");
		// With two pending, the newest ("5") is returned. After one read both are gone, and plain
		// messages keep their new state.
		assertEquals("{\"autorizacao\":\"5\"}", new JSONObject(jb.getauthorization()).getString("json"));
		assertEquals("lida depois", "{}", jb.getauthorization());
		assertEquals("mensagem simples segue nova", "1", jb.countNotifications());
	}
}
