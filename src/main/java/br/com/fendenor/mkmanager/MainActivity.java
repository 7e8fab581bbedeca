/*
 * Hosts the app's bundled HTML interface in a single WebView and exposes native helpers to its
 * JavaScript under the name "jb". onCreate picks the start page from the launching intent, sets up
 * the WebView through one of two paths depending on the Android version, and then starts GCM
 * registration. Both setup paths send link navigations through openOutsideApp, which keeps only
 * bundled asset pages inside the app. The bridge methods read notifications and authorizations
 * from the local database, store the server address and access token in preferences, and pass the
 * GCM token to the page.
 */
package br.com.fendenor.mkmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.fendenor.mkmanager.gcm.MKRegistrationIntentService;
import br.com.fendenor.mkmanager.helper.DatabaseHelper;
import br.com.fendenor.mkmanager.helper.Preferences;
import br.com.fendenor.mkmanager.utils.StringUtils;

import org.json.JSONException;

public class MainActivity extends Activity {

	public static Activity view = null;

	private static WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getActionBar().hide();
		// Named cd_evento but filled from the cd_autorizacao extra, which MKGcmListenerService
		// attaches to authorization notifications; any other launch, including one from a
		// notification carrying cd_os or msg_id, opens index.html.
		String cd_evento = "";
		Bundle b = getIntent().getExtras();
		if (b != null) {
			cd_evento = b.getString("cd_autorizacao");
		}

		String url;
		if (StringUtils.isEmpty(cd_evento)) {
			url = "file:///android_asset/htmls/index.html";
		} else {
			url = "file:///android_asset/htmls/autorizacao.html";
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Para dispositivos com API acima ou igual a 19 (KITKAT)
			this.initWeb(url);
		} else {
			// Para API abaixo de 19 (KITKAT) a configuração do banco de dados é
			// manual, e exige tratar o onExceededDatabaseQuota, conforme o
			// exemplo abaixo
			this.initWebOld(url);
		}

		//iniciando registro pro GCM
		MKRegistrationIntentService.init(this);
	}

	/**
	 * Called only on API 19 and above, so the version checks inside depend only on DEBUG: with
	 * DEBUG false as built, remote debugging of the page is switched off. JavaScript must be on
	 * for the page to reach the jb bridge.
	 */
	@SuppressLint("NewApi")
	private void initWeb(String url) {

		webview = (WebView) findViewById(R.id.app_web_view);
		WebSettings settings = webview.getSettings();

		// Funcão responsável por configurar o Chrome embebido, para que assim o
		// Elemento Inspector consiga nos ajudar a encontrar erros!
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.DEBUG) {
			WebView.setWebContentsDebuggingEnabled(true);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !BuildConfig.DEBUG) {
			WebView.setWebContentsDebuggingEnabled(false);
		}

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setSupportMultipleWindows(true);

		webview.loadUrl(url);
		webview.addJavascriptInterface(new JavascriptBridge(), "jb");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOutsideApp(url);
			}
		});
	}

	/**
	 * In the pre-KitKat path, Web SQL storage needs an explicit directory, here the app's own
	 * databases folder, plus a quota handler; there is no debugging switch and no multiple-window
	 * setting.
	 */
	private void initWebOld(String url) {
		webview = (WebView) findViewById(R.id.app_web_view);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);

		webview.loadUrl(url);
		webview.addJavascriptInterface(new JavascriptBridge(), "jb");

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedDatabaseSize, long totalQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the size the page estimates, so a 5 MB estimate gets a 10 MB quota.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOutsideApp(url);
			}
		});
	}

	/**
	 * Returning false lets the WebView load the address in place, and returning true means the app
	 * took it. Only file URLs under /android_asset/ with no ".." stay inside, so a page cannot
	 * step out of the asset folder; anything else, such as an http or tel: address, goes to the
	 * system as ACTION_VIEW.
	 */
	private boolean openOutsideApp(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if ("file".equalsIgnoreCase(uri.getScheme()) && path != null
				&& path.startsWith("/android_asset/") && !path.contains("..")) {
			return false;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// If no app can open the address, the failure is only logged and true is still
			// returned, so the WebView stays on the current page.
			e.printStackTrace();
		}
		return true;
	}

	private static String getAppVersionName(Activity activity) {
		String versionName = "x.y.z";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Varios métodos chamados via JavaScript
	 * 
	 */
	final class JavascriptBridge {

		/**
		 * Simplesmente mostra uma caixa de diálogo com a mensagem passada por
		 * parâmetro.
		 * 
		 * @param mensagem
		 */
		@android.webkit.JavascriptInterface
		public void showAlert(String mensagem) {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					MainActivity.this);
			alert.setTitle(R.string.app_name);
			alert.setMessage(mensagem);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialogo = alert.create();
			dialogo.show();
		}

		@android.webkit.JavascriptInterface
		public String getNotifications() {
			// When DatabaseHelper raises JSONException the page receives "" instead of an error.
			String retorno = "";
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			try {
				retorno = db.getNotifications();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return retorno;
		}

		@android.webkit.JavascriptInterface
		public String countNotifications() {
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			return db.countNotifications();
		}

		@android.webkit.JavascriptInterface
		public String getauthorization() {
			String retorno = "";
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			try {
				retorno = db.getauthorization();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return retorno;
		}

		@android.webkit.JavascriptInterface
		public String getAppVersion() {
			return getAppVersionName(MainActivity.this);
		}

		@android.webkit.JavascriptInterface
		public String getURLServer() {
			Preferences preferences = Preferences
					.getInstance(MainActivity.this);
			String server = preferences.getServerUrl();
			// Normalizes the stored address to end in "/mk/": "srv" becomes "srv/mk/", "srv/mk"
			// gets its slash and is left as "srv/mk/", and "srv/app/" becomes "srv/app/mk/".
			if (!server.endsWith("/"))
				server += "/";
			if (!server.endsWith("/mk/"))
				server += "mk/";
			return server;
		}

		@android.webkit.JavascriptInterface
		public String setURLServer(String server) {
			Preferences preferences = Preferences
					.getInstance(MainActivity.this);
			// Stores the address exactly as given; the "mk/" suffix is added only when it is read
			// back through getURLServer.
			preferences.setServerUrl(server);
			preferences.save();
			return "OK";
		}

		@android.webkit.JavascriptInterface
		public String setTokenAcesso(String urlServidor, String tokenAcesso) {
			Preferences preferences = Preferences
					.getInstance(MainActivity.this);
			preferences.setServerUrl(urlServidor);
			preferences.setTokenAcesso(tokenAcesso);
			preferences.save();
			return "OK";
		}

		@android.webkit.JavascriptInterface
		public void openOtherApp(String url) {
			// Unlike openOutsideApp, this makes no scheme or path check, and a missing handler is
			// only logged.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}

		@android.webkit.JavascriptInterface
		public String getGcmToken() {
			// Returns "" until MKRegistrationIntentService has stored a token.
			return MKRegistrationIntentService
					.getCurrentToken(MainActivity.this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back steps through WebView history only while the current URL contains neither "main"
		// nor "login". On those pages, or when there is no history, the activity finishes.
		WebView mywebview = (WebView) findViewById(R.id.app_web_view);
		if (mywebview.canGoBack() == true) {
			if (mywebview.getUrl().indexOf("main") == -1
					&& mywebview.getUrl().indexOf("login") == -1) {
				mywebview.goBack();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

}
