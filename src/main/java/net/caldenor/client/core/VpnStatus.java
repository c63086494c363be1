/*
 * Keeps the last connection state in static fields next to a log of timestamped lines.
 * updateStateString stores a state, appends it to the log and passes it to every registered
 * StateListener. addStateListener replays the stored state to each new listener, so a screen shows
 * the current state without asking for it. getLastCleanLogMessage builds readable text from the
 * stored resource id and message, and getLogLines returns a copy of the log.
 */
package net.caldenor.client.core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection state and the log, shared by the service and the screens.
 */
public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    /**
     * A CopyOnWriteArrayList lets removeStateListener skip the class lock, and it lets
     * updateStateString iterate over a snapshot while a listener removes itself.
     */
    private static final CopyOnWriteArrayList<StateListener> stateListener = new CopyOnWriteArrayList<>();
    /**
     * An ArrayList is not thread-safe, so every access goes through a method synchronized on the
     * class.
     */
    private static final ArrayList<String> logbuffer = new ArrayList<>();

    /**
     * The replay sends these values when no state has been set yet.
     */
    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    // a new listener hears the current state at once
    public static synchronized void addStateListener(StateListener sl) {
        // A listener added twice gets one replay and then one call per update.
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        // An empty msg logs only the state. Otherwise the state, a space and msg are joined, so
        // "CONNECTING" with a host gives "CONNECTING host". A null msg throws at isEmpty.
        logInfo(state + (msg.isEmpty() ? "" : " " + msg));
        for (StateListener sl : stateListener) {
            sl.updateState(state, msg, resid, level);
        }
    }

    public static String getLastCleanLogMessage(Context c) {
        String message = mLaststatemsg;
        if (mLastStateresid != 0) {
            // Resource text "Connected" with message "x" gives "Connected: x". An id of zero means
            // there is no resource, so the raw message is returned.
            message = c.getString(mLastStateresid) + (message.isEmpty() ? "" : ": " + message);
        }
        return message;
    }

    public static synchronized void logInfo(String msg) {
        // Each entry starts with the wall-clock time as HH:mm:ss in the default time zone.
        logbuffer.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + msg);
    }

    public static synchronized ArrayList<String> getLogLines() {
        // Returns a copy so the caller can keep or iterate it while logging goes on.
        return new ArrayList<>(logbuffer);
    }
}
