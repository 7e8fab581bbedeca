/*
 * Restarts MKRegistrationIntentService when the instance ID token is refreshed, so a new token is
 * fetched and stored.
 */
package br.com.fendenor.mkmanager.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MKInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, MKRegistrationIntentService.class);
        startService(intent);
    }
}
