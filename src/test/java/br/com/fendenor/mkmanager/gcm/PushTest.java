/*
 * Robolectric tests of the push path. They cover registration started by MainActivity, token
 * refresh, and MKGcmListenerService handling messages. The stub GcmListenerService in this
 * document turns a RECEIVE intent's extras into the data bundle. Posted notifications are read
 * from the NotificationManager shadow, their tap intents from the PendingIntent shadow, and stored
 * rows through DatabaseHelper. receber is public so WebrunConnectorTest can send pushes too.
 */
package br.com.fendenor.mkmanager.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import br.com.fendenor.mkmanager.Dispositivo;
import br.com.fendenor.mkmanager.MainActivity;
import br.com.fendenor.mkmanager.R;
import br.com.fendenor.mkmanager.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;

	@Before
	public void preparar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Dispositivo.esquecerPreferencias();
	}

	/** Uma mensagem push como o servidor a envia: pares de chave e valor. */
	public static void receber(String... campos) {
		// The stub listener removes "from" and passes it as the sender; every other extra reaches
		// onMessageReceived as data.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456789012");
		// Arguments are key, value pairs, so the count must be even: an odd count makes campos[i +
		// 1] throw.
		for (int i = 0; i < campos.length; i += 2) {
			intent.putExtra(campos[i], campos[i + 1]);
		}
		// startCommand calls onStartCommand directly, so the message has been fully handled when
		// receber returns.
		Robolectric.buildService(MKGcmListenerService.class, intent).create().startCommand(0, 1);
	}

	private List<Notification> notificacoes() {
		// Lists every notification posted so far in this test, in no order the tests rely on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Intent aoTocar(Notification notificacao) {
		// Every tap intent must target MainActivity. The saved intent is returned so tests can
		// read its extras.
		Intent intent = shadowOf(notificacao.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void registroAoAbrirGuardaTokenAssinaTopicoEAvisa() {
		// Installing the Play services package makes the stub check succeed, so MainActivity
		// starts the registration service.
		Dispositivo.instalarPlayServices();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent servico = shadowOf(app).getNextStartedService();
		assertEquals(MKRegistrationIntentService.class.getName(), servico.getComponent().getClassName());

		final List<Intent> avisos = new ArrayList<Intent>();
		// The receiver is registered before handleIntent so the completion broadcast is not
		// missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				avisos.add(intent);
			}
		}, new IntentFilter("GCM_REGISTRATION_COMPLETE"));
		Robolectric.buildIntentService(MKRegistrationIntentService.class, servico).create().handleIntent();
		// Idling the main looper delivers the LocalBroadcastManager broadcasts queued during
		// handleIntent.
		shadowOf(Looper.getMainLooper()).idle();

		String token = MKRegistrationIntentService.getCurrentToken(app);
		// The stub InstanceID builds tokens as "<instance id>:<sender>", so this suffix proves the
		// registration used gcm_defaultSenderId.
		assertTrue(token, token.endsWith(":" + app.getString(R.string.gcm_defaultSenderId)));
		// The stub GcmPubSub keeps subscribed topics in its own preferences file, under "topics".
		assertEquals(Collections.singleton("/topics/global"),
				app.getSharedPreferences("com.google.android.gms.stub", 0).getStringSet("topics", null));
		assertEquals(1, avisos.size());
	}

	@Test
	public void semPlayServicesMostraOErroENaoRegistra() {
		// Without the package, the stub reports SERVICE_MISSING, which counts as user-recoverable,
		// so the error dialog is shown and no service starts.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog erro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(erro.isShowing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void tokenNovoRefazORegistro() {
		// The InstanceID action makes the stub call onTokenRefresh, which must start the
		// registration service again.
		Robolectric.buildService(MKInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
				.create().startCommand(0, 1);
		assertEquals(MKRegistrationIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tarefasMostramNotificacaoQueAbreAOs() {
		// Types "tn" and "ta" both get the schedule icon and carry cd_os on tap.
		receber("titulo", "Nova OS", "mensagem", "OS 10 aberta", "tipo", "tn", "cd_os", "10");
		receber("titulo", "OS alterada", "mensagem", "OS 11 alterada", "tipo", "ta", "cd_os", "11");

		List<String> oss = new ArrayList<String>();
		for (Notification n : notificacoes()) {
			assertEquals(R.drawable.ic_schedule, n.getSmallIcon().getResId());
			oss.add(aoTocar(n).getStringExtra("cd_os"));
		}
		// Sorting makes the check independent of the order the notification list returns.
		Collections.sort(oss);
		assertEquals(List.of("10", "11"), oss);
		// Both task messages are also stored as unread.
		assertEquals("2", new DatabaseHelper(app).countNotifications());
	}

	@Test
	public void anuncioGeralUsaOIconeDoAppEMsgId() {
		receber("titulo", "Aviso", "mensagem", "Manutenção às 22h", "tipo", "aa", "cd_evento", "900");
		Notification n = notificacoes().get(0);
		// Type "aa" uses the launcher icon, and its cd_evento is passed on tap as "msg_id".
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals("Aviso", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Manutenção às 22h", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("900", aoTocar(n).getStringExtra("msg_id"));
	}

	@Test
	public void autorizacaoGuardaOPayloadEOToqueAbreAPaginaDeAutorizacao() throws Exception {
		// With an "autorizacao" field, the tap carries cd_evento "31" as cd_autorizacao and drops
		// cd_os, even though the message sent cd_os "10".
		receber("titulo", "Autorização", "mensagem", "Desconto pedido", "tipo", "tn", "cd_os", "10",
				"autorizacao", "Desconto de 10%", "cd_evento", "31");
		List<Notification> lista = notificacoes();
		assertEquals(1, lista.size());
		Intent toque = aoTocar(lista.get(0));
		assertEquals("31", toque.getStringExtra("cd_autorizacao"));
		assertNull(toque.getStringExtra("cd_os"));

		// The whole message is stored as JSON, title included, and is left out of the unread
		// count, which stays "0".
		JSONObject payload = new JSONObject(new JSONObject(new DatabaseHelper(app).getauthorization()).getString("json"));
		assertEquals("Desconto de 10%", payload.getString("autorizacao"));
		assertEquals("Autorização", payload.getString("titulo"));
		assertEquals("0", new DatabaseHelper(app).countNotifications());

		// Opening MainActivity with the tap intent loads the authorization page.
		MainActivity aberta = Robolectric.buildActivity(MainActivity.class, toque).setup().get();
		ShadowWebView web = shadowOf(aberta.<android.webkit.WebView>findViewById(R.id.app_web_view));
		assertEquals("file:///android_asset/htmls/autorizacao.html", web.getLastLoadedUrl());
	}

	@Test
	public void paradaESemTituloSoSaoGuardadas() throws Exception {
		// A type "np" message and a message without titulo post no notification, but both are
		// still stored; the newest is listed first.
		receber("titulo", "Parada", "mensagem", "parada", "tipo", "np");
		receber("mensagem", "sem título", "tipo", "tn", "cd_os", "12");
		assertTrue(notificacoes().isEmpty());

		JSONArray guardadas = new JSONObject(new DatabaseHelper(app).getNotifications()).getJSONArray("notificacoes");
		assertEquals(2, guardadas.length());
		assertEquals("sem título", guardadas.getJSONObject(0).getString("mensagem"));
		assertEquals("parada", guardadas.getJSONObject(1).getString("mensagem"));
	}

	@Test
	public void somEscolheOToqueDoRingtoneManager() {
		// "som" picks RingtoneManager.getDefaultUri for that number. Without it the sound is null;
		// containsKey tells that apart from a missing title.
		receber("titulo", "Com som", "mensagem", "a", "tipo", "tn", "som", "2");
		receber("titulo", "Sem som", "mensagem", "b", "tipo", "tn");
		Map<String, Uri> sons = new HashMap<String, Uri>();
		for (Notification n : notificacoes()) {
			sons.put(n.extras.getString(Notification.EXTRA_TITLE), n.sound);
		}
		assertEquals(RingtoneManager.getDefaultUri(2), sons.get("Com som"));
		assertTrue(sons.containsKey("Sem som"));
		assertNull(sons.get("Sem som"));
	}
}
