/*
 * Shows a status message while a connection starts or ends, and answers getFragmentInfo from the
 * live connection's profile.
 */
package net.caldenor.client.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldenor.client.R;
import net.caldenor.client.core.OpenVPNService;

/**
 * Shown while the VPN connects or disconnects: the message it is given.
 */
public class ConnectingFragment extends Fragment implements getFragmentInfo {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_STATE = "state";

    /**
     * The arguments go in a Bundle so the system can recreate the fragment with the same message.
     */
    public static ConnectingFragment newInstance(String message, String state) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connecting, container, false);
        ((TextView) view.findViewById(R.id.connecting_msg)).setText(getArguments().getString(ARG_MESSAGE));
        return view;
    }

    @Override
    public String getUserid() {
        // Reads the login extras that OpenVPNService keeps; once the connection has ended the
        // profile is empty and both getters return empty strings.
        return OpenVPNService.getProfile().getString("myip_id", "");
    }

    @Override
    public String getPassword() {
        return OpenVPNService.getProfile().getString("password", "");
    }
}
