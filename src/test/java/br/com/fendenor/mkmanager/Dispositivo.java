package br.com.fendenor.mkmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import br.com.fendenor.mkmanager.helper.Preferences;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * O aparelho dos testes e do início: Play services instalado, e as preferências de cada teste no
 * app desse teste.
 */
public class Dispositivo {

	public static void instalarPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/** Preferences guarda a instância do primeiro contexto, e cada teste tem um app novo. */
	public static void esquecerPreferencias() throws ReflectiveOperationException {
		Field instancia = Preferences.class.getDeclaredField("_preferences");
		instancia.setAccessible(true);
		instancia.set(null, null);
	}
}
