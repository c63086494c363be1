/*
 * Accepts TCP clients on one thread and serves each connection on its own thread, reading one
 * tab-separated command per line. LOGIN must come first and opens a session; USEIP then claims a
 * pool address and notifies the other sessions sharing that pool. All session changes happen under
 * the VpnServer class lock, which the portal's find and kill calls also take. A closed or killed
 * connection releases its address and drops the session.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's VPN server and tunnel engine, which can't be had: plain JDK, TCP on port 1194,
 * one tab-separated line per message. It checks the account's password and service, hands out the IP pool of
 * the service or product, tracks which session holds which IP and tells the other sessions of the pool.
 * Its accounts and open sessions are what the portal stand-in answers from.
 */
public class VpnServer {
    public static final String HOST = "vpn-server.example";
    static final long NOW = System.currentTimeMillis() / 1000;
    public static final long VALID = NOW + 30 * 86400;
    static final long EXPIRED = NOW - 86400;

    static class Account {
        final String id, password, parent;
        final List<String> subs;
        final Map<String, Long> owned = new HashMap<>(); // service or product → expiry, in seconds

        Account(String id, String password, String parent, List<String> subs, Object... owned) {
            this.id = id;
            this.password = password;
            this.parent = parent;
            this.subs = subs;
            for (int i = 0; i < owned.length; i += 2) {
                this.owned.put((String) owned[i], (Long) owned[i + 1]);
            }
        }

        boolean valid(String key) {
            return owned.getOrDefault(key, 0L) > NOW;
        }
    }

    static class Session {
        long radacctid;
        Account account;
        String service, key, parent_id, tunnel_ip, ip;
        Socket socket;
        PrintWriter out;
    }

    static final Map<String, Account> ACCOUNTS = new HashMap<>();
    static final Map<String, List<String>> POOLS = new HashMap<>();
    static final List<Session> SESSIONS = new ArrayList<>();
    private static ServerSocket server;
    private static long next_radacctid = 1000;

    static {
        add(new Account("user1", "pass1", "user1", Arrays.asList("user1a"), "static", VALID, "seoul", VALID,
                "kt_seoul", VALID, "premium", EXPIRED, "busan", EXPIRED));
        add(new Account("user1a", "pass1a", "user1", Arrays.asList(), "static", VALID));
        add(new Account("user2", "pass2", "user2", Arrays.asList(), "seoul", VALID, "premium", VALID));
        add(new Account("user3", "pass3", "user3", Arrays.asList(), "static", EXPIRED));
        pool("static", "203.0.113.", 10, 2);
        pool("premium", "203.0.113.", 20, 2);
        pool("seoul", "198.51.100.", 1, 3);
        pool("busan", "198.51.100.", 11, 2);
        pool("kt_seoul", "198.51.100.", 21, 2);
        pool("kt_busan", "198.51.100.", 31, 2);
    }

    private static void add(Account a) {
        ACCOUNTS.put(a.id, a);
    }

    private static void pool(String key, String prefix, int first, int count) {
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ips.add(prefix + (first + i));
        }
        POOLS.put(key, ips);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(1194, 50, InetAddress.getByName(HOST));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized int sessionCount() {
        return SESSIONS.size();
    }

    // ends every open session, as a restart of the server would
    public static synchronized void reset() {
        for (Session s : new ArrayList<>(SESSIONS)) {
            close(s);
        }
    }

    private static void serve(Socket socket) {
        Session me = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            String line;
            while ((line = in.readLine()) != null && !line.equals("QUIT")) {
                String[] f = line.split("\t", -1);
                synchronized (VpnServer.class) {
                    if (f[0].equals("LOGIN") && me == null) {
                        me = login(f, s, out);
                        if (me == null) {
                            return;
                        }
                    } else if (f[0].equals("USEIP") && me != null && SESSIONS.contains(me)) {
                        use_ip(me, f[1]);
                    }
                }
            }
        } catch (IOException e) {
            // the client is gone
        } finally {
            if (me != null) {
                close(me);
            }
        }
    }

    // LOGIN id password service_type dynamic_product premium_multi parent_id sub_ids
    private static Session login(String[] f, Socket s, PrintWriter out) {
        Account a = ACCOUNTS.get(f[1]);
        String key = f[3].startsWith("dynamic") ? f[4] : f[3];
        if (a == null || !a.password.equals(f[2]) || !a.valid(key)) {
            out.println("AUTH_FAILED");
            return null;
        }
        Session me = new Session();
        me.radacctid = next_radacctid++;
        me.account = a;
        me.service = f[3];
        me.key = key;
        me.parent_id = f[6];
        me.tunnel_ip = "10.8.0." + (me.radacctid % 250 + 2);
        me.socket = s;
        me.out = out;
        SESSIONS.add(me);
        out.println("CONNECTED\t" + me.tunnel_ip);
        out.println("IPLIST\t" + String.join(",", POOLS.get(key)));
        for (Session other : SESSIONS) {
            if (other != me && other.key.equals(key) && other.ip != null) {
                out.println("IP_DISABLE\t" + other.ip + "\t" + other.account.id);
            }
        }
        return me;
    }

    private static void use_ip(Session me, String ip) {
        if (!POOLS.get(me.key).contains(ip)) {
            me.out.println("MESSAGE\t" + ip + " 은(는) 사용할 수 없는 IP입니다.");
            return;
        }
        for (Session other : SESSIONS) {
            if (other != me && ip.equals(other.ip)) {
                me.out.println("ANOTHER_USE\t" + ip + "\t" + other.account.id);
                return;
            }
        }
        release(me);
        me.ip = ip;
        me.out.println("USEIP_OK\t" + ip + "\t" + me.account.owned.get(me.key));
        tell_pool(me, "IP_DISABLE\t" + ip + "\t" + me.account.id);
    }

    private static void release(Session me) {
        if (me.ip != null) {
            tell_pool(me, "IP_ENABLE\t" + me.ip);
            me.ip = null;
        }
    }

    private static void tell_pool(Session me, String message) {
        for (Session other : SESSIONS) {
            if (other != me && other.key.equals(me.key)) {
                other.out.println(message);
            }
        }
    }

    // the session of this account on this service or product, or of another account of its family
    static synchronized Session find(Account a, String key, boolean family) {
        for (Session s : SESSIONS) {
            if (s.key.equals(key) && (family ? !s.account.id.equals(a.id) && s.parent_id.equals(a.parent)
                    : s.account.id.equals(a.id))) {
                return s;
            }
        }
        return null;
    }

    // ends a session from the server's side: the client sees its connection closed
    static synchronized boolean kill(long radacctid, String username) {
        for (Session s : SESSIONS) {
            if (s.radacctid == radacctid && s.account.id.equals(username)) {
                close(s);
                return true;
            }
        }
        return false;
    }

    private static synchronized void close(Session s) {
        if (SESSIONS.contains(s)) {
            release(s);
            SESSIONS.remove(s);
            try {
                s.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
