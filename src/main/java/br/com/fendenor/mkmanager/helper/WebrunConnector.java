/*
 * Sends POST requests to the mk web server and reads the replies. callFlow builds
 * "<base>/<flow>.rule" and adds the system code, then sends either a form-encoded request through
 * callUrl and executeMethod or a multipart upload. checkResult turns the reply text into success
 * or failure. The base URL and the access token come from Preferences or from the second
 * constructor, and a 403 reply or logOut clears the token both here and in stored preferences. The
 * public calls run their requests in an AsyncTask, and callUrl is synchronized, so one connector
 * sends one form request at a time.
 */
package br.com.fendenor.mkmanager.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.fendenor.mkmanager.utils.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebrunConnector {

	private static final String FLUXO_AUTENTICAR = "WSMobileAutenticarOS";

	private static final String FLUXO_CONFIRMAR_RECEBIMENTO = "WSMobileGcmConfirma";

	private String tokenAcesso = null;

	private String baseUrl;

	private Context context;
	
	public WebrunConnector(Context context) {
		this.context = context;
		Preferences prefs = Preferences.getInstance(context);
		this.baseUrl = prefs.getServerUrl();
		this.tokenAcesso = prefs.getTokenAcesso();
	}

	/**
	 * Leaves context null, so logOut, a 403 reply and callMeExecute reach stored preferences only
	 * if Preferences.getInstance was already set up with a context elsewhere.
	 */
	public WebrunConnector(String webrunUrl, String token) {
		this.baseUrl = webrunUrl;
		this.tokenAcesso = token;
	}

	public boolean isLogged() {
		return !StringUtils.isEmpty(tokenAcesso);
	}

	private String callFlow(String flowName, Map<String, String> values) {
		return callFlow(flowName, values, null, null);
	}

	/**
	 * With no base URL it returns a JSON error object, which checkResult reads as failure. It puts
	 * sys = MK0 into the caller's map, replacing any sys already there. A missing file gives null
	 * and a failed upload gives "error", and checkResult treats both as failure. Example: base
	 * "x/mk" and flow WSMobileGcmConfirma give "x/mk/WSMobileGcmConfirma.rule".
	 */
	private String callFlow(String flowName, Map<String, String> values, String fileFieldName, String filePath) {

		String response;
		if (!hasValidUrl()) {
			return "{\"status\": \"error\", \"mensagem\": \"Servidor não configurado.\" }";
		}
		String url = getBaseUrl() + flowName + ".rule";
		values.put("sys", getSystemCode());
		if (fileFieldName != null) {
			InputStream is = null;
			File fArquivo = new File(filePath);
			try {
				is = new FileInputStream(fArquivo);
				response = multipartRequest(url, values, is, fileFieldName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				response = null;
			}
		} else {
			response = callUrl(url, values);
		}
		return response;
	}

	/**
	 * The request runs off the UI thread. The checkResult outcome is returned, but no
	 * onPostExecute reads it, and the "" argument is unused.
	 */
	public void confirmarRecebimento(final String cd_evento) {
		AsyncTask<String, Void, Boolean> atualizarTask = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> values = new TreeMap<String, String>();
				values.put("token", tokenAcesso);
				values.put("cd_evento", cd_evento);
				String jsonStr = callFlow(FLUXO_CONFIRMAR_RECEBIMENTO, values);
				return checkResult(jsonStr);
			}
		};
		atualizarTask.execute("");
	}

	/**
	 * Posts straight to the call-me server instead of going through callFlow, so sys stays UR0 and
	 * no token is sent. The URL comes from getCallMeServerUrl, which falls back to the placeholder
	 * default, and always gets "/" appended before the rule name.
	 */
	public void callMeExecute(final Activity activity, final String phoneNumber) {
		AsyncTask<String, Void, Boolean> callmeWS = new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> values = new TreeMap<String, String>();
				values.put("dst", phoneNumber);
				values.put("sys", "UR0");
				values.put("ordem_solicitacao", "MKMOBILE");

				Preferences prefs = Preferences.getInstance(context);
				String callmeServerUrl = prefs.getCallMeServerUrl();

				String result = callUrl(callmeServerUrl + "/ura_inicia_ligacao_ligue_me_agora.rule", values);
				return checkResult(result);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread, so the Toast can be shown from here.
				if (result) {
					Toast.makeText(activity, "Solicitação enviada com sucesso.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, "Falha ao tentar contactar a central.", Toast.LENGTH_LONG).show();
				}
			}
		};
		callmeWS.execute(this.tokenAcesso);
	}

	private String getBaseUrl() {
		return baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/");
	}

	private boolean hasValidUrl() {
		return baseUrl != null && !"".equals(baseUrl);
	}

	private String getSystemCode() {
		return "MK0";
	}

	/**
	 * Form-encodes the map in ISO-8859-1; callers in this class pass a TreeMap, so the fields go
	 * out in sorted key order. Any exception is caught and its message is returned in place of a
	 * response body.
	 */
	private synchronized String callUrl(String url, Map<String, String> values) {
		try {
			HttpPost method = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			for (String key : values.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key, values.get(key)));
			}

			UrlEncodedFormEntity parameters = new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-1");

			method.setEntity(parameters);

			return executeMethod(method);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Uses a new client for each request and shuts its connection manager down in finally. A 200
	 * status returns the body. A 403 clears the stored token and returns null. Any other status
	 * closes the entity stream, logs the code and returns "ERRO: <code>", for example "ERRO: 500".
	 * Protocol, I/O and parse exceptions return null.
	 */
	private String executeMethod(HttpPost method) {
		HttpClient client = new DefaultHttpClient();
		String body = null;
		try {
			HttpResponse response = client.execute(method);
			StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				body = EntityUtils.toString(response.getEntity());
			} else {
				if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					setTokenAcesso(null);
				} else {
					// Dispose do inputStream
					response.getEntity().getContent().close();
					Log.e("MK: SERVER ERROR", "StatusCode: " + statusLine.getStatusCode());
					body = "ERRO: " + statusLine.getStatusCode();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * Null replies and replies starting with "ERRO:" fail. A reply starting with "[" succeeds
	 * whenever it parses as an array, even an empty one. Any other reply succeeds only as an
	 * object whose status equals "sucesso", ignoring case; a missing status makes getString throw,
	 * which gives false.
	 */
	private boolean checkResult(String result) {
		boolean res = false;
		if (result != null && !result.startsWith("ERRO:")) {

			if (result.startsWith("[")) {
				try {
					JSONArray jReply = new JSONArray(result);
					if (jReply.length() >= 0) {
						res = true;
					}
				} catch (Exception e) {
				}
			} else {
				try {
					JSONObject jReply = new JSONObject(result);
					String status = jReply.getString("status");
					if (status != null) {
						res = status.equalsIgnoreCase("sucesso");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return res;
	}

	/**
	 * Writes the file part first, then one text part per map entry, then the closing boundary; the
	 * boundary includes the current time in milliseconds. Any exception ends the call with
	 * "error".
	 */
	private String multipartRequest(String urlTo, Map<String, String> postData, InputStream is, String imageFieldName) {
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;

		String twoHyphens = "--";
		String boundary = "----FormBoundary" + Long.toString(System.currentTimeMillis()) + "*****";
		String lineEnd = "\r\n";

		String result;

		int bytesRead;
		int bytesAvailable;
		int bufferSize;
		byte[] buffer;
		int maxBufferSize = 1024 * 1024 * 1;

		try {
			URL url = new URL(urlTo);
			connection = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// Enable POST method
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			outputStream = new DataOutputStream(connection.getOutputStream());

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			// The part is always labelled <field>.jpg with type image/jpeg, whatever the file
			// holds.
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + imageFieldName + "\"; filename=\"" + imageFieldName + ".jpg\"" + lineEnd);
			outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
			outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			outputStream.writeBytes(lineEnd);

			// Chunk sizes follow available(), capped at 1 MiB. A 2.5 MiB file goes out as 1 MiB, 1
			// MiB and 0.5 MiB; then available() is 0, read returns 0 and the loop ends. An empty
			// file writes no bytes.
			bytesAvailable = is.available();

			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			// Read file
			bytesRead = is.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bufferSize);
				bytesAvailable = is.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = is.read(buffer, 0, bufferSize);
			}

			outputStream.writeBytes(lineEnd);

			// Upload POST Data
			Iterator<String> keys = postData.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = postData.get(key);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
				outputStream.writeBytes(lineEnd);
				// writeBytes keeps only the low byte of each char, so a value goes out intact only
				// if all its characters are below 256.
				outputStream.writeBytes(value);
				outputStream.writeBytes(lineEnd);
			}

			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			InputStream responseStream = connection.getInputStream();
			result = StringUtils.convertStreamToString(responseStream);

			is.close();
			responseStream.close();

			outputStream.flush();
			outputStream.close();
			outputStream = null;
		} catch (Exception e) {
			Log.e("MultipartRequest", "Multipart Form Upload Error", e);
			e.printStackTrace();
			return "error";
		}
		return result;
	}

	/**
	 * Sets the token to null in this object and commits null to stored preferences.
	 */
	public void logOut() {
		setTokenAcesso(null);
	}

	private void setTokenAcesso(String value) {
		this.tokenAcesso = value;

		Preferences prefs = Preferences.getInstance(context);
		prefs.setTokenAcesso(tokenAcesso);
		prefs.save();
	}

	// Interface para atualizar views
	public interface UpdateViews {
		public void onUpdateViews();
	}

	/**
	 * Callbacks for the start of a sync, task updates, and the end of a sync with a status and a
	 * message; this class declares them but never calls them.
	 */
	public interface SyncProgressListener {
		public void onSyncStart();

		public void onUpdateTasks();

		public void onSyncStop(Boolean status, String Message);

	}
}
