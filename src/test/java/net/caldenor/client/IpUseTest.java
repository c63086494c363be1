/*
 * Tests the IP screen: the address list shared with a second Device on the same product, the info
 * dialog, automatic address change on a timer, the server closing the connection, and a callback
 * interface called across a Binder. The helpers read the list rows, tap a row and pump, wait for
 * the current-address label, and open a dialog from its button. Most checks poll through waitFor,
 * because server events reach the screen after the call that caused them.
 */
package net.caldenor.client;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.caldenor.client.activities.IpUseFragment;
import net.caldenor.client.activities.LoginFragment;
import net.caldenor.client.core.ConfigManager;
import net.caldenor.client.core.IOpenVPNServiceInternalCallback;
import net.caldenor.client.core.OpenVPNService;
import stubs.Host;
import stubs.VpnServer;

public class IpUseTest extends AppTest {
    /**
     * A login line for user1 with the same dynamic product seoul that the app uses for user2, so
     * both accounts draw on one pool.
     */
    private static final String OTHER = "LOGIN\tuser1\tpass1\tdynamic\tseoul\tfalse\tuser1\tuser1a";
    private IpUseFragment ips;

    private List<String> rows() {
        return items(((ListView) ips.getView().findViewById(R.id.ip_list)).getAdapter());
    }

    private void choose(int row) {
        ((ListView) ips.getView().findViewById(R.id.ip_list)).performItemClick(null, row, row);
        Host.pump();
    }

    private void waitForCurrent(String ip) throws InterruptedException {
        // The label must read exactly the Korean prefix followed by the address.
        waitFor(() -> ("현재 IP: " + ip).equals(text(ips.getView(), R.id.current_ip)));
    }

    private Dialog dialog(int button) {
        ips.getView().findViewById(button).performClick();
        Host.pump();
        // The dialog that the button just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void twoAccountsOfOneProductShareItsPool() throws Exception {
        Device other = new Device(OTHER);
        ips = connect("모모 유동IP", "서울", "user2", "pass2");
        // Both accounts see the same three addresses in the same order.
        assertEquals(List.of("198.51.100.1", "198.51.100.2", "198.51.100.3"), rows());

        choose(0);
        waitForCurrent("198.51.100.1");
        // The app marks its own address with a suffix after two spaces, and the other device is
        // told IP_DISABLE with the address and the user holding it.
        assertEquals("198.51.100.1  (사용 중)", rows().get(0));
        assertEquals("IP_DISABLE\t198.51.100.1\tuser2", other.await("IP_DISABLE"));

        // The other device takes the second address. Its row then names user1, and choosing it
        // brings a toast that names the holder.
        other.out.println("USEIP\t198.51.100.2");
        waitFor(() -> rows().get(1).equals("198.51.100.2  (user1 사용 중)"));
        choose(1);
        waitFor(() -> "198.51.100.2 은(는) user1 님이 사용 중인 IP입니다.".equals(ShadowToast.getTextOfLatestToast()));
        other.out.println("QUIT");
        // When the other device quits, its address is free again and the row loses the suffix.
        waitFor(() -> rows().get(1).equals("198.51.100.2"));
    }

    @Test
    public void infoDialogShowsTheConnection() throws Exception {
        ips = connect("모모 유동IP", "서울", "user2", "pass2");
        choose(0);
        waitForCurrent("198.51.100.1");

        Dialog info = dialog(R.id.info_btn);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times use the default time zone. The start time is the profile's vpn_start in
        // milliseconds.
        assertEquals(sdf.format(OpenVPNService.getProfile().getLong("vpn_start")), text(info.getWindow().getDecorView(), R.id.view_vpn_start));
        assertEquals("198.51.100.1", text(info.getWindow().getDecorView(), R.id.view_current_ip));
        assertEquals("모모 유동IP [서울]", text(info.getWindow().getDecorView(), R.id.view_product));
        // VALID is in seconds, so multiplying by 1000 gives the milliseconds that format expects.
        assertEquals(sdf.format(VpnServer.VALID * 1000), text(info.getWindow().getDecorView(), R.id.view_product_end));
    }

    private void autoChange(boolean on) {
        // The dialog sets the period to one minute and switches the change on or off before it is
        // saved.
        Dialog settings = dialog(R.id.auto_change_btn);
        ((MaterialSwitch) settings.findViewById(R.id.auto_change_onoff)).setChecked(on);
        ((NumberPicker) settings.findViewById(R.id.auto_change_min)).setValue(1);
        ((AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    @Test
    public void autoChangeMovesToTheNextFreeIpEachPeriod() throws Exception {
        ConfigManager.getInstance(main).setAutoChange(true);
        ips = connect("모모 유동IP", "서울", "user2", "pass2");
        // Moving the main looper's clock on one minute fires the first change, which takes the
        // first free address.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        waitForCurrent("198.51.100.1");

        autoChange(false);
        // With the change off, the other device holds the second address before time moves on.
        Device other = new Device(OTHER);
        other.out.println("USEIP\t198.51.100.2");
        other.await("USEIP_OK");
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        // The sleep leaves time for any server reply to arrive before the pump. After two idle
        // minutes the address has not changed.
        Thread.sleep(200);
        Host.pump();
        waitForCurrent("198.51.100.1");

        autoChange(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // Back on, the next change skips the held second address and lands on the third.
        waitForCurrent("198.51.100.3");
    }

    @Test
    public void serverClosingTheConnectionIsShown() throws Exception {
        connect("모모 유동IP", "서울", "user2", "pass2");
        // Resetting the server drops the app's connection, which must bring the toast and the
        // login form.
        VpnServer.reset();
        waitFor(() -> "서버와의 연결이 종료되었습니다.".equals(ShadowToast.getTextOfLatestToast()) && shown() instanceof LoginFragment);
    }

    @Test
    public void callbackCallsCrossAParcelIntact() throws Exception {
        List<String> calls = new ArrayList<>();
        IOpenVPNServiceInternalCallback.Stub local = new IOpenVPNServiceInternalCallback.Stub() {
            public void setIPList(List list) { calls.add("list " + list); }
            public void manageClosed() { calls.add("closed"); }
            public void use_ip_success(String ip, long expire) { calls.add("use " + ip + " " + expire); }
            public void view_message(String message) { calls.add("message " + message); }
            public void another_use(String ip, String user) { calls.add("another " + ip + " " + user); }
            public void ip_disable(String ip, String user) { calls.add("disable " + ip + " " + user); }
            public void ip_enable(String ip) { calls.add("enable " + ip); }
        };
        // a binder from another process: calls go through the Proxy and a parcel
        IOpenVPNServiceInternalCallback remote = IOpenVPNServiceInternalCallback.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        });
        remote.setIPList(List.of("a", "b"));
        remote.use_ip_success("a", 1234567890123L);
        remote.another_use("b", "u1");
        remote.ip_disable("b", "u2");
        remote.ip_enable("b");
        remote.view_message("m");
        remote.manageClosed();
        // Every argument, including the long, must come through in call order.
        assertEquals(List.of("list [a, b]", "use a 1234567890123", "another b u1", "disable b u2", "enable b", "message m", "closed"), calls);
    }
}
