/*
 * Levels passed to VpnStatus.updateStateString. LaunchVPN uses the waiting and not-connected
 * levels, and OpenVPNService moves from connecting through IP applied to disconnecting.
 */
package net.caldenor.client.core;

/**
 * The levels of the VPN connection that VpnStatus reports to its listeners.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_GETIPLIST_COMPLETED,
    LEVEL_IP_APPLY_SUCCESS,
    LEVEL_DISCONNECTING,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NONETWORK,
    UNKNOWN_LEVEL
}
