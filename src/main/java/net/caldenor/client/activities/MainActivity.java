/*
 * Runs the main VPN client screen: a navigation drawer, a fragment area that switches among login,
 * connecting and in-use fragments, and several dialogs. VPN state changes reach updateState only
 * while the activity is registered, between onStart and onStop. setFragmentForm maps each
 * ConnectionStatus level to one of three fragments and uses the static last_fragment to skip
 * repeated replacements. Connecting goes through prepareVpnService, which gets VPN consent and
 * then, in onActivityResult, starts OpenVPNService with the stored profile Bundle. Drawer items
 * and header buttons open other activities or browser pages, some carrying the current fragment's
 * user id and password as query parameters, and the auto-change dialog saves its settings in
 * ConfigManager before sending a start or stop action to the service.
 */
package net.caldenor.client.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import net.caldenor.client.R;
import net.caldenor.client.core.ConfigManager;
import net.caldenor.client.core.ConnectionStatus;
import net.caldenor.client.core.CaldenorClientApplication;
import net.caldenor.client.core.OpenVPNService;
import net.caldenor.client.core.VpnStatus;

public class MainActivity extends AppCompatActivity implements mainActivityUtil, VpnStatus.StateListener,
		NavigationView.OnNavigationItemSelectedListener{

	public static final String CONTACT_EMAIL = "contact@vendor.example";

	/**
	 * Request code passed to startActivityForResult for the VPN consent screen; prepareVpnService
	 * also passes it straight to onActivityResult when consent already exists.
	 */
	private static final int PREPARE_VPN_SERVICE = 0;

	/**
	 * Bundle keys under which onSaveInstanceState writes the two connection IDs below.
	 */
	private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";
	private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";
	private long mErrorConnectionID;
	private long mDismissedConnectionID;
	/**
	 * Starts true for each new instance and becomes false in onSaveInstanceState; other code reads
	 * and changes it through getFirstStart and setFirstStart.
	 */
	private boolean first_start = true;
	/**
	 * Profile extras held between prepareVpnService and onActivityResult, because the consent
	 * screen returns only a result code; if this is still null when consent comes back, no service
	 * is started.
	 */
	private Bundle mProfileInfo;

	private static final int SET_LOGIN_FRAGMENT = 1;
	private static final int SET_CONNECTING_FRAGMENT = 2;
	private static final int SET_CONNECTED_FRAGMENT = 3;

	/**
	 * Static, so every instance of this activity shares it; 0 means no fragment has been committed
	 * yet, and onStop resets it to 0.
	 */
	private static int last_fragment = 0;

	/**
	 * Filled in onCreate, either with the application's maps or with new empty ones, so the
	 * getters never return null after onCreate.
	 */
	LinkedHashMap service_list;
	LinkedHashMap dynamic_list;
	LinkedHashMap dynamic_tongsinsa_list;

	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

		VpnStatus.getLastCleanLogMessage(this);

		// Shows the toast only for the AUTH_FAILED state; runOnUiThread makes sure the toast is
		// built on the main thread whatever thread delivers this callback.
		if (!state.equalsIgnoreCase("ASSIGN_IP") && state.equalsIgnoreCase("AUTH_FAILED")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getBaseContext(), "인증에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// The level, not the state string, decides which fragment is shown.
		setFragmentForm(level);
	}

	@Override
	public void setFragmentForm(ConnectionStatus level) {
		// Drops fragment changes while the activity is finishing, so a late state callback does
		// not commit into a closing activity.
		if (isActivityAvailable(this) == false) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// Example trace: LEVEL_AUTH_FAILED goes to the login branch, LEVEL_CONNECTED is in the
		// second group and shows the connecting fragment, and only LEVEL_GETIPLIST_COMPLETED or
		// LEVEL_IP_APPLY_SUCCESS show the IP-use fragment. A level in none of the groups leaves
		// the current fragment and last_fragment as they are, and the transaction that was begun
		// is never committed.
		if (level == ConnectionStatus.LEVEL_NOTCONNECTED
				|| level == ConnectionStatus.LEVEL_AUTH_FAILED
				|| level == ConnectionStatus.UNKNOWN_LEVEL
				|| level == ConnectionStatus.LEVEL_NONETWORK) {
			// Replacing only when the target differs keeps the existing fragment instance across
			// repeated callbacks in one group, for example CONNECTING_NO_SERVER_REPLY_YET followed
			// by CONNECTING_SERVER_REPLIED.
			if (last_fragment != SET_LOGIN_FRAGMENT) {
				LoginFragment login_f = LoginFragment.newInstance("", "");
				transaction.replace(R.id.fragment_place, login_f);

				// commitAllowingStateLoss lets the swap go ahead even after onSaveInstanceState,
				// where a plain commit throws; the change can then be lost if the activity is
				// recreated from saved state.
				transaction.commitAllowingStateLoss();
				last_fragment = SET_LOGIN_FRAGMENT;
			}
		} else if (level == ConnectionStatus.LEVEL_START
				|| level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
				|| level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
				|| level == ConnectionStatus.LEVEL_DISCONNECTING
				|| level == ConnectionStatus.LEVEL_CONNECTED) {
			if (last_fragment != SET_CONNECTING_FRAGMENT) {
				ConnectingFragment connecting_f = null;
				// The disconnecting label is picked only when the connecting fragment is first
				// shown; DISCONNECTING is in the same group, so going from connecting to
				// disconnecting keeps the earlier label.
				if(level == ConnectionStatus.LEVEL_DISCONNECTING)
					connecting_f = ConnectingFragment.newInstance(getString(R.string.state_disconnecting), "DISCONNECTING");
				else
					connecting_f = ConnectingFragment.newInstance(getString(R.string.state_connecting), "CONNECTING");
				transaction.replace(R.id.fragment_place, connecting_f);

				transaction.commitAllowingStateLoss();
				last_fragment = SET_CONNECTING_FRAGMENT;
			}
		} else if (level == ConnectionStatus.LEVEL_GETIPLIST_COMPLETED
				|| level == ConnectionStatus.LEVEL_IP_APPLY_SUCCESS) {
			if (last_fragment != SET_CONNECTED_FRAGMENT) {
				IpUseFragment f = IpUseFragment.newInstance("", "");
				transaction.replace(R.id.fragment_place, f);

				transaction.commitAllowingStateLoss();
				last_fragment = SET_CONNECTED_FRAGMENT;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listens for VPN state only while the activity is visible; onStop removes the listener.
		VpnStatus.addStateListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		VpnStatus.removeStateListener(this);
		// Makes the next setFragmentForm after a restart commit a fragment even when the level
		// group has not changed.
		last_fragment = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public static boolean isActivityAvailable(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return !activity.isFinishing();
		}
		return !activity.isFinishing() && !activity.isDestroyed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The cast requires the application object to be a CaldenorClientApplication; otherwise it
		// throws ClassCastException.
		CaldenorClientApplication application = (CaldenorClientApplication)getApplicationContext();
		// A non-empty application map is shared by reference, so changes made through
		// getService_list also reach the application's map; a null or empty one is replaced by a
		// new local map that the application does not see.
		if(application.getService_list() != null && application.getService_list().size() > 0){
			service_list = application.getService_list();
		}else{
			service_list = new LinkedHashMap<>();
		}

		if(application.getDynamic_list() != null && application.getDynamic_list().size() > 0){
			dynamic_list = application.getDynamic_list();
		}else{
			dynamic_list = new LinkedHashMap<>();
		}

		if(application.getDynamic_tongsinsa_list() != null && application.getDynamic_tongsinsa_list().size() > 0){
			dynamic_tongsinsa_list = application.getDynamic_tongsinsa_list();
		}else{
			dynamic_tongsinsa_list = new LinkedHashMap<>();
		}

		final TextView tv = findViewById(R.id.version_print);
		tv.setText("v1.7");

		Toolbar toolbar = findViewById(R.id.login_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		// syncState matches the toolbar's drawer indicator to whether the drawer is open or closed
		// right now.
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// The call and free-test buttons are in the drawer header, so they are looked up in header
		// view 0 and not in the activity layout.
		View headerview = navigationView.getHeaderView(0);

		ImageButton call_btn = headerview.findViewById(R.id.call_btn);
		call_btn.setOnClickListener(new View.OnClickListener() {
			// Open the dialer with the support number
			public void onClick(View v) {
				try {
					Intent dial_intent = new Intent(Intent.ACTION_DIAL);
					dial_intent.setData(Uri.parse("tel:07000000000"));
					startActivity(dial_intent);
				} catch (android.content.ActivityNotFoundException anfe) {
					Toast.makeText(getApplicationContext(), "전화앱이 없습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button free_test_btn = headerview.findViewById(R.id.free_test_btn);
		free_test_btn.setOnClickListener(new View.OnClickListener() {
			// Open the free test page in the browser
			public void onClick(View v) {
				String url = "https://www.vendor.example/service/myip/myip_cs_contents_android.php";
				try{
					String id = "";
					String password = "";
					// Whatever fragment fills fragment_place is cast to getFragmentInfo, so it
					// must implement that type or the cast throws ClassCastException; with no
					// fragment there, an empty id and password are sent.
					getFragmentInfo fragobj = (getFragmentInfo)getFragmentManager().findFragmentById(R.id.fragment_place);
					if(fragobj != null){
						id = fragobj.getUserid();
						password = fragobj.getPassword();
					}
					// Each value is URL-encoded so that characters such as spaces or & cannot
					// break the query; for example "a b&c" becomes "a+b%26c". The target page is
					// encoded the same way as the url parameter.
					url += "?myip_id=" + URLEncoder.encode(id, "UTF-8");
					url += "&myip_password=" + URLEncoder.encode(password, "UTF-8");
					url += "&content=login";
					url += "&url=" + URLEncoder.encode("https://www.vendor.example/product/freetest.php", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Intent openbrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				startActivity(openbrowser);
			}
		});

		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
		// skip the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_ERROR_CONNECTION_ID, mErrorConnectionID);
		outState.putSerializable(KEY_DISMISSED_CONNECTION_ID, mDismissedConnectionID);

		// After state is saved, getFirstStart on this instance returns false until setFirstStart
		// changes it.
		first_start = false;
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only when the drawer is closed does it fall through to
		// the default back handling.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.

		int id = item.getItemId();

		if(id == R.id.nav_logwindow){   //log window
			Intent startLW = new Intent(this, LogWindow.class);
			startActivity(startLW);
		}
		else if(id == R.id.nav_allow_app){   //allowed apps, only before connecting
			// Allowed-app and DNS settings open only while the login fragment is recorded as
			// shown. In any other state, including after onStop has reset last_fragment to 0, a
			// toast is shown instead.
			if(last_fragment != SET_LOGIN_FRAGMENT){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
					}
				});
			}else{
				startActivity(new Intent(this, AppAllowWindow.class));
			}
		}
		else if(id == R.id.nav_dns){   //dns settings, only before connecting
			if(last_fragment != SET_LOGIN_FRAGMENT){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
					}
				});
			}else{
				startActivity(new Intent(this, DnsWindow.class));
			}
		}
		else if (id == R.id.nav_pay) {
			// Builds the same login URL as the free-test button: the current fragment's id and
			// password are encoded into the query, and the final page goes in the encoded url
			// parameter.
			String url = "https://www.vendor.example/service/myip/myip_cs_contents_android.php";
			try{
				String userid = "";
				String password = "";
				getFragmentInfo fragobj = (getFragmentInfo)getFragmentManager().findFragmentById(R.id.fragment_place);
				if(fragobj != null){
					userid = fragobj.getUserid();
					password = fragobj.getPassword();
				}
				url += "?myip_id=" + URLEncoder.encode(userid, "UTF-8");
				url += "&myip_password=" + URLEncoder.encode(password, "UTF-8");
				url += "&content=login";
				url += "&url=" + URLEncoder.encode("https://www.vendor.example/service/myip/myip_buy.php", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

		} else if(id == R.id.nav_gongji){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/bbs/board.php?bo_table=notice")));
		} else if(id == R.id.nav_faq){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/bbs/board.php?bo_table=faq")));
		} else if(id == R.id.nav_qst){
			// Builds the same login URL, with the question-writing page as the target.
			String url = "https://www.vendor.example/service/myip/myip_cs_contents_android.php";
			try{
				String userid = "";
				String password = "";
				getFragmentInfo fragobj = (getFragmentInfo)getFragmentManager().findFragmentById(R.id.fragment_place);
				if(fragobj != null){
					userid = fragobj.getUserid();
					password = fragobj.getPassword();
				}
				url += "?myip_id=" + URLEncoder.encode(userid, "UTF-8");
				url += "&myip_password=" + URLEncoder.encode(password, "UTF-8");
				url += "&content=login";
				url += "&url=" + URLEncoder.encode("https://www.vendor.example/bbs/qawrite.php", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}

		// The drawer closes after any item, and returning true marks the item as handled and
		// selected.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void prepareVpnService(Bundle profileInfo) {
		Intent intent;
		try {
			// VpnService.prepare returns an Intent for the system consent screen when this app
			// lacks VPN permission, or null when it already has it.
			intent = VpnService.prepare(this);
		} catch (IllegalStateException ise) {
			// An IllegalStateException from prepare shows the lockdown message; a
			// NullPointerException falls back to the general not-supported message.
			VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
			return;
		} catch (NullPointerException npe) {
			VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
			return;
		}

		// Stored before the consent screen opens, because onActivityResult starts the service, not
		// this method.
		mProfileInfo = profileInfo;
		if (intent != null) {
			try {
				// Ask the user for VPN permission
				startActivityForResult(intent, PREPARE_VPN_SERVICE);
			} catch (ActivityNotFoundException ane) {
				VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
			}
		} else {
			// When consent is already granted, the result path is called directly with RESULT_OK,
			// so the service is started in one place in both cases.
			onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
		}
	}

	/**
	 * Display a simple error dialog that the user has to dismiss.
	 */
	public static class VpnNotSupportedError extends AppCompatDialogFragment {
		/**
		 * Bundle key for the message's string resource ID; passing it in the arguments lets the
		 * dialog rebuild its message if the fragment is recreated.
		 */
		static final String ERROR_MESSAGE_ID = "net.caldenor.client.VpnNotSupportedError.MessageId";

		public static void showWithMessage(AppCompatActivity activity, int messageId) {
			Bundle args = new Bundle();
			args.putInt(ERROR_MESSAGE_ID, messageId);
			VpnNotSupportedError vpnerror = new VpnNotSupportedError();
			vpnerror.setArguments(args);
			vpnerror.show(activity.getSupportFragmentManager(), "");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final int id = getArguments().getInt(ERROR_MESSAGE_ID);

			Context context = getActivity();
			// Not cancelable, so back presses and outside touches are ignored and only the OK
			// button dismisses it.
			return new MaterialAlertDialogBuilder(context)
					.setTitle(R.string.vpn_not_supported_title)
					.setMessage(id)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					})
					.create();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PREPARE_VPN_SERVICE) {
			// A cancelled consent screen returns a code other than RESULT_OK, and nothing starts;
			// otherwise the saved profile extras are copied into the intent that starts
			// OpenVPNService.
			if (resultCode == Activity.RESULT_OK && mProfileInfo != null) {
				Intent intent = new Intent(this, OpenVPNService.class);
				intent.putExtras(mProfileInfo);
				startService(intent);
			}
		} else {
			// Results for other request codes go to the superclass's handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void view_info_dialog(long vpn_start, long vpn_elapse, String vpn_current_ip, String view_service_type, String view_product, long product_expire) {
		DialogFragment info_dialog = new InfoViewDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("vpn_start",vpn_start);
		bundle.putLong("vpn_elapse",vpn_elapse);
		bundle.putString("vpn_current_ip",vpn_current_ip);
		bundle.putString("view_service_type",view_service_type);
		bundle.putString("view_product",view_product);
		// Multiplied by 1000 because SimpleDateFormat.format reads a Long as milliseconds since
		// the epoch, so 60 becomes 60000; vpn_start is passed unchanged and must already be in
		// milliseconds.
		bundle.putLong("product_expire",product_expire*1000);
		info_dialog.setArguments(bundle);
		info_dialog.show(getSupportFragmentManager(), "InfoViewDialog");
	}

	public static class InfoViewDialogFragment extends AppCompatDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle bundle = getArguments();

			final long vpn_start = bundle.getLong("vpn_start");
			final long vpn_elapse = bundle.getLong("vpn_elapse");
			final String view_current_ip = bundle.getString("vpn_current_ip");
			final String view_service_type = bundle.getString("view_service_type");
			final String view_product = bundle.getString("view_product");
			final long view_product_expire = bundle.getLong("product_expire");

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			builder.setTitle("사용정보");

			View view = inflater.inflate(R.layout.info_view_fragment, null);
			builder.setView(view);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			TextView view_vpn_start = view.findViewById(R.id.view_vpn_start);
			final Chronometer view_vpn_elapse = view.findViewById(R.id.view_vpn_elapse);
			TextView view_current_ip_obj = view.findViewById(R.id.view_current_ip);

			TextView view_product_obj = view.findViewById(R.id.view_product);
			TableRow view_product_row = view.findViewById(R.id.view_product_end_row);
			TextView view_product_end_obj = view.findViewById(R.id.view_product_end);

			view_vpn_start.setText(sdf.format(vpn_start));
			// Chronometer shows SystemClock.elapsedRealtime() minus its base, so vpn_elapse must
			// be an elapsedRealtime value; a base 90000 ms before now shows as 01:30.
			view_vpn_elapse.setBase(vpn_elapse);
			view_vpn_elapse.start();
			view_current_ip_obj.setText(view_current_ip);

			// Both dynamic types show the expiry row with the product name in brackets; any other
			// type hides the row and gets one of two fixed labels, with every type other than
			// "static" getting the second. A null type throws NullPointerException here.
			if(view_service_type.equalsIgnoreCase("dynamic")){
				view_product_row.setVisibility(View.VISIBLE);
				view_product_obj.setText("모모 유동IP"+" ["+view_product+"]");
				view_product_end_obj.setText(sdf.format(view_product_expire));
			}
			else if(view_service_type.equalsIgnoreCase("dynamic_tongsinsa")){
				view_product_row.setVisibility(View.VISIBLE);
				view_product_obj.setText("KT 유동IP"+" ["+view_product+"]");
				view_product_end_obj.setText(sdf.format(view_product_expire));
			}else{
				// INVISIBLE keeps the row's space in the layout, so the dialog's height stays the
				// same for every type.
				view_product_row.setVisibility(View.INVISIBLE);
				if(view_service_type.equalsIgnoreCase("static")){
					view_product_obj.setText("모모 고정IP");
				}else{
					view_product_obj.setText("KT 고정IP");
				}
			}

			builder.setNegativeButton(
					"닫기",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Stops the running chronometer when the dialog is closed with this
							// button.
							view_vpn_elapse.stop();
						}
					});


			return builder.create();
		}
	}

	@Override
	public void view_auto_change_dialog() {
		DialogFragment auto_change_dialog = new AutoChangeDialogFragment();
		auto_change_dialog.show(getSupportFragmentManager(), "AutoChangeDialog");
	}

	public static class AutoChangeDialogFragment extends AppCompatDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The host activity must implement mainActivityUtil, because the save button calls
			// back into it.
			final mainActivityUtil main_act_util = (mainActivityUtil)getActivity();

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			builder.setTitle("IP 자동변경");

			View view = inflater.inflate(R.layout.auto_change_fragment, null);
			builder.setView(view);

			final MaterialSwitch s_auto_change = view.findViewById(R.id.auto_change_onoff);
			final NumberPicker p_auto_change_min = view.findViewById(R.id.auto_change_min);


			// Both controls start from the values stored in ConfigManager.
			if(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange()){
				s_auto_change.setChecked(true);
			}
			else{
				s_auto_change.setChecked(false);
			}

			// Limits the interval picker to 1 through 30.
			p_auto_change_min.setMinValue(1);
			p_auto_change_min.setMaxValue(30);
			p_auto_change_min.setValue(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());

			builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(s_auto_change.isChecked()){
						ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(true);
					}
					else{
						ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(false);
					}
					// Settings are saved before the service is told, so the stored values match
					// the last request sent; the picker value is saved and sent even when auto
					// change is switched off.
					ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChangeMin(p_auto_change_min.getValue());
					if(s_auto_change.isChecked()){
						main_act_util.auto_change_process(true, p_auto_change_min.getValue());
					}
					else{
						main_act_util.auto_change_process(false, p_auto_change_min.getValue());
					}
				}
			});
			// Cancel only closes the dialog and saves nothing.
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

			return builder.create();
		}
	}

	@Override
	public void auto_change_process(boolean status, int time) {
		// Sends a start or stop action to OpenVPNService through startService; only the start
		// action carries the change_min interval.
		Intent intent = new Intent(getApplicationContext(), OpenVPNService.class);
		if(status){
			intent.setAction("net.caldenor.client.AUTOCHANGESTART");
			intent.putExtra("change_min",time);
		}
		else {
			intent.setAction("net.caldenor.client.AUTOCHANGESTOP");
		}
		getApplicationContext().startService(intent);
	}

	/**
	 * Registered in a field initializer because registerForActivityResult must be called before
	 * the activity reaches STARTED; onCreate launches it on API 33 and above. If the permission is
	 * denied, a toast points the user to the system notification settings.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				if (!isGranted) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "알림이 설정되지 않았습니다.\n" +
									"설정>알림>앱 알림에서 설정할 수 있습니다.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

	@Override
	public void setFirstStart(boolean status) {
		first_start = status;
	}

	@Override
	public boolean getFirstStart() {
		return first_start;
	}

	/**
	 * These getters return the activity's own map references, which onCreate has set to non-null
	 * maps.
	 */
	@Override
	public LinkedHashMap getService_list(){
		return service_list;
	}

	@Override
	public LinkedHashMap getDynamic_list(){
		return dynamic_list;
	}

	@Override
	public LinkedHashMap getDynamic_tongsinsa_list(){
		return dynamic_tongsinsa_list;
	}

	/**
	 * A touch outside the focused view's visible bounds hides the soft keyboard and clears focus;
	 * the event is still passed on, so the touched view receives it as well.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View view = getCurrentFocus();
		if (view != null) {
			Rect r = new Rect();
			view.getGlobalVisibleRect(r);

			if (!r.contains((int)ev.getX(), (int)ev.getY())) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				view.clearFocus();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setConnectedVPN(String vpnname) {
	}
}
