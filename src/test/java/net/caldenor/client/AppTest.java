/*
 * Base class for the app's Robolectric tests. Every test starts the app through Host before it
 * runs and stops it afterwards. The helpers work MainActivity's views as a user would: they pick
 * dropdown entries, type login details and tap buttons, then pump Host so queued work runs.
 * connect adds a wait for both the IP screen and a session on VpnServer. Device opens its own
 * socket to VpnServer and acts as a second logged-in client; the static devices list keeps each
 * one reachable until stopApp clears it.
 */
package net.caldenor.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.caldenor.client.activities.IpUseFragment;
import net.caldenor.client.activities.MainActivity;
import stubs.Host;
import stubs.VpnServer;

/** Starts the app from its launcher with the stand-ins running, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set again on every start, so a test that restarts Host must assign it again.
     */
    protected MainActivity main;
    // held until the test ends: a socket that is collected as garbage gets closed
    private static final List<Device> devices = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        main = Host.start();
    }

    @After
    public void stopApp() {
        Host.stop();
        // Dropping the references lets each Device's socket be collected after its test.
        devices.clear();
    }

    protected <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    protected Fragment shown() {
        // The current screen is whichever fragment fills fragment_place.
        return main.getFragmentManager().findFragmentById(R.id.fragment_place);
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        Host.waitFor(condition);
    }

    // picks an entry of a dropdown as a tap on it does
    protected void pick(int id, String name) {
        AutoCompleteTextView dropdown = view(id);
        ListAdapter items = dropdown.getAdapter();
        // Entries are matched by their toString text.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(name)) {
                // Passing false sets the text without filtering or reopening the dropdown.
                dropdown.setText(name, false);
                // The listener is called directly with a null parent, and the position doubles as
                // the id. A listener that reads the parent would get null.
                dropdown.getOnItemClickListener().onItemClick(null, dropdown, i, i);
                return;
            }
        }
        // Fails when no entry matches, for example a product the chosen service does not offer.
        throw new AssertionError("no " + name);
    }

    protected void login(String service, String product, String id, String password) {
        pick(R.id.service_type, service);
        // A null product skips the product dropdown, for services that have none.
        if (product != null) {
            pick(R.id.dynamic_product, product);
        }
        ((EditText) view(R.id.userid)).setText(id);
        ((EditText) view(R.id.password)).setText(password);
        view(R.id.login_btn).performClick();
        Host.pump();
    }

    protected IpUseFragment connect(String service, String product, String id, String password) throws InterruptedException {
        login(service, product, id, password);
        // The screen alone is not enough, because it can appear before the server has counted the
        // session.
        waitFor(() -> shown() instanceof IpUseFragment && VpnServer.sessionCount() > 0);
        return (IpUseFragment) shown();
    }

    // the snackbar shown last
    protected String snackbar() {
        Host.pump();
        // Searches the whole decor view, so the snackbar is found wherever it sits in the window.
        return text(main.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    // the text of the last view with this id under root
    protected static String text(View root, int id) {
        // A matching view that is not a TextView throws ClassCastException.
        String found = root.getId() == id ? ((TextView) root).getText().toString() : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String child = text(((ViewGroup) root).getChildAt(i), id);
                // Children are searched depth-first and a later match replaces an earlier one, so
                // the last match in tree order wins. When nothing matches, the result is null.
                found = child != null ? child : found;
            }
        }
        return found;
    }

    // what a list or dropdown shows, row by row
    protected static List<String> items(Adapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    // the address that the app last sent to another app (browser, dialer)
    protected static String sent(String action) {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next one.
        // With none queued, intent is null and getAction throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getDataString();
    }

    /** Another device logged in to the VPN server stand-in. */
    protected static class Device {
        final Socket socket;
        final PrintWriter out;
        final BufferedReader in;

        public Device(String login) throws Exception {
            socket = new Socket(VpnServer.HOST, 1194);
            // With a five-second read timeout, await throws SocketTimeoutException instead of
            // hanging when the expected line never arrives.
            socket.setSoTimeout(5000);
            // Auto-flush sends every println at once.
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println(login);
            // The constructor blocks until an IPLIST line arrives or the server closes the
            // connection.
            await("IPLIST");
            devices.add(this);
        }

        // the next line that starts with this, or null when the server closed the connection
        public String await(String start) throws Exception {
            String line;
            // Lines that don't match are thrown away, so a later await cannot see an event that
            // came before the wanted one.
            while ((line = in.readLine()) != null && !line.startsWith(start)) {
                // other events
            }
            return line;
        }
    }
}
