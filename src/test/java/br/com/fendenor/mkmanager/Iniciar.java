package br.com.fendenor.mkmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import br.com.fendenor.mkmanager.gcm.MKRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Início do app no Robolectric, um telefone com o Play services: abre a MainActivity como o
 * launcher a abre, roda o registro push que ela iniciou e mostra a página, o diálogo e o token.
 * mvn test -Dtest=Iniciar [-Dcd_autorizacao=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

	@Test
	public void iniciar() {
		Application app = RuntimeEnvironment.getApplication();
		Dispositivo.instalarPlayServices();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		String cdAutorizacao = System.getProperty("cd_autorizacao");
		if (cdAutorizacao != null) {
			launcher.putExtra("cd_autorizacao", cdAutorizacao);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		Intent servico = shadowOf(app).getNextStartedService();
		if (servico != null) {
			Robolectric.buildIntentService(MKRegistrationIntentService.class, servico).create().handleIntent().destroy();
		}

		WebView web = activity.findViewById(R.id.app_web_view);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Página: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("Diálogo: " + (dialogo == null ? "nenhum" : shadowOf(dialogo).getMessage()));
		System.out.println("Token push: " + MKRegistrationIntentService.getCurrentToken(activity));
	}
}
