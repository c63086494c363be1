/*
 * Runs the login screen: it picks a layout by screen orientation and, once the host activity
 * exists, binds the views and restores saved credentials, checkbox states and the service and
 * product choices from ConfigManager. The choice lists come from three maps that the host (cast to
 * mainActivityUtil) supplies. Checkbox changes are written to ConfigManager at once. The login
 * button checks the input and sends it to the server through AQuery. A result containing OK saves
 * the settings and starts LaunchVPN; known failure codes show a snackbar or a confirmation dialog
 * that opens a browser or sends a follow-up request. On first start with auto-login set, init
 * clicks the button itself.
 */
package net.caldenor.client.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.caldenor.client.LaunchVPN;
import net.caldenor.client.R;
import net.caldenor.client.core.ConfigManager;
import net.caldenor.client.core.CustomSpinnerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment implements getFragmentInfo {
    /**
     * Keys for the two strings that newInstance stores in the arguments Bundle and onCreate reads
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set from the fragment arguments in onCreate; they stay null when the fragment is built with
     * the plain constructor and no arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * onButtonPressed forwards to this only while it is non-null, and onDetach sets it back to
     * null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The host activity cast in onActivityCreated; init reads the choice maps and the first-start
     * flag from it, and the login click clears that flag, so it must be set before init runs.
     */
    mainActivityUtil main_act_util;

    /**
     * The framework recreates fragments through this no-argument constructor, so any values must
     * travel in the arguments Bundle and not in constructor parameters.
     */
    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        // The values go into the arguments Bundle rather than fields because the framework keeps a
        // fragment's arguments when it recreates the fragment, for example after a configuration
        // change.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was created directly instead of through
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // attachToRoot is false because the framework attaches the returned view to container
            // itself.
            return inflater.inflate(R.layout.fragment_login, container, false);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return inflater.inflate(R.layout.fragment_login_horizontal, container, false);
        }
        // Reached for any orientation that is neither portrait nor landscape, such as undefined,
        // which then gets the portrait layout.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    /**
     * Passes uri to mListener; nothing happens while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here keeps callbacks that run after detach from reaching the old
        // host.
        mListener = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must implement mainActivityUtil, or this cast throws ClassCastException. It is
        // done before init because init reads the choice maps from it straight away.
        main_act_util = (mainActivityUtil) getActivity();

        // getView is non-null here because onCreateView always returns an inflated view, and init
        // needs that view to find its widgets.
        init(getView());
    }

    /**
     * Shows msg in a dialog whose only button closes it.
     */
    public void alert_msg(String msg) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(msg);

        builder.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The three choice maps, keyed by item id with the display name as value. init replaces them
     * with the host's maps, and because they are static every instance of this class shares the
     * latest ones. The item-click listeners read them later to rebuild the product list.
     */
    private static LinkedHashMap service_list = new LinkedHashMap();
    private static LinkedHashMap dynamic_list = new LinkedHashMap();
    private static LinkedHashMap dynamic_tongsinsa_list = new LinkedHashMap();

    /**
     * Asks msg with yes and no buttons. On yes, param is appended to url as a query string and the
     * result opens in whatever app handles ACTION_VIEW, usually a browser. No only closes the
     * dialog.
     */
    public void alert_confirm_open_url(String msg, final String url, final HashMap param) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(msg);

        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        try {
                            // i counts the pairs written so far: the first pair gets '?' and later
                            // ones get '&'. For example, url "u" with {a:"1", b:"x y"} gives
                            // "u?a=1&b=x+y", because URLEncoder turns a space into '+'. Keys are
                            // not encoded, HashMap order is not fixed so the pairs can come in any
                            // order, and an empty map leaves url unchanged. Each value must be
                            // non-null since toString is called on it.
                            int i = 0;

                            // append the parameters as a query string
                            String tmp_url = url;
                            for (Object key : param.keySet()) {
                                String new_key = key.toString();
                                if (i > 0) {
                                    tmp_url += "&";
                                } else {
                                    tmp_url += "?";
                                }
                                tmp_url += new_key + "=" + URLEncoder.encode(param.get(new_key).toString(), "UTF-8");

                                i++;
                            }

                            // startActivity needs an installed app that can view the URI; with
                            // none, the platform throws ActivityNotFoundException.
                            Intent myWebLink = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp_url));
                            startActivity(myWebLink);


                        } catch (UnsupportedEncodingException e) {
                            // Every Java platform must support UTF-8, so this catch is not
                            // expected to run.
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel closes the dialog just as dismiss does; no cancel listener is set
                        // here.
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Asks msg with yes and no buttons; on yes it sends param to url as request parameters through
     * aq. A body equal to SUCCESS, ignoring case, shows the success toast. Any other body, or a
     * null body after a network error, shows the failure toast.
     */
    public void alert_confirm_aquery(final AQuery aq, String msg, final String url, final HashMap param) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(msg);

        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        aq.ajax(url, param, String.class, new AjaxCallback<String>() {
                            @Override
                            public void callback(String url, String object, AjaxStatus status) {
                                // object is null if a network error occurred
                                if (object != null && object.equalsIgnoreCase("SUCCESS")) {
                                    // The application context is used for the toast so the message
                                    // does not hold on to the activity itself.
                                    Toast.makeText(getActivity().getApplicationContext(), "완료하였습니다.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "실패하였습니다.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Widgets bound in init. The listeners set up there read them later, and so do getUserid and
     * getPassword, which therefore work only after init has run.
     */
    private EditText userid;
    private EditText password;
    private Button login_btn;
    private CheckBox idpw_save_chk;
    private Button idpw_find_btn;
    private Button join_btn;
    private CheckBox autologin_chk;
    private CheckBox premium_multi_chk;
    private AutoCompleteTextView service_type;
    private AutoCompleteTextView dynamic_product;
    private TextView conn_state;

    /**
     * Adapter positions of the chosen service and product, where -1 means nothing is chosen. They
     * are set from the saved config in init or by item clicks, and the login click checks them
     * before reading the adapters.
     */
    private int selected_service_type = -1;
    private int selected_dynamic_product = -1;

    /**
     * Enabled only when the chosen service type is dynamic or dynamic_tongsinsa, so a product can
     * be picked only then.
     */
    TextInputLayout dynamic_product_form;

    /**
     * Binds the widgets, restores saved state, fills the dropdowns and attaches all listeners. The
     * restore steps run before the listeners are attached, so setChecked calls made while
     * restoring do not trigger writes back to ConfigManager. The last step starts auto-login.
     */
    private void init(View view) {
        // A single AQuery instance that both the login request and the follow-up requests use.
        final AQuery aq = new AQuery(getActivity());

        final ConfigManager cm = ConfigManager.getInstance(getActivity().getApplicationContext());

        userid = view.findViewById(R.id.userid);
        password = view.findViewById(R.id.password);
        login_btn = view.findViewById(R.id.login_btn);
        idpw_save_chk = view.findViewById(R.id.idpw_save_chk);
        autologin_chk = view.findViewById(R.id.autologin_chk);
        premium_multi_chk = view.findViewById(R.id.premium_multi);
        idpw_find_btn = view.findViewById(R.id.idpw_find_btn);
        join_btn = view.findViewById(R.id.join_btn);
        service_type = view.findViewById(R.id.service_type);
        dynamic_product = view.findViewById(R.id.dynamic_product);
        dynamic_product_form = view.findViewById(R.id.dynamic_product_form);

        // The id and password fields are filled only when the saved flag says credentials were
        // kept; otherwise they start empty.
        idpw_save_chk.setChecked(cm.getIdpassSave());
        if (idpw_save_chk.isChecked()) {
            userid.setText(cm.getUserid());
            password.setText(cm.getPassword());
        }
        autologin_chk.setChecked(cm.getAutoLogin());
        // Sets the first visibility of the premium checkbox; the service-type branches below set
        // it again, so their result is what shows.
        if (cm.getServiceType().equalsIgnoreCase("premium")) {
            premium_multi_chk.setVisibility(View.VISIBLE);
        } else {
            premium_multi_chk.setVisibility(View.GONE);
        }
        premium_multi_chk.setChecked(cm.getPremiumMulti());

        // These maps replace the static fields so that the click listeners set up later in this
        // method use the host's current lists.
        service_list = main_act_util.getService_list();
        dynamic_list = main_act_util.getDynamic_list();
        dynamic_tongsinsa_list = main_act_util.getDynamic_tongsinsa_list();

        ArrayList serviceItems = new ArrayList();

        CustomSpinnerItem selectService = null;
        CustomSpinnerItem selectDynamic = null;
        // The items keep the map's insertion order because the map is a LinkedHashMap. The saved
        // service type is compared case-insensitively with each id, and when several ids match,
        // the last one wins. An empty saved type matches nothing.
        for (Object key : service_list.keySet()) {
            String new_key = key.toString();

            CustomSpinnerItem tmpService = new CustomSpinnerItem(new_key, service_list.get(new_key).toString());

            serviceItems.add(tmpService);

            if (!cm.getServiceType().isEmpty()) {
                if (cm.getServiceType().equalsIgnoreCase(tmpService.get_id())) {
                    selectService = tmpService;
                }
            }
        }
        final ArrayAdapter serviceAdapter = new ArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_spinner_dropdown_item,
                serviceItems);
        service_type.setAdapter(serviceAdapter);

        if (selectService != null) {
            // selectService is the same object that was added to serviceItems, so getPosition
            // finds it even if CustomSpinnerItem only compares by identity.
            selected_service_type = ((ArrayAdapter) service_type.getAdapter()).getPosition(selectService);

            // Passing false for filter shows the name without filtering or opening the dropdown
            // list.
            service_type.setText(selectService.get_name(), false);
        }

        // Three branches fill the product list. The dynamic types load their own map, preselect
        // the saved product and enable the product form; every other type loads dynamic_list with
        // nothing preselected and disables the form. For example, a saved type of "premium" takes
        // the last branch, leaves the product form disabled and shows the premium checkbox.
        if (cm.getServiceType().equalsIgnoreCase("dynamic")) {
            ArrayList dynamicItems = new ArrayList();

            for (Object key : dynamic_list.keySet()) {
                String new_key = key.toString();
                CustomSpinnerItem tmpDynamic = new CustomSpinnerItem(new_key, dynamic_list.get(new_key).toString());
                dynamicItems.add(tmpDynamic);

                if (!cm.getDynamicProduct().isEmpty()) {
                    if (cm.getDynamicProduct().equalsIgnoreCase(tmpDynamic.get_id())) {
                        selectDynamic = tmpDynamic;
                    }
                }
            }
            ArrayAdapter dynamicProductAdapter = new ArrayAdapter(getActivity().getApplicationContext(),
                    android.R.layout.simple_spinner_dropdown_item, dynamicItems);
            dynamic_product.setAdapter(dynamicProductAdapter);

            if (selectDynamic != null) {
                selected_dynamic_product = ((ArrayAdapter) dynamic_product.getAdapter()).getPosition(selectDynamic);

                dynamic_product.setText(selectDynamic.get_name(), false);
            }

            dynamic_product_form.setEnabled(true);

            premium_multi_chk.setVisibility(View.GONE);

        } else if (cm.getServiceType().equalsIgnoreCase("dynamic_tongsinsa")) {
            ArrayList dynamicItems = new ArrayList();

            for (Object key : dynamic_tongsinsa_list.keySet()) {
                String new_key = key.toString();
                CustomSpinnerItem tmpDynamic = new CustomSpinnerItem(new_key, dynamic_tongsinsa_list.get(new_key).toString());
                dynamicItems.add(tmpDynamic);

                if (!cm.getDynamicProduct().isEmpty()) {
                    if (cm.getDynamicProduct().equalsIgnoreCase(tmpDynamic.get_id())) {
                        selectDynamic = tmpDynamic;
                    }
                }
            }
            ArrayAdapter dynamicProductAdapter = new ArrayAdapter(getActivity().getApplicationContext(),
                    android.R.layout.simple_spinner_dropdown_item, dynamicItems);
            dynamic_product.setAdapter(dynamicProductAdapter);

            if (selectDynamic != null) {
                selected_dynamic_product = ((ArrayAdapter) dynamic_product.getAdapter()).getPosition(selectDynamic);

                dynamic_product.setText(selectDynamic.get_name(), false);
            }

            dynamic_product_form.setEnabled(true);

            premium_multi_chk.setVisibility(View.GONE);

        } else {
            // Nothing is preselected here, so selected_dynamic_product stays at -1 unless the user
            // later picks a product.
            ArrayList dynamicItems = new ArrayList();

            for (Object key : dynamic_list.keySet()) {
                String new_key = key.toString();
                CustomSpinnerItem tmpDynamic = new CustomSpinnerItem(new_key, dynamic_list.get(new_key).toString());
                dynamicItems.add(tmpDynamic);
            }

            ArrayAdapter dynamicProductAdapter = new ArrayAdapter(getActivity().getApplicationContext(),
                    android.R.layout.simple_spinner_dropdown_item, dynamicItems);
            dynamic_product.setAdapter(dynamicProductAdapter);

            dynamic_product_form.setEnabled(false);

            if (cm.getServiceType().equalsIgnoreCase("premium")) {
                premium_multi_chk.setVisibility(View.VISIBLE);
            } else {
                premium_multi_chk.setVisibility(View.GONE);
            }
        }


        // A new service choice saves its position and then reads that item's id. For the two
        // dynamic types the product list is rebuilt from the matching map, its text is cleared and
        // the index is reset to -1, so a product picked from the other list cannot be sent by
        // mistake. Any other type only disables the product form and keeps the current product
        // list and index.
        service_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected_service_type = position;

                String new_service_type = ((CustomSpinnerItem) service_type.getAdapter().getItem(selected_service_type)).get_id();
                if (new_service_type.equalsIgnoreCase("dynamic")) {
                    ArrayList dynamicItems = new ArrayList();

                    for (Object key : dynamic_list.keySet()) {
                        String new_key = key.toString();
                        CustomSpinnerItem tmpDynamic = new CustomSpinnerItem(new_key, dynamic_list.get(new_key).toString());
                        dynamicItems.add(tmpDynamic);
                    }
                    ArrayAdapter dynamicProductAdapter = new ArrayAdapter(getActivity().getApplicationContext(),
                            android.R.layout.simple_spinner_dropdown_item, dynamicItems);
                    dynamic_product.setAdapter(dynamicProductAdapter);

                    dynamic_product.setText("", false);

                    selected_dynamic_product = -1;
                    dynamic_product_form.setEnabled(true);
                    premium_multi_chk.setVisibility(View.GONE);
                } else if (new_service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
                    ArrayList dynamicItems = new ArrayList();

                    for (Object key : dynamic_tongsinsa_list.keySet()) {
                        String new_key = key.toString();
                        CustomSpinnerItem tmpDynamic = new CustomSpinnerItem(new_key, dynamic_tongsinsa_list.get(new_key).toString());
                        dynamicItems.add(tmpDynamic);
                    }
                    ArrayAdapter dynamicProductAdapter = new ArrayAdapter(getActivity().getApplicationContext(),
                            android.R.layout.simple_spinner_dropdown_item, dynamicItems);
                    dynamic_product.setAdapter(dynamicProductAdapter);

                    dynamic_product.setText("", false);

                    selected_dynamic_product = -1;
                    dynamic_product_form.setEnabled(true);
                    premium_multi_chk.setVisibility(View.GONE);

                } else {
                    dynamic_product_form.setEnabled(false);

                    if (new_service_type.equalsIgnoreCase("premium")) {
                        premium_multi_chk.setVisibility(View.VISIBLE);
                    } else {
                        premium_multi_chk.setVisibility(View.GONE);
                    }
                }

            }
        });

        dynamic_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the adapter that is current at click time, which
                // the login click reads back with getItem.
                selected_dynamic_product = position;
            }
        });

        // Opens the registration page in the browser and does not contact the server from this
        // screen.
        join_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myWebLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-portal.example/service/myip/myip_register.php"));
                startActivity(myWebLink);
            }
        });

        idpw_find_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myWebLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-portal.example/service/myip/myip_password_lost.php"));
                startActivity(myWebLink);
            }
        });

        // Turning the checkbox off wipes the stored id and password at once. Turning it on only
        // sets the flag; the credentials themselves are written after a successful login.
        idpw_save_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(true);
                } else {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(false);
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setUserid("");
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword("");
                }
            }
        });

        // The auto-login flag is saved right away and is read by the auto-login check at the end
        // of init the next time this screen is built.
        autologin_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutologin(true);
                } else {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutologin(false);
                }
            }
        });

        // The saved flag is read back in init, and the current checked state is what the login
        // request and the VPN intent use.
        premium_multi_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setPremiumMulti(true);
                } else {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setPremiumMulti(false);
                }
            }
        });


        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first-start flag is cleared before any check, so even a login attempt that
                // fails or is rejected here stops auto-login from running again.
                main_act_util.setFirstStart(false);

                // The checks run in this order: service type, then id, then password. The first
                // one that fails shows a snackbar and stops the click. Whitespace-only input
                // counts as empty because of trim.
                if (selected_service_type == -1) {
                    Snackbar.make(getView(), "서비스 타입을 선택해 주십시오.", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                if (userid.getText().toString().trim().isEmpty()) {
                    Snackbar.make(getView(), "아이디를 넣어주십시오.", Snackbar.LENGTH_SHORT).show();
                    userid.requestFocus();
                    return;
                }

                if (password.getText().toString().trim().isEmpty()) {
                    Snackbar.make(getView(), "패스워드를 넣어주십시오.", Snackbar.LENGTH_SHORT).show();
                    password.requestFocus();
                    return;
                }

                // selected_service_type is known to be a valid index here because the -1 case has
                // already returned.
                final String extra_service_type = ((CustomSpinnerItem) service_type.getAdapter().getItem(selected_service_type)).get_id();

                final String extra_dynamic_product;
                // The product id and name are empty strings when no product is chosen; the check
                // below rejects that case only for the dynamic types.
                if (selected_dynamic_product > -1) {
                    extra_dynamic_product = ((CustomSpinnerItem) dynamic_product.getAdapter().getItem(selected_dynamic_product)).get_id();
                } else {
                    extra_dynamic_product = "";
                }

                final String extra_dynamic_product_name;
                if (selected_dynamic_product > -1) {
                    extra_dynamic_product_name = ((CustomSpinnerItem) dynamic_product.getAdapter().getItem(selected_dynamic_product)).get_name();
                } else {
                    extra_dynamic_product_name = "";
                }

                if ((extra_service_type.equalsIgnoreCase("dynamic") || extra_service_type.equalsIgnoreCase("dynamic_tongsinsa")) && selected_dynamic_product == -1) {
                    Snackbar.make(getView(), "유동IP 상품을 선택해 주십시오.", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // The request sends the trimmed id and password, while the values saved and passed
                // on later are untrimmed. For example, static sends static=static; dynamic with
                // product id p1 sends dynamic=p1; premium with the checkbox on sends
                // premium=premium and premium_multi=premium. Any other type id adds no extra key.
                HashMap param = new HashMap();
                param.put("myip_id", userid.getText().toString().trim());
                param.put("myip_password", password.getText().toString().trim());
                param.put("content", "available_chk_total");
                if (extra_service_type.equalsIgnoreCase("static")) {
                    param.put("static", "static");
                } else if (extra_service_type.equalsIgnoreCase("dynamic") || extra_service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
                    param.put("dynamic", extra_dynamic_product);
                } else if (extra_service_type.equalsIgnoreCase("premium")) {
                    param.put("premium", "premium");

                    if (premium_multi_chk.isChecked()) {
                        param.put("premium_multi", "premium");
                    }
                }

                // The callback receives the parsed JSON. A null object means the request or the
                // parsing failed, which leads to the communication-error snackbar at the end.
                aq.ajax("https://vpn-portal.example/service/myip/myip_cs_contents_android.php", param, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, final JSONObject object, AjaxStatus status) {
                        // object is null if a network error occurred
                        if (object != null) {
                            try {
                                String result = object.get("result").toString();

                                // This is a substring test, so any result that contains OK
                                // anywhere counts as success, not only the exact value OK.
                                if (result.indexOf("OK") > -1) {
                                    // The saved credentials follow the checkbox at the moment of
                                    // success, and the service type and product are saved so init
                                    // can restore them next time.
                                    if (idpw_save_chk.isChecked()) {
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(true);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setUserid(userid.getText().toString());
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword(password.getText().toString());
                                    } else {
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(false);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setUserid("");
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword("");
                                    }

                                    ConfigManager.getInstance(getActivity().getApplicationContext()).setServiceType(extra_service_type);
                                    ConfigManager.getInstance(getActivity().getApplicationContext()).setDynamicProduct(extra_dynamic_product);

                                    String parent_id = "";
                                    // parent_id, sub_id and goodserver are optional: when they are
                                    // missing or JSON null, the empty string or an empty list is
                                    // passed on instead.
                                    if (!object.isNull("parent_id")) {
                                        parent_id = object.get("parent_id").toString();
                                    }

                                    ArrayList<String> sub_id = new ArrayList<String>();
                                    if (!object.isNull("sub_id")) {
                                        JSONArray array = object.getJSONArray("sub_id");

                                        if (array != null) {
                                            for (int index = 0; index < array.length(); index++) {
                                                sub_id.add(array.getString(index));
                                            }
                                        }
                                    }

                                    String server = "";
                                    if (!object.isNull("goodserver")) {
                                        server = object.get("goodserver").toString();
                                    }

                                    // The extras carry everything the VPN start needs.
                                    // premium_multi and the auto-change values are read at this
                                    // moment from the checkbox and from ConfigManager.
                                    Intent vpnIntent = new Intent(getActivity().getApplicationContext(), LaunchVPN.class);

                                    vpnIntent.putExtra("parent_id", parent_id);

                                    vpnIntent.putExtra("myip_id", userid.getText().toString() );
                                    vpnIntent.putExtra("password", password.getText().toString());
                                    vpnIntent.putExtra("service_type", extra_service_type);
                                    vpnIntent.putExtra("dynamic_product", extra_dynamic_product);
                                    vpnIntent.putExtra("dynamic_product_name", extra_dynamic_product_name);
                                    vpnIntent.putExtra("server", server);
                                    vpnIntent.putExtra("premium_multi", premium_multi_chk.isChecked());

                                    vpnIntent.putExtra("auto_change", ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange());
                                    vpnIntent.putExtra("auto_change_min", ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());

                                    // Passed as a string ArrayList so the receiver can read it
                                    // with getStringArrayListExtra.
                                    vpnIntent.putStringArrayListExtra("sub_id_list", sub_id);

                                    startActivity(vpnIntent);
                                } else {

                                    // The failure codes are compared case-insensitively; a result
                                    // that matches none of them produces no message at all.
                                    if (object.get("result").toString().equalsIgnoreCase("NO_EXIST_ID")) {
                                        // The snackbar is posted through runOnUiThread, which runs
                                        // it straight away when already on the UI thread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                Snackbar.make(getView(), "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Snackbar.LENGTH_SHORT).show();
                                            }
                                        });

                                    } else if (object.get("result").toString().equalsIgnoreCase("NOT_CORRECT_PASSWORD")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                Snackbar.make(getView(), "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Snackbar.LENGTH_SHORT).show();
                                            }
                                        });

                                    } else if (object.get("result").toString().equalsIgnoreCase("NO_IP")) {
                                        // NO_IP offers to open the server page that logs the
                                        // account in and goes on to the purchase page given as
                                        // url; alert_confirm_open_url encodes these values into
                                        // the query string.
                                        HashMap param = new HashMap();
                                        param.put("myip_id", userid.getText().toString());
                                        param.put("myip_password", password.getText().toString());
                                        param.put("content", "login");
                                        param.put("url", "https://vpn-portal.example/service/myip/myip_buy.php");

                                        alert_confirm_open_url("서비스 사용기간이 만료되었습니다. 연장하시겠습니까?", "https://vpn-portal.example/service/myip/myip_cs_contents_android.php", param);

                                    } else if (object.get("result").toString().equalsIgnoreCase("PREMIUM_NO_IP")) {
                                        // Same flow as NO_IP, but with the premium purchase page
                                        // as the target.
                                        HashMap param = new HashMap();
                                        param.put("myip_id", userid.getText().toString());
                                        param.put("myip_password", password.getText().toString());
                                        param.put("content", "login");
                                        param.put("url", "https://vpn-portal.example/service/myip/myip_premium_buy.php");

                                        alert_confirm_open_url("KT 고정IP 서비스 사용기간이 만료되었습니다. 연장하시겠습니까?", "https://vpn-portal.example/service/myip/myip_cs_contents_android.php", param);

                                    } else if (object.get("result").toString().equalsIgnoreCase("DYNAMIC_NO_IP")) {

                                        // The message includes the name of the product chosen in
                                        // the list at the time the callback runs, so it depends on
                                        // selected_dynamic_product being a valid index in the
                                        // current adapter.
                                        String dy_msg = "유동IP [" + (((CustomSpinnerItem) dynamic_product.getAdapter().getItem(selected_dynamic_product)).get_name()) + "] " +
                                                "의 사용기간이 만료되었습니다.\n" +
                                                "구매하신 상품으로 선택했는지 확인해 주십시오.\n" +
                                                "유동IP 구매상태를 보시겠습니까?";

                                        HashMap new_param = new HashMap();
                                        new_param.put("myip_id", userid.getText().toString());
                                        new_param.put("myip_password", password.getText().toString());
                                        new_param.put("content", "login");
                                        new_param.put("url", "https://vpn-portal.example/service/myip/myip_myinfo.php");

                                        alert_confirm_open_url(dy_msg, "https://vpn-portal.example/service/myip/myip_cs_contents_android.php", new_param);


                                    } else if (object.get("result").toString().equalsIgnoreCase("ALEADY_USE_IP")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                Snackbar.make(getView(), "현재 사용중인 IP의 아이디 입니다.", Snackbar.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (object.get("result").toString().equalsIgnoreCase("ALEADY_LOGGED_IN")) {
                                        // The session fields come from the response, and each is
                                        // required: a missing key makes object.get throw
                                        // JSONException, which leads to the communication-error
                                        // snackbar in the catch below.
                                        HashMap param = new HashMap();
                                        param.put("myip_id", userid.getText().toString());
                                        param.put("myip_password", password.getText().toString());
                                        param.put("radacctid", object.get("radacctid").toString());
                                        param.put("server_ip", object.get("server_ip").toString());
                                        param.put("tunnel_ip", object.get("tunnel_ip").toString());
                                        param.put("username", object.get("username").toString());

                                        // On confirmation this sends the session fields to the
                                        // session-ending endpoint and reports the outcome with a
                                        // toast.
                                        alert_confirm_aquery(aq, "기존 연결이 종료되지 않았습니다. 연결을 강제종료 하시겠습니까?", "https://vpn-portal.example/service/myip/kill_loggedin.php", param);
                                    } else if (object.get("result").toString().equalsIgnoreCase("DYNAMIC_ALEADY_LOGGED_IN")) {
                                        // Same request as above, but the message names the product
                                        // that is chosen at the time the callback runs.
                                        String dy_msg = "이미 " + (((CustomSpinnerItem) dynamic_product.getAdapter().getItem(selected_dynamic_product)).get_name()) + " 상품은 " +
                                                "로그인되어 있습니다. " +
                                                "로그인을 강제종료 하시겠습니까?";

                                        HashMap param = new HashMap();
                                        param.put("myip_id", userid.getText().toString());
                                        param.put("myip_password", password.getText().toString());
                                        param.put("radacctid", object.get("radacctid").toString());
                                        param.put("server_ip", object.get("server_ip").toString());
                                        param.put("tunnel_ip", object.get("tunnel_ip").toString());
                                        param.put("username", object.get("username").toString());

                                        alert_confirm_aquery(aq, dy_msg, "https://vpn-portal.example/service/myip/kill_loggedin.php", param);



                                    }else if (object.get("result").toString().equalsIgnoreCase("PREMIUM_ALEADY_LOGGED_IN")) {

                                        HashMap param = new HashMap();
                                        param.put("myip_id", userid.getText().toString());
                                        param.put("myip_password", password.getText().toString());
                                        param.put("radacctid", object.get("radacctid").toString());
                                        param.put("server_ip", object.get("server_ip").toString());
                                        param.put("tunnel_ip", object.get("tunnel_ip").toString());
                                        param.put("username", object.get("username").toString());

                                        alert_confirm_aquery(aq, "기존 연결이 종료되지 않았습니다. 강제종료 하시겠습니까?", "https://vpn-portal.example/service/myip/kill_loggedin.php", param);
                                    }


                                }

                            } catch (JSONException e) {
                                // Reached when the response has no result key or lacks a required
                                // session field; the user sees the same message as for a network
                                // failure.
                                e.printStackTrace();

                                Snackbar.make(getView(), "HTTPS 통신에 문제가 있습니다.", Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            // The object is null, which covers both a failed request and a body
                            // that could not be parsed as JSON.
                            Snackbar.make(getView(), "HTTPS 통신에 문제가 있습니다.", Snackbar.LENGTH_SHORT).show();

                        }
                    }
                });
            }
        });

        // Auto-login runs only on first start, with the auto-login box checked, both fields filled
        // and a service type restored. The emptiness test here does not trim, so whitespace-only
        // fields still trigger the click, and the login checks then show their snackbar.
        // performClick clears the first-start flag, so this runs at most once until the host sets
        // the flag again.
        if (main_act_util.getFirstStart()) {
            if (autologin_chk.isChecked() && !userid.getText().toString().isEmpty() && !password.getText().toString().isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (selected_service_type > -1) {
                            login_btn.performClick();
                        }
                    }
                });
            }
        }
    }

    @Override
    public String getUserid() {
        // Returns the text as it stands in the field, untrimmed.
        return userid.getText().toString();
    }

    @Override
    public String getPassword() {
        return password.getText().toString();
    }

    /**
     * The callback onButtonPressed uses to pass a Uri to the host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
