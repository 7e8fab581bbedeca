/*
 * Tests of WebrunConnector against ServidorMK running on a free loopback port. The server prints
 * each accepted action into impresso, so empty output means no request was accepted. Each test
 * writes its own server URLs and token into Preferences, and AsyncTasks run inline, so results are
 * ready when the checks run.
 */
package br.com.fendenor.mkmanager.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import br.com.fendenor.mkmanager.Dispositivo;
import br.com.fendenor.mkmanager.gcm.PushTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import mkserver.ServidorMK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** WebrunConnector contra o substituto do servidor MK, numa porta livre do loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebrunConnectorTest {

	private Application app;
	private Preferences prefs;
	private ServidorMK servidor;
	/**
	 * Captures the server's output. Each test gets a fresh instance.
	 */
	private final ByteArrayOutputStream impresso = new ByteArrayOutputStream();

	@Before
	public void preparar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Dispositivo.esquecerPreferencias();
		prefs = Preferences.getInstance(app);
		// Port 0 picks a free port. The server accepts only the token "segredo".
		servidor = new ServidorMK(0, "segredo", new PrintStream(impresso, true, "UTF-8"));
		// Cada AsyncTask roda inteira no execute(), antes das verificações.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void parar() {
		// Stops the server after each test so its port and thread are released.
		servidor.parar();
	}

	private String endereco() {
		// No trailing slash: configurar adds "/mk/" for the push flows, while the call-me URL uses
		// the bare address.
		return "http://127.0.0.1:" + servidor.getPorta();
	}

	private String impresso() throws Exception {
		// trim drops println's line separator, so nothing printed gives "".
		return impresso.toString("UTF-8").trim();
	}

	private void configurar(String token) {
		prefs.setServerUrl(endereco() + "/mk/");
		prefs.setTokenAcesso(token);
		prefs.save();
	}

	private String ligueMe(String numero) {
		// A plain Activity is enough as the toast's context. Idling the main looper runs the
		// task's result step that shows the toast.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new WebrunConnector(app).callMeExecute(activity, numero);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void mensagemComCdEventoConfirmaORecebimento() throws Exception {
		configurar("segredo");
		// A push with cd_evento makes the listener confirm receipt. The printed line shows the
		// request reached the server with the right token.
		PushTest.receber("titulo", "Aviso", "mensagem", "Manutenção", "tipo", "aa", "cd_evento", "900");
		assertEquals("Recebimento confirmado: cd_evento=900", impresso());
		assertTrue(new WebrunConnector(app).isLogged());
	}

	@Test
	public void tokenRecusadoApagaOTokenGuardado() throws Exception {
		configurar("errado");
		WebrunConnector connector = new WebrunConnector(app);
		// The server answers 403 for a wrong token. The connector then clears the stored token and
		// nothing is printed.
		connector.confirmarRecebimento("900");
		assertFalse(connector.isLogged());
		assertNull(prefs.getTokenAcesso());
		assertEquals("", impresso());
	}

	@Test
	public void semServidorNadaEEnviado() throws Exception {
		prefs.setTokenAcesso("segredo");
		prefs.save();
		// Without a server URL, nothing is sent and the stored token is kept.
		new WebrunConnector(app).confirmarRecebimento("900");
		assertEquals("", impresso());
		assertEquals("segredo", prefs.getTokenAcesso());
	}

	@Test
	public void ligueMeAvisaOSucesso() throws Exception {
		prefs.setCallMeServerUrl(endereco());
		prefs.save();
		assertEquals("Solicitação enviada com sucesso.", ligueMe("11999990000"));
		assertEquals("Ligar para: 11999990000", impresso());
	}

	@Test
	public void ligueMeAvisaAFalha() throws Exception {
		prefs.setCallMeServerUrl(endereco());
		prefs.save();
		// An empty number gets an error reply with status 200, which still shows the failure
		// toast.
		assertEquals("número recusado", "Falha ao tentar contactar a central.", ligueMe(""));

		prefs.setCallMeServerUrl(null);
		prefs.save();
		// Resetting the toasts keeps the earlier failure toast from passing this check by itself.
		ShadowToast.reset();
		// With no call-me URL, the failure toast appears without any request, as the empty output
		// shows.
		assertEquals("sem endereço", "Falha ao tentar contactar a central.", ligueMe("11999990000"));
		assertEquals("", impresso());
	}

	@Test
	public void logOutApagaOToken() {
		configurar("segredo");
		WebrunConnector connector = new WebrunConnector(app);
		assertTrue(connector.isLogged());
		// logOut removes the stored token, so isLogged turns false.
		connector.logOut();
		assertFalse(connector.isLogged());
		assertNull(prefs.getTokenAcesso());
	}
}
