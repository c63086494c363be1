/*
 * Shows a live connection's IP list and lets the user pick one, relaying the pick to
 * OpenVPNService as a USEIP intent. The service pushes list, use, holder and message events into
 * the callback stub. The stub mirrors them into ip_list, ip_users and current_ip on the UI thread
 * and rebuilds the shown rows through refresh. The host activity must implement mainActivityUtil,
 * which the info and auto-change buttons call.
 */
package net.caldenor.client.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.caldenor.client.R;
import net.caldenor.client.core.IOpenVPNServiceInternalCallback;
import net.caldenor.client.core.OpenVPNService;

/**
 * The IP screen of a live connection: the server's IP list, the IP in use, and the service's events.
 */
public class IpUseFragment extends Fragment implements getFragmentInfo {
    /**
     * The server's IPs in server order; row positions index this list.
     */
    private final ArrayList<String> ip_list = new ArrayList<>();
    /**
     * Maps each IP to the user holding it, as the service reports; cleared whenever a new list
     * arrives.
     */
    private final HashMap<String, String> ip_users = new HashMap<>();
    /**
     * The display strings behind ip_adapter, rebuilt from the two fields above by refresh.
     */
    private final ArrayList<String> ip_rows = new ArrayList<>();
    private ArrayAdapter<String> ip_adapter;
    private TextView current_ip_view;
    /**
     * The IP this connection uses; it stays empty until the first success, so no row matches it
     * before then.
     */
    private String current_ip = "";
    private long expire;

    mainActivityUtil main_act_util;

    public static IpUseFragment newInstance(String param1, String param2) {
        return new IpUseFragment();
    }

    // the service calls these from off the UI thread
    private final IOpenVPNServiceInternalCallback.Stub callback = new IOpenVPNServiceInternalCallback.Stub() {
        @Override
        public void setIPList(List list) {
            ui(() -> {
                ip_list.clear();
                // Replacing the list drops every holder mark, so holder events must come after a
                // list; the service's replay on SETCALLBACK sends them in that order.
                ip_list.addAll(list);
                ip_users.clear();
                refresh();
            });
        }

        @Override
        public void use_ip_success(String ip, long product_expire) {
            ui(() -> {
                current_ip = ip;
                expire = product_expire;
                current_ip_view.setText("현재 IP: " + ip);
                refresh();
            });
        }

        @Override
        public void another_use(String ip, String user) {
            // Only a toast: nothing in the list changes when the server refuses an IP held by
            // someone else.
            toast(ip + " 은(는) " + user + " 님이 사용 중인 IP입니다.");
        }

        @Override
        public void ip_disable(String ip, String user) {
            ui(() -> {
                // Marks the IP as held by user; refresh shows the name beside it unless it is the
                // current IP.
                ip_users.put(ip, user);
                refresh();
            });
        }

        @Override
        public void ip_enable(String ip) {
            ui(() -> {
                ip_users.remove(ip);
                refresh();
            });
        }

        @Override
        public void view_message(String message) {
            toast(message);
        }

        @Override
        public void manageClosed() {
            toast("서버와의 연결이 종료되었습니다.");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ip_use, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        main_act_util = (mainActivityUtil) getActivity();
        View view = getView();

        current_ip_view = view.findViewById(R.id.current_ip);
        ListView ip_list_view = view.findViewById(R.id.ip_list);
        // The adapter wraps ip_rows itself, so refresh changes that list and notifies, rather than
        // making a new adapter.
        ip_adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, ip_rows);
        ip_list_view.setAdapter(ip_adapter);
        ip_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows mirror ip_list one to one, so the position picks the IP itself; the
                // fragment only asks, and the row changes when use_ip_success comes back.
                service_command(new Intent(OpenVPNService.USEIP).putExtra("ip", ip_list.get(position)));
            }
        });

        view.findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle profile = OpenVPNService.getProfile();
                // getLong returns 0 when the key is absent, so after the connection ends the
                // dialog gets zero times.
                main_act_util.view_info_dialog(profile.getLong("vpn_start"), profile.getLong("vpn_elapse"), current_ip,
                        profile.getString("service_type", ""), profile.getString("dynamic_product_name", ""), expire);
            }
        });
        view.findViewById(R.id.auto_change_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main_act_util.view_auto_change_dialog();
            }
        });
        view.findViewById(R.id.disconnect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service_command(new Intent(OpenVPNService.DISCONNECT));
            }
        });

        // Registered last, once ip_adapter and current_ip_view exist, because the service replays
        // its list and current IP into the callback as soon as it receives it.
        Bundle binder = new Bundle();
        binder.putBinder("callback", callback);
        // The binder travels inside a Bundle extra; the service pulls it out with getBundleExtra
        // and getBinder under the same key.
        service_command(new Intent(OpenVPNService.SETCALLBACK).putExtra("callback", binder));
    }

    private void service_command(Intent intent) {
        // setClass aims the action intent at OpenVPNService, whose onStartCommand dispatches on
        // the action.
        getActivity().startService(intent.setClass(getActivity(), OpenVPNService.class));
    }

    private void refresh() {
        ip_rows.clear();
        for (String ip : ip_list) {
            // The current IP takes precedence over a holder mark. For example, list [A, B, C] with
            // current B and ip_users {C: u1} gives A as is, B with the in-use suffix, and C with
            // u1's name.
            if (ip.equals(current_ip)) {
                ip_rows.add(ip + "  (사용 중)");
            } else if (ip_users.containsKey(ip)) {
                ip_rows.add(ip + "  (" + ip_users.get(ip) + " 사용 중)");
            } else {
                ip_rows.add(ip);
            }
        }
        ip_adapter.notifyDataSetChanged();
    }

    private void ui(Runnable r) {
        // getActivity is null once the fragment is detached; events arriving then are dropped
        // rather than touching views.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    private void toast(String message) {
        // Goes through ui, so a toast for a detached fragment is skipped.
        ui(() -> Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public String getUserid() {
        // Same profile reads as ConnectingFragment, so both fragments answer alike.
        return OpenVPNService.getProfile().getString("myip_id", "");
    }

    @Override
    public String getPassword() {
        return OpenVPNService.getProfile().getString("password", "");
    }
}
