/*
 * Tests the connection flow from start to end. A login goes through a connecting screen to the IP
 * screen, a refused profile returns to the login form with a toast, and the disconnect button ends
 * the session. watchScreens records every fragment view as it is created. A ConnectingFragment is
 * recorded by its message text, which tells connecting apart from disconnecting. Tunnel settings
 * come from ShadowVpnBuilder.last and the notification from the shadow NotificationManager.
 */
package net.caldenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import net.caldenor.client.activities.ConnectingFragment;
import net.caldenor.client.activities.IpUseFragment;
import net.caldenor.client.activities.LoginFragment;
import stubs.ShadowVpnBuilder;
import stubs.VpnServer;

public class ConnectTest extends AppTest {
    /**
     * Holds the screens in the order their views were created.
     */
    private final List<String> screens = new ArrayList<>();

    // the screens put in fragment_place from now on; a ConnectingFragment by its message
    private void watchScreens() {
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                screens.add(f instanceof ConnectingFragment ? text(v, R.id.connecting_msg) : f.getClass().getSimpleName());
            }
        }, false);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void loginConnectsThroughConnectingToTheIpScreen() throws Exception {
        watchScreens();
        // Clearing it means last can only come from this connection.
        ShadowVpnBuilder.last = null;
        connect("모모 유동IP", "서울", "user2", "pass2");

        assertEquals(List.of("연결 중", "IpUseFragment"), screens);
        ShadowVpnBuilder tunnel = ShadowVpnBuilder.last;
        // The first address must be a single host in 10.8.0.x. The whole list is the failure
        // message.
        assertTrue(tunnel.addresses.toString(), tunnel.addresses.get(0).matches("10\\.8\\.0\\.\\d+/32"));
        // A single default route sends all IPv4 traffic into the tunnel.
        assertEquals(List.of("0.0.0.0/0"), tunnel.routes);
        assertEquals(VpnServer.HOST, tunnel.session);
        Notification shown = notifications().getAllNotifications().get(0);
        // The ongoing flag must be set on the connected notification.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("연결됨", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refusedLoginEndsInToastAndLoginForm() throws Exception {
        watchScreens();
        Bundle profile = new Bundle();
        profile.putString("myip_id", "user2");
        profile.putString("password", "wrong");
        profile.putString("service_type", "dynamic");
        profile.putString("dynamic_product", "seoul");
        profile.putString("server", VpnServer.HOST);
        // prepareVpnService gets the profile directly and skips the form, so the connecting screen
        // is the first one recorded.
        main.prepareVpnService(profile);

        waitFor(() -> "인증에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()) && shown() instanceof LoginFragment);
        assertEquals(List.of("연결 중", "LoginFragment"), screens);
        // A refused login leaves no session on the server.
        assertEquals(0, VpnServer.sessionCount());
    }

    @Test
    public void disconnectEndsTheSessionAndReturnsToLogin() throws Exception {
        IpUseFragment ips = connect("모모 유동IP", "서울", "user2", "pass2");
        // Watching starts after connect, so only the screens from the disconnect are recorded.
        watchScreens();
        ips.getView().findViewById(R.id.disconnect_btn).performClick();

        waitFor(() -> shown() instanceof LoginFragment && VpnServer.sessionCount() == 0);
        assertEquals(List.of("연결 종료 중", "LoginFragment"), screens);
        // Disconnecting also removes the notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
