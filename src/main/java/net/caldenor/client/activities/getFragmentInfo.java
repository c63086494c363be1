/*
 * Implemented by ConnectingFragment and IpUseFragment, both of which read the answers from
 * OpenVPNService's profile.
 */
package net.caldenor.client.activities;

/**
 * Every fragment shown in fragment_place tells the id and password it stands for.
 */
public interface getFragmentInfo {
    String getUserid();

    String getPassword();
}
