/*
 * Callbacks that the fragments reach by casting their host activity, as IpUseFragment does in
 * onActivityCreated; an activity hosting those fragments must implement every method.
 */
package net.caldenor.client.activities;

import android.os.Bundle;

import java.util.LinkedHashMap;

import net.caldenor.client.core.ConnectionStatus;

/**
 * What the fragments and dialogs ask of MainActivity.
 */
public interface mainActivityUtil {
    void setFragmentForm(ConnectionStatus level);

    void prepareVpnService(Bundle profileInfo);

    /**
     * IpUseFragment passes the profile's vpn_start wall-clock time and its vpn_elapse
     * elapsedRealtime reading, both 0 when no connection is live.
     */
    void view_info_dialog(long vpn_start, long vpn_elapse, String vpn_current_ip, String view_service_type, String view_product, long product_expire);

    void view_auto_change_dialog();

    void auto_change_process(boolean status, int time);

    void setFirstStart(boolean status);

    boolean getFirstStart();

    LinkedHashMap getService_list();

    LinkedHashMap getDynamic_list();

    LinkedHashMap getDynamic_tongsinsa_list();

    void setConnectedVPN(String vpnname);
}
