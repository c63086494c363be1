/*
 * Drives the navigation drawer. open runs a menu item by id, pumps, and returns the activity now
 * on top. list gets the ListView that a window puts first under its content view. The tests cover
 * the log window's record of a connection, the app list and DNS window whose choices reach the
 * next tunnel's builder, and the links that the header, menu and form send to other apps as
 * intents.
 */
package net.caldenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;

import net.caldenor.client.activities.AppAllowWindow;
import net.caldenor.client.activities.DnsWindow;
import net.caldenor.client.core.ConfigManager;
import stubs.Host;
import stubs.ShadowVpnBuilder;
import stubs.VpnServer;

public class DrawerTest extends AppTest {
    private static final String VENDOR = "https://www.vendor.example/";

    private Activity open(int item) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Host.pump();
        // When the item opened no window, this is still main.
        return Host.top();
    }

    private static ListView list(Activity window) {
        // Works only when the window's content view holds the list as its first child.
        return (ListView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void saveDns(Activity window, String dns) {
        ((EditText) window.findViewById(R.id.dns1)).setText(dns);
        window.findViewById(R.id.dns_save_btn).performClick();
    }

    @Test
    public void logWindowListsTheConnectionSteps() throws Exception {
        connect("모모 유동IP", "서울", "user2", "pass2");
        open(R.id.nav_dns);
        // While a connection is open, the DNS item shows a toast and opens nothing.
        assertEquals("VPN을 연결하기 전에 세팅 가능합니다.", ShadowToast.getTextOfLatestToast());

        String log = String.join("\n", items(list(open(R.id.nav_logwindow)).getAdapter()));
        // The log must hold the connect line with the server host and a received IPLIST line with
        // the pool's first address. The CONNECTING line must also come before the first GETIPLIST.
        assertTrue(log, log.contains("CONNECTING " + VpnServer.HOST) && log.contains("<- IPLIST\t198.51.100.1,")
                && log.indexOf("CONNECTING") < log.indexOf("GETIPLIST"));
    }

    @Test
    public void chosenAppsAndDnsReachTheNextTunnel() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        // Installing a package gives the app list a row whose package name is known.
        shadowOf(main.getPackageManager()).installPackage(browser);

        ListView apps = list(open(R.id.nav_allow_app));
        assertTrue(Host.top() instanceof AppAllowWindow);
        int row = 0;
        // Rows are found by the end of their text. A missing package runs past the last row and
        // throws.
        while (!apps.getAdapter().getItem(row).toString().endsWith(browser.packageName)) {
            row++;
        }
        // A click on the row chooses that app for the tunnel.
        apps.performItemClick(null, row, row);

        Activity dns = open(R.id.nav_dns);
        assertTrue(dns instanceof DnsWindow);
        saveDns(dns, "dns.example");
        // A host name is refused. A toast appears, no DNS is saved and the window stays open.
        assertEquals("올바른 DNS 주소를 넣어주십시오.", ShadowToast.getTextOfLatestToast());
        assertTrue(ConfigManager.getInstance(main).getDns().isEmpty());
        assertFalse(dns.isFinishing());
        saveDns(dns, "9.9.9.9");
        // An IPv4 address is saved, and the window finishes.
        assertTrue(dns.isFinishing());

        // Settings made before a connection must show up in the builder of that connection's
        // tunnel.
        connect("모모 유동IP", "서울", "user2", "pass2");
        assertEquals(List.of("9.9.9.9"), ShadowVpnBuilder.last.dns);
        assertEquals(List.of(browser.packageName), ShadowVpnBuilder.last.apps);
    }

    @Test
    public void linksSendTheirIntents() throws Exception {
        View header = ((NavigationView) view(R.id.nav_view)).getHeaderView(0);
        // The call button dials a fixed number.
        header.findViewById(R.id.call_btn).performClick();
        assertEquals("tel:07000000000", sent(Intent.ACTION_DIAL));
        ((EditText) view(R.id.userid)).setText("user2");
        ((EditText) view(R.id.password)).setText("pass2");
        // This link takes its id and password from the form fields just filled.
        header.findViewById(R.id.free_test_btn).performClick();
        // Each account link is a login page with the target page URL-encoded as its url parameter.
        String login = VENDOR + "service/myip/myip_cs_contents_android.php?myip_id=user2&myip_password=pass2&content=login&url=";
        assertEquals(login + URLEncoder.encode(VENDOR + "product/freetest.php", "UTF-8"), sent(Intent.ACTION_VIEW));
        open(R.id.nav_gongji);
        assertEquals(VENDOR + "bbs/board.php?bo_table=notice", sent(Intent.ACTION_VIEW));
        open(R.id.nav_faq);
        assertEquals(VENDOR + "bbs/board.php?bo_table=faq", sent(Intent.ACTION_VIEW));
        // The form's join and find buttons open fixed portal pages that carry no account.
        view(R.id.join_btn).performClick();
        assertEquals("https://vpn-portal.example/service/myip/myip_register.php", sent(Intent.ACTION_VIEW));
        view(R.id.idpw_find_btn).performClick();
        assertEquals("https://vpn-portal.example/service/myip/myip_password_lost.php", sent(Intent.ACTION_VIEW));

        // on the IP screen the links carry the connected account
        connect("모모 유동IP", "서울", "user2", "pass2");
        // After connect these links carry the connected account, as the form's links do.
        open(R.id.nav_pay);
        assertEquals(login + URLEncoder.encode(VENDOR + "service/myip/myip_buy.php", "UTF-8"), sent(Intent.ACTION_VIEW));
        open(R.id.nav_qst);
        assertEquals(login + URLEncoder.encode(VENDOR + "bbs/qawrite.php", "UTF-8"), sent(Intent.ACTION_VIEW));
    }
}
