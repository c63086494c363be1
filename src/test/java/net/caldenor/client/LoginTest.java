/*
 * Covers the login form's checks and the answers the portal gives: missing input, refused
 * credentials, expired services that open a portal page, an open session that can be ended, and a
 * saved login at start. answerYes waits for a showing dialog, checks its text and taps the
 * positive button. restart stops and starts Host to give a fresh activity and form, and assigns
 * main again.
 */
package net.caldenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.caldenor.client.activities.IpUseFragment;
import net.caldenor.client.core.ConfigManager;
import net.caldenor.client.core.OpenVPNService;
import stubs.Host;
import stubs.VpnServer;

public class LoginTest extends AppTest {
    private static final String PORTAL = "https://vpn-portal.example/service/myip/";

    // waits for the portal's prompt, checks it and answers yes
    private void answerYes(String message) throws InterruptedException {
        // Waits until the dialog is showing, because a dismissed earlier dialog can still be the
        // latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    private void restart() throws Exception {
        Host.stop();
        main = Host.start();
    }

    @Test
    public void goodLoginStartsTheServiceWithTheExtras() throws Exception {
        // Ticking the save box makes the login write its details to ConfigManager, as checked at
        // the end.
        view(R.id.idpw_save_chk).performClick();
        connect("모모 유동IP", "서울", "user2", "pass2");

        Bundle extras = OpenVPNService.getProfile();
        assertEquals("user2", extras.getString("myip_id"));
        assertEquals("pass2", extras.getString("password"));
        assertEquals("dynamic", extras.getString("service_type"));
        assertEquals("seoul", extras.getString("dynamic_product"));
        assertEquals("서울", extras.getString("dynamic_product_name"));
        assertEquals(VpnServer.HOST, extras.getString("server"));
        assertEquals("user2", extras.getString("parent_id"));
        // An account with no sub ids passes an empty list, not null.
        assertEquals(new ArrayList<String>(), extras.getStringArrayList("sub_id_list"));
        // The auto-change period is one minute here.
        assertEquals(1, extras.getInt("auto_change_min"));
        ConfigManager cm = ConfigManager.getInstance(main);
        assertEquals("user2/pass2/dynamic/seoul", cm.getUserid() + "/" + cm.getPassword() + "/" + cm.getServiceType() + "/" + cm.getDynamicProduct());
    }

    // a fresh form each time: a second snackbar would wait for the first one's slide, which Robolectric does not finish
    private String snackbarAfterLogin(String service, String id, String password) throws Exception {
        restart();
        if (service != null) {
            pick(R.id.service_type, service);
        }
        ((EditText) view(R.id.userid)).setText(id);
        ((EditText) view(R.id.password)).setText(password);
        view(R.id.login_btn).performClick();
        return snackbar();
    }

    @Test
    public void missingInputGivesItsSnackbar() throws Exception {
        // The checks run in this order: service type, id, password, then product for a dynamic
        // service. Each case fills everything before the field it leaves out.
        assertEquals("서비스 타입을 선택해 주십시오.", snackbarAfterLogin(null, "user2", "pass2"));
        assertEquals("아이디를 넣어주십시오.", snackbarAfterLogin("모모 유동IP", "", "pass2"));
        assertEquals("패스워드를 넣어주십시오.", snackbarAfterLogin("모모 유동IP", "user2", ""));
        assertEquals("유동IP 상품을 선택해 주십시오.", snackbarAfterLogin("모모 유동IP", "user2", "pass2"));
    }

    @Test
    public void portalRefusalsGiveTheirSnackbar() throws Exception {
        String wrong = "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.";
        // An unknown id and a wrong password give the same message.
        login("모모 고정IP", null, "nobody", "pass1");
        waitFor(() -> wrong.equals(snackbar()));
        restart();
        login("모모 고정IP", null, "user1", "pass2");
        waitFor(() -> wrong.equals(snackbar()));
        restart();
        // With this device logged in as user1 and naming user1a in its login line, logging in as
        // user1a gives the in-use snackbar.
        new Device("LOGIN\tuser1\tpass1\tstatic\t\tfalse\tuser1\tuser1a");
        login("모모 고정IP", null, "user1a", "pass1a");
        waitFor(() -> "현재 사용중인 IP의 아이디 입니다.".equals(snackbar()));
    }

    @Test
    public void expiredServiceOffersThePortalsPage() throws Exception {
        // Each case gives the service, the product or null, the id, the prompt text and the target
        // page. The password follows from the id.
        String[][] cases = {
                {"모모 고정IP", null, "user3", "서비스 사용기간이 만료되었습니다. 연장하시겠습니까?", "myip_buy.php"},
                {"KT 고정IP", null, "user1", "KT 고정IP 서비스 사용기간이 만료되었습니다. 연장하시겠습니까?", "myip_premium_buy.php"},
                {"모모 유동IP", "부산", "user1", "유동IP [부산] 의 사용기간이 만료되었습니다.\n구매하신 상품으로 선택했는지 확인해 주십시오.\n"
                        + "유동IP 구매상태를 보시겠습니까?", "myip_myinfo.php"}};
        for (String[] c : cases) {
            String password = c[2].equals("user3") ? "pass3" : "pass1";
            login(c[0], c[1], c[2], password);
            answerYes(c[3]);
            String page = sent(Intent.ACTION_VIEW);
            assertTrue(page, page.startsWith(PORTAL + "myip_cs_contents_android.php?"));
            // The page opened is the login wrapper for the account, with the target page
            // URL-encoded as its url parameter.
            assertTrue(page, page.contains("myip_id=" + c[2]) && page.contains("myip_password=" + password)
                    && page.contains("content=login") && page.contains("url=" + URLEncoder.encode(PORTAL + c[4], "UTF-8")));
        }
    }

    @Test
    public void openSessionCanBeEndedFromThePrompt() throws Exception {
        Device other = new Device("LOGIN\tuser1\tpass1\tstatic\t\tfalse\tuser1\tuser1a");
        login("모모 고정IP", null, "user1", "pass1");
        // The other device holds the account's session, so the app asks whether to end it.
        answerYes("기존 연결이 종료되지 않았습니다. 연결을 강제종료 하시겠습니까?");
        waitFor(() -> "완료하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // Ending it closes the device's socket, so await reads to the end and returns null.
        assertNull(other.await("the end"));

        Device premium = new Device("LOGIN\tuser2\tpass2\tpremium\t\tfalse\tuser2\t");
        login("KT 고정IP", null, "user2", "pass2");
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        // The device quits before the answer, so the later force-end finds no session and reports
        // failure.
        premium.out.println("QUIT");
        waitFor(() -> VpnServer.sessionCount() == 0);
        answerYes("기존 연결이 종료되지 않았습니다. 강제종료 하시겠습니까?");
        waitFor(() -> "실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));

        new Device("LOGIN\tuser2\tpass2\tpremium\t\tfalse\tuser2\t");
        // With premium_multi ticked, a second session on the premium service is allowed beside the
        // device's, giving two sessions.
        view(R.id.premium_multi).performClick();
        connect("KT 고정IP", null, "user2", "pass2");
        assertEquals(2, VpnServer.sessionCount());
    }

    @Test
    public void savedLoginLogsInAtFirstStart() throws Exception {
        // Stopping first and then starting means the new activity reads the saved settings.
        // Autologin then goes straight to the IP screen.
        Host.stop();
        ConfigManager cm = ConfigManager.getInstance(main);
        cm.setIdpassSave(true);
        cm.setUserid("user1a");
        cm.setPassword("pass1a");
        cm.setAutologin(true);
        cm.setServiceType("static");
        main = Host.start();
        waitFor(() -> shown() instanceof IpUseFragment);
    }
}
