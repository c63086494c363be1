/*
 * Runs one VPN session per connect. A connect intent sends a tab-separated LOGIN line to the
 * server. A reader thread posts each reply line to the main handler, and handle turns replies into
 * tunnel setup, state updates and callback events. Writes go through the single-thread sender, so
 * they keep their order and queue behind the connect. The socket field marks the live session:
 * every posted task compares its socket to it and does nothing once end or a newer connect has
 * replaced it.
 */
package net.caldenor.client.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.caldenor.client.R;
import net.caldenor.client.activities.MainActivity;

/**
 * Connects to the VPN server named by the portal, builds the tunnel and hands the server's IP events to
 * the screen's callback. The server speaks one tab-separated line per message on port 1194.
 * Everything but the socket's reading and writing runs on the main thread.
 */
public class OpenVPNService extends VpnService {
    /**
     * Action strings dispatched by onStartCommand; an intent with no action but with extras means
     * connect.
     */
    public static final String AUTOCHANGESTART = "net.caldenor.client.AUTOCHANGESTART";
    public static final String AUTOCHANGESTOP = "net.caldenor.client.AUTOCHANGESTOP";
    public static final String SETCALLBACK = "net.caldenor.client.SETCALLBACK";
    public static final String USEIP = "net.caldenor.client.USEIP";
    public static final String DISCONNECT = "net.caldenor.client.DISCONNECT";
    private static final int PORT = 1194;
    private static final int NOTIFICATION_ID = 1;

    // the login extras of the live connection, with vpn_start and vpn_elapse; empty when none
    private static Bundle profile = new Bundle();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps the connect, the login and every send in submission order; out is assigned
     * and used only on this thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * The live session's socket, set and cleared on the main thread; null when there is no
     * session.
     */
    private Socket socket;
    private PrintWriter out;
    private ParcelFileDescriptor tun;
    private IOpenVPNServiceInternalCallback callback;
    private final ArrayList<String> ip_list = new ArrayList<>();
    /**
     * Maps each IP to its holder in arrival order, kept so a later SETCALLBACK can replay the
     * holders.
     */
    private final LinkedHashMap<String, String> ip_users = new LinkedHashMap<>();
    private String current_ip;
    private long expire;
    private int change_min;

    private final Runnable auto_change = new Runnable() {
        @Override
        public void run() {
            // Sends nothing when no free IP exists, but still reschedules.
            String next = next_free_ip();
            if (next != null) {
                send("USEIP", next);
            }
            // Reposts itself; for example, change_min 3 gives a 180000 ms period, and removing
            // auto_change from handler stops the chain.
            handler.postDelayed(this, change_min * 60000L);
        }
    };

    /**
     * Lets each callback method be passed as a lambda that may throw RemoteException, which
     * call_back catches in one place.
     */
    private interface CallbackCall {
        void run(IOpenVPNServiceInternalCallback c) throws RemoteException;
    }

    public static Bundle getProfile() {
        return profile;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with neither an action nor extras, starts nothing.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            if (intent != null && intent.getExtras() != null) {
                connect(intent.getExtras());
            }
        } else if (action.equals(AUTOCHANGESTART)) {
            // The period in minutes comes from the intent and replaces any running schedule.
            start_auto_change(intent.getIntExtra("change_min", 1));
        } else if (action.equals(AUTOCHANGESTOP)) {
            handler.removeCallbacks(auto_change);
        } else if (action.equals(SETCALLBACK)) {
            IBinder binder = intent.getBundleExtra("callback").getBinder("callback");
            callback = IOpenVPNServiceInternalCallback.Stub.asInterface(binder);
            // a new screen gets the current list and IP at once
            if (!ip_list.isEmpty()) {
                call_back(c -> c.setIPList(ip_list));
                // Holders are sent after setIPList because IpUseFragment clears its holder map
                // when a list arrives.
                for (Map.Entry<String, String> e : ip_users.entrySet()) {
                    call_back(c -> c.ip_disable(e.getKey(), e.getValue()));
                }
            }
            if (current_ip != null) {
                call_back(c -> c.use_ip_success(current_ip, expire));
            }
        } else if (action.equals(USEIP)) {
            send("USEIP", intent.getStringExtra("ip"));
        } else if (action.equals(DISCONNECT)) {
            VpnStatus.updateStateString("DISCONNECTING", "", R.string.state_disconnecting, ConnectionStatus.LEVEL_DISCONNECTING);
            // QUIT is queued on sender before end queues the close, so it is written while the
            // socket is still open.
            send("QUIT");
            end();
        }
        return START_NOT_STICKY;
    }

    private void connect(Bundle extras) {
        // Copies the extras into a new Bundle; vpn_start is wall-clock time for display, while
        // vpn_elapse is elapsedRealtime, which ignores clock changes.
        profile = new Bundle(extras);
        profile.putLong("vpn_start", System.currentTimeMillis());
        profile.putLong("vpn_elapse", SystemClock.elapsedRealtime());
        final String server = extras.getString("server", "");
        final ArrayList<String> sub_ids = extras.getStringArrayList("sub_id_list");
        // Eight tab-separated fields: LOGIN, id, password, service type, product, the premium flag
        // as true or false, parent id, and the sub ids joined by commas (empty when none were
        // given).
        final String login = TextUtils.join("\t", Arrays.asList("LOGIN", extras.getString("myip_id", ""),
                extras.getString("password", ""), extras.getString("service_type", ""),
                extras.getString("dynamic_product", ""), String.valueOf(extras.getBoolean("premium_multi")),
                extras.getString("parent_id", ""), sub_ids == null ? "" : TextUtils.join(",", sub_ids)));

        VpnStatus.updateStateString("CONNECTING", server, R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        show_notification(getString(R.string.state_connecting));
        // Assigning socket here, before the background connect, makes an earlier session's pending
        // tasks see a mismatch and stop.
        final Socket s = new Socket();
        socket = s;
        sender.execute(() -> {
            try {
                // Blocks the sender thread for up to 10 seconds; sends queued meanwhile wait
                // behind it and so follow the login line.
                s.connect(new InetSocketAddress(server, PORT), 10000);
                // Auto-flush on println, so each message leaves as soon as it is written.
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                out.println(login);
                handler.post(() -> {
                    if (s == socket) {
                        VpnStatus.updateStateString("AUTH", server, R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                    }
                });
                // Reading gets its own thread so a blocking readLine never holds up sends.
                new Thread(() -> read(s)).start();
            } catch (IOException e) {
                // A failure is logged and ended only if this socket is still the live one;
                // otherwise a newer session owns the state.
                handler.post(() -> {
                    if (s == socket) {
                        VpnStatus.logInfo("서버에 연결하지 못했습니다: " + e.getMessage());
                        end();
                    }
                });
            }
        });
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Each line is handled on the main thread in arrival order, carrying its socket so
            // handle can drop stale lines.
            while ((line = in.readLine()) != null) {
                final String message = line;
                handler.post(() -> handle(s, message));
            }
        } catch (IOException e) {
            // closed
        }
        // Runs at end of stream or after a read error; when end has already cleared socket, the
        // check skips a second teardown.
        handler.post(() -> {
            if (s == socket) {
                VpnStatus.logInfo("서버가 연결을 종료했습니다.");
                call_back(c -> c.manageClosed());
                end();
            }
        });
    }

    private void handle(Socket s, String line) {
        if (s != socket) {
            return;
        }
        // The limit of -1 keeps trailing empty fields, so "MESSAGE\t" still yields an empty m[1].
        String[] m = line.split("\t", -1);
        VpnStatus.logInfo("<- " + line);
        // Commands not listed here are only logged.
        switch (m[0]) {
            case "AUTH_FAILED":
                VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
                end();
                break;
            case "CONNECTED":
                // The tunnel is built first, so listeners see LEVEL_CONNECTED only after establish
                // has run.
                establish(m[1]);
                VpnStatus.updateStateString("CONNECTED", m[1], 0, ConnectionStatus.LEVEL_CONNECTED);
                show_notification("연결됨");
                break;
            case "IPLIST":
                ip_list.clear();
                // Comma-separated; for example, "a,b,c" gives three entries in server order, which
                // next_free_ip walks.
                ip_list.addAll(Arrays.asList(m[1].split(",")));
                call_back(c -> c.setIPList(ip_list));
                VpnStatus.updateStateString("GETIPLIST", "", 0, ConnectionStatus.LEVEL_GETIPLIST_COMPLETED);
                // Auto change starts only once a list exists, with the minutes from the login
                // extras and a default of one.
                if (profile.getBoolean("auto_change")) {
                    start_auto_change(profile.getInt("auto_change_min", 1));
                }
                break;
            case "USEIP_OK":
                current_ip = m[1];
                // m[2] is the product expiry as a long, passed to screens unchanged.
                expire = Long.parseLong(m[2]);
                call_back(c -> c.use_ip_success(current_ip, expire));
                VpnStatus.updateStateString("IP_APPLY", current_ip, 0, ConnectionStatus.LEVEL_IP_APPLY_SUCCESS);
                show_notification("사용 중인 IP: " + current_ip);
                break;
            case "ANOTHER_USE":
                call_back(c -> c.another_use(m[1], m[2]));
                break;
            case "IP_DISABLE":
                // Tracked here as well as forwarded, so next_free_ip skips held IPs and a new
                // screen can be replayed.
                ip_users.put(m[1], m[2]);
                call_back(c -> c.ip_disable(m[1], m[2]));
                break;
            case "IP_ENABLE":
                ip_users.remove(m[1]);
                call_back(c -> c.ip_enable(m[1]));
                break;
            case "MESSAGE":
                call_back(c -> c.view_message(m[1]));
                break;
        }
    }

    private void establish(String tunnel_ip) {
        Builder builder = new Builder();
        builder.setSession(profile.getString("server", ""));
        // One /32 address for the tunnel plus a default route, so all IPv4 traffic goes through
        // it.
        builder.addAddress(tunnel_ip, 32);
        builder.addRoute("0.0.0.0", 0);
        ConfigManager cm = ConfigManager.getInstance(this);
        for (String dns : cm.getDns()) {
            builder.addDnsServer(dns);
        }
        // No stored apps means no allow-list call, so every app goes through the tunnel; a package
        // that is not installed is logged and skipped rather than failing the build.
        for (String app : cm.getAllowedApps()) {
            try {
                builder.addAllowedApplication(app);
            } catch (PackageManager.NameNotFoundException e) {
                VpnStatus.logInfo("설치되지 않은 앱: " + app);
            }
        }
        tun = builder.establish();
    }

    private void send(final String... parts) {
        // out is null here only if the connect failed or end has run, since both of those tasks
        // run on this thread ahead of any later send.
        sender.execute(() -> {
            if (out != null) {
                out.println(TextUtils.join("\t", parts));
            }
        });
    }

    private void call_back(CallbackCall call) {
        // A RemoteException means the screen's binder is gone; callback is dropped, so later
        // events skip it until a new SETCALLBACK arrives.
        if (callback != null) {
            try {
                call.run(callback);
            } catch (RemoteException e) {
                callback = null;
            }
        }
    }

    private void start_auto_change(int min) {
        change_min = min;
        // Removes any pending run first so only one chain exists; the first change comes a full
        // period after the call.
        handler.removeCallbacks(auto_change);
        handler.postDelayed(auto_change, min * 60000L);
    }

    // the first IP after the current one that no one holds
    private String next_free_ip() {
        // indexOf returns -1 when current_ip is null or not in the list, so the walk then starts
        // at index 0. For example, with [a, b, c], current b and c held, it checks c, then a, and
        // returns a. An empty list skips the loop and returns null.
        int start = ip_list.indexOf(current_ip);
        for (int i = 1; i <= ip_list.size(); i++) {
            String ip = ip_list.get((start + i) % ip_list.size());
            if (!ip_users.containsKey(ip) && !ip.equals(current_ip)) {
                return ip;
            }
        }
        return null;
    }

    // closes the connection and the tunnel, then reports not connected and stops
    private void end() {
        // The fields are cleared at once on the main thread so this session's pending tasks stop;
        // the captured copies are closed later.
        final Socket s = socket;
        final ParcelFileDescriptor t = tun;
        socket = null;
        tun = null;
        handler.removeCallbacks(auto_change);
        // Closing runs on sender after any queued writes, so a QUIT already queued goes out first;
        // closing the socket also ends the reader's readLine.
        sender.execute(() -> {
            out = null;
            close(s);
            close(t);
            handler.post(() -> {
                // Posted back so the state reset and the stop happen on the main thread, where the
                // other session fields are kept.
                ended();
                stopSelf();
            });
        });
    }

    // forgets the connection and reports not connected
    private void ended() {
        // An empty profile makes the fragments' getters return their defaults.
        profile = new Bundle();
        ip_list.clear();
        ip_users.clear();
        current_ip = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void show_notification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder nb;
        // Notification channels exist from API 26 on; creating the same channel id again on each
        // call does not add channels.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("vpn_status", "VPN 상태", NotificationManager.IMPORTANCE_LOW));
            nb = new Notification.Builder(this, "vpn_status");
        } else {
            nb = new Notification.Builder(this);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id makes each call replace the previous notification instead of adding one.
        nm.notify(NOTIFICATION_ID, nb.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("VPN")
                .setContentText(text).setOngoing(true).setContentIntent(open).build());
    }

    @Override
    public void onDestroy() {
        // socket is non-null only when end has not run, so this branch tears down a session the
        // system is destroying; otherwise end has already closed everything.
        if (socket != null) {
            close(socket);
            close(tun);
            socket = null;
            ended();
        }
        // Drops any pending auto change and posted replies so that nothing runs after destruction.
        handler.removeCallbacksAndMessages(null);
        sender.shutdown();
        super.onDestroy();
    }
}
