/*
 * Gets the user's VPN consent, then launches the service. VpnService.prepare returns an intent
 * only while consent is still needed. The answer from the system dialog, or an immediate OK when
 * no dialog is needed, reaches onActivityResult. On OK, that method starts OpenVPNService with
 * this activity's extras and no action, which is the path the service treats as a connect.
 */
package net.caldenor.client;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import net.caldenor.client.core.ConnectionStatus;
import net.caldenor.client.core.OpenVPNService;
import net.caldenor.client.core.VpnStatus;

/**
 * Asks the user's consent to the VPN, then starts OpenVPNService with the login extras it was given.
 */
public class LaunchVPN extends Activity {
    /**
     * Only tells this request's result apart in onActivityResult.
     */
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", 0, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            startActivityForResult(intent, START_VPN_PROFILE);
        } else {
            // Consent already exists, so this takes the same path as a granted dialog, with no
            // data intent.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent service = new Intent(this, OpenVPNService.class);
                service.putExtras(getIntent());
                startService(service);
            } else {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            finish();
        }
    }
}
