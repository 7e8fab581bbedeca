/*
 * Receives GCM push messages, records each one in the local database, and turns some of them into
 * system notifications that reopen MainActivity with an extra naming the related record.
 * onMessageReceived stores the message first, then dispatches on the "tipo" field or on the
 * presence of an "autorizacao" key, and finally confirms receipt to the server when cd_evento is
 * set. Every notification path ends in exibirNotificacao, which takes its ids from a static
 * counter.
 */
package br.com.fendenor.mkmanager.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.fendenor.mkmanager.MainActivity;
import br.com.fendenor.mkmanager.R;
import br.com.fendenor.mkmanager.helper.DatabaseHelper;
import br.com.fendenor.mkmanager.helper.WebrunConnector;
import br.com.fendenor.mkmanager.utils.StringUtils;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GcmListenerService responsável por exibir as mensagens enviadas pelo servidor do GCM e Salvar esses dados no banco interno do app
 */

public class MKGcmListenerService extends GcmListenerService {

	/**
	 * Starts at 0, so the first id handed out is 1.
	 */
	private static int lastNotificationId = 0;
	private static final String TYPE_ANUNCIO_GERAL = "aa";
	private static final String TYPE_TAREFA_NOVA = "tn";
	private static final String TYPE_NOTIFICACAO_PARADA = "np";
	private static final String TYPE_TAREFA_ALTERADA = "ta";
	
	@Override
	public void onMessageReceived(String from, Bundle data) {

		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		
		String mensagem = data.getString("mensagem");
		
		JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
        	try {
                json.put(key, JSONObject.wrap(data.get(key)));
            } catch (JSONException e) { }
        }
		
        // Only messages that carry an "autorizacao" key keep their full JSON; the rest are stored
        // with an empty payload. Because storing comes first, np messages and untitled messages
        // are saved too.
        if(json.has("autorizacao")){
			db.insertNotification(mensagem, json.toString());
		}else{
			db.insertNotification(mensagem, "");
		}
		
		String messageType = data.getString("tipo");
		String cd_evento = data.getString("cd_evento");
		
		// A message with an "autorizacao" key always takes the last branch, whatever its tipo. A
		// tipo outside the four codes, without that key, is stored but not shown.
		if (TYPE_TAREFA_NOVA.equals(messageType) && !json.has("autorizacao")) {
			
			exibirTarefa(data);
			
		} else if (TYPE_NOTIFICACAO_PARADA.equals(messageType) && !json.has("autorizacao")) {
			
			// apenas registrada no banco, sem exibir notificação
			
		} else if (TYPE_ANUNCIO_GERAL.equals(messageType) && !json.has("autorizacao")) {
			
			exibirNotificacao(data, R.drawable.ic_launcher, "msg_id", cd_evento);
			
		} else if (TYPE_TAREFA_ALTERADA.equals(messageType) && !json.has("autorizacao")) {

			exibirTarefa(data);
			
		}else if (json.has("autorizacao")) {
			
			exibirAutorizacao(data);
			
		}
		
		if(!StringUtils.isEmpty(cd_evento)){
			
			WebrunConnector webRun = new WebrunConnector(this);
			webRun.confirmarRecebimento(cd_evento);
			
		}
	}

	private void exibirTarefa(Bundle data) {

		String cd_os = null;
		if (data.containsKey("cd_os"))
			cd_os = data.getString("cd_os");
		
		exibirNotificacao(data, R.drawable.ic_schedule, "cd_os", cd_os);
		
	}
	
	private void exibirAutorizacao(Bundle data) {

		// Expects cd_evento in the bundle, since toString is called on the result of get directly.
		String cd_autorizacao = data.get("cd_evento").toString();
		
		exibirNotificacao(data, R.drawable.ic_schedule, "cd_autorizacao", cd_autorizacao);
		
	}


	private void exibirNotificacao(Bundle data, int icone, String extraKey,
			String extraValue) {
		String titulo = data.getString("titulo");

		// Without a title nothing is shown, but the message is already stored and the caller still
		// confirms receipt.
		if (StringUtils.isEmpty(titulo))
			return;

		String mensagem = data.getString("mensagem");
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (!StringUtils.isEmpty(extraKey) && !StringUtils.isEmpty(extraValue))
			intent.putExtra(extraKey, extraValue);

		// The request code and the notification id come from two separate getNextId calls, so
		// request code 1 pairs with id 2, then 3 with 4. Distinct request codes give each
		// PendingIntent its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, getNextId(), intent, PendingIntent.FLAG_ONE_SHOT);

		int tipo_som = -1;
		
		// When present, som must be a numeric string, or Integer.valueOf throws
		// NumberFormatException. When absent it stays -1 and the sound is null.
		if(data.containsKey("som"))
			tipo_som = Integer.valueOf(data.getString("som"));
		
		Uri defaultSoundUri = tipo_som >= 0 ? RingtoneManager.getDefaultUri(tipo_som) : null;
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(icone).setContentTitle(titulo)
				.setContentText(mensagem).setAutoCancel(true)
				.setSound(defaultSoundUri).setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(getNextId() /* ID of notification */,
				notificationBuilder.build());
	}

	private static int getNextId() {
		return ++lastNotificationId;
	}
}
