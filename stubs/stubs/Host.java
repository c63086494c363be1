/*
 * Drives the app from the test thread: each pump idles the main looper, destroys services that
 * stopped themselves, starts the next queued service or activity of the app, and stops at an
 * intent for another package or when nothing is queued. Unlike a device, where the user answers, a
 * VPN consent request is always answered with RESULT_OK, and a permission prompt is dropped
 * without delivering any result.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.caldenor.client.activities.MainActivity;

/**
 * The host's part that Android plays on a device and Robolectric does not: it creates the activities and
 * services that the app starts, answers the VPN consent with OK, and runs the main looper. The app's own
 * classes do the rest. Intents for other apps (browser, dialer) are left for the caller to read.
 */
public class Host {
    private static final String VPN_CONSENT = "com.android.vpndialogs";
    private static final String PERMISSION_PROMPT = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static int start_id;

    // starts the stand-ins and the app from its launcher activity
    public static MainActivity start() throws Exception {
        Portal.start();
        VpnServer.start();
        VpnServer.reset();
        // the device has not yet been given the user's VPN consent
        ShadowVpnService.setPrepareResult(new Intent().setClassName(VPN_CONSENT, VPN_CONSENT + ".ConfirmDialog"));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        pump(launcher);
        return (MainActivity) activities.get(0).get();
    }

    public static void pump() {
        pump(null);
    }

    private static void pump(Intent next) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            if (next != null) {
                activities.add(Robolectric.buildActivity(component(next), next).setup());
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<?> s : new ArrayList<>(services.values())) {
                if (shadowOf(s.get()).isStoppedBySelf()) {
                    services.remove(s.get().getClass().getName());
                    s.destroy();
                }
            }
            Intent service = app.getNextStartedService();
            if (service != null) {
                start_service(service);
                next = null;
                continue;
            }
            next = app.peekNextStartedActivity();
            if (next != null && PERMISSION_PROMPT.equals(next.getAction())) {
                app.getNextStartedActivity(); // the user leaves the permission prompt unanswered
                next = null;
                continue;
            }
            if (next == null || next.getComponent() == null) {
                return;
            }
            String pkg = next.getComponent().getPackageName();
            if (pkg.equals(VPN_CONSENT)) {
                app.getNextStartedActivity();
                consent(next);
                next = null;
            } else if (pkg.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                app.getNextStartedActivity();
            } else {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> component(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void start_service(Intent intent) {
        ServiceController<?> s = services.get(intent.getComponent().getClassName());
        if (s == null) {
            s = Robolectric.buildService(Host.<Service>component(intent), intent).create();
            services.put(intent.getComponent().getClassName(), s);
        } else {
            s.withIntent(intent);
        }
        s.startCommand(0, ++start_id);
    }

    // the user agrees: the activity that asked, the top one still running, gets RESULT_OK, and the device
    // remembers the consent
    private static void consent(Intent request) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity asker = activities.get(i).get();
            if (!asker.isFinishing()) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(asker).receiveResult(request, Activity.RESULT_OK, null);
                return;
            }
        }
    }

    // the activity on top
    public static Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    // runs the host until the condition holds; the app's network calls run on their own threads
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the app did not get there in time");
    }

    // closes what the app left open, as the device would when the app is ended
    public static void stop() {
        for (ServiceController<?> s : services.values()) {
            s.destroy();
        }
        services.clear();
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).close();
        }
        activities.clear();
    }
}
