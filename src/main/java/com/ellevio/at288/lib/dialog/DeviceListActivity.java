/*
 * Shows a dialog-styled picker of Bluetooth devices whose name contains DEVICE_NAME and returns
 * the chosen address to the calling activity. onCreate builds the whole layout in code, registers
 * one receiver for found devices and for the end of discovery, fills the paired list from bonded
 * devices, and then checks location permissions. The scan button toggles discovery. While a scan
 * runs, the receiver adds matching unbonded devices to the second list and puts back the idle
 * title and button text when discovery ends. Tapping a row in either list cancels discovery and
 * finishes with the row's address; leaving any other way keeps the canceled result set at
 * start-up.
 */
package com.ellevio.at288.lib.dialog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "DeviceListActivity";
	
	/**
	 * The key under which onItemClick stores the chosen address; the value it stores can be null.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private static final String DEVICE_NAME = "AT288";

	private TextView txtPairedDevices;
	private DeviceListAdapter lstPairedDevices;
	private LinearLayout layoutOtherDevices;
	private TextView txtOtherDevices;
	private DeviceListAdapter lstOtherDevices;
	private Button btnScan;
	
	private BluetoothAdapter btAdapter;
	
	/**
	 * Filled at the end of onCreate, before checkPermission reads it.
	 */
	private String[] mPermissions = null;
	private final static int REQUEST_PERMISSION_LOCATION = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call precedes building
		// the layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setTitle("Select a device to connect");
		setTheme(android.R.style.Theme_Dialog);
		// Stays the result unless onItemClick replaces it, so backing out of the dialog reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		
		// Example: at a display density of 2.0, 5 dp becomes 10 px.
		int padding = getDIPtoPixel(5);
		ListView lstView = null;
		
		LinearLayout layoutRoot = new LinearLayout(this);
		layoutRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutRoot.setOrientation(LinearLayout.VERTICAL);
	
		LinearLayout layoutPairedDevices = new LinearLayout(this);
		layoutPairedDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutPairedDevices.setOrientation(LinearLayout.VERTICAL);
		layoutRoot.addView(layoutPairedDevices);
	
		txtPairedDevices = new TextView(this);
		txtPairedDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txtPairedDevices.setText("Paired Devices");
		txtPairedDevices.setVisibility(View.GONE);
		txtPairedDevices.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txtPairedDevices.setBackgroundColor(Color.rgb(40, 55, 65));
		txtPairedDevices.setTextColor(Color.rgb(210, 210, 210));
		txtPairedDevices.setPadding(padding, 0, 0, 0);
		layoutPairedDevices.addView(txtPairedDevices);
	
		lstView = new ListView(this);
		lstView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		lstView.setStackFromBottom(true);
		lstPairedDevices = new DeviceListAdapter(this);
		lstView.setAdapter(lstPairedDevices);
		// Both lists share this listener; onItemClick reads the item through the tapped list's own
		// adapter.
		lstView.setOnItemClickListener(this);
		layoutPairedDevices.addView(lstView);
		
		layoutOtherDevices = new LinearLayout(this);
		layoutOtherDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutOtherDevices.setOrientation(LinearLayout.VERTICAL);
		layoutRoot.addView(layoutOtherDevices);
	
		txtOtherDevices = new TextView(this);
		txtOtherDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txtOtherDevices.setText("Other Available Devices");
		txtOtherDevices.setVisibility(View.GONE);
		txtOtherDevices.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txtOtherDevices.setBackgroundColor(Color.rgb(40, 55, 65));
		txtOtherDevices.setTextColor(Color.rgb(210, 210, 210));
		txtOtherDevices.setPadding(padding, 0, 0, 0);
		layoutOtherDevices.addView(txtOtherDevices);
	
		lstView = new ListView(this);
		lstView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		lstView.setStackFromBottom(true);
		lstOtherDevices = new DeviceListAdapter(this);
		lstView.setAdapter(lstOtherDevices);
		lstView.setOnItemClickListener(this);
		layoutOtherDevices.addView(lstView);
		
		btnScan = new Button(this);
		btnScan.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		btnScan.setText("Scan for devices");
		btnScan.setOnClickListener(this);
		layoutRoot.addView(btnScan);


		setContentView(layoutRoot);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions, and the single unregisterReceiver call
		// in onDestroy removes both registrations.
		this.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

	
		btAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		// With at least one bond, the header is shown even if no bonded name matches. The "No
		// devices have been paired" row, which has no address, is added only when there are no
		// bonds at all.
		if (pairedDevices.size() > 0) {

			txtPairedDevices.setVisibility(View.VISIBLE);

			for (BluetoothDevice device : pairedDevices) {
				String deviceName = device.getName();
				if (deviceName != null && deviceName.contains(DEVICE_NAME)) {
					lstPairedDevices.addItem(device.getName(), device.getAddress());
				}
			}

		} else {
			lstPairedDevices.addItem("No devices have been paired");
		}

		// With more than four rows, the paired section gets weight 1.0 and takes a share of the
		// spare height instead of only wrapping its content.
		if (lstPairedDevices.getCount() > 4) {
			layoutPairedDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		} else {
			layoutPairedDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		
		//Permission 확인하기 위함.
		mPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		checkPermission();
	}
	
	/**
	* 권한 체크 하기 
	* true : 권한이 없다.
	* false : 권한이 있다.
	**/
	private boolean checkPermission() {
		
		// Collects only the permissions still denied. If none remain, success is reported at once;
		// otherwise only the missing ones are requested.
		ArrayList<String> aListPermissionRequest = new ArrayList<String>();
		
		int grantResult = 0;
		for(int i = 0; i < mPermissions.length; i++) {
			
			grantResult = ContextCompat.checkSelfPermission(this, mPermissions[i]);
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				aListPermissionRequest.add(mPermissions[i]);
			}
		}
		
		if (aListPermissionRequest.size() <= 0) {
			onPermissionsResult(true);
			return false;
		}
		else {
			// 권한 요청하기
			// The outcome arrives later in onRequestPermissionsResult under
			// REQUEST_PERMISSION_LOCATION.
			ActivityCompat.requestPermissions(this, aListPermissionRequest.toArray(new String[0]), REQUEST_PERMISSION_LOCATION);
		}
		
		Log.e(TAG, "INFO. checkPermission()");
		
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_LOCATION:
			boolean bResult = true;
			// ANDs every grant, so a single denial makes the outcome false. An empty grantResults
			// array leaves bResult true.
			for(int i = 0; i < grantResults.length; i++) {
				bResult = bResult & (!(grantResults[i] == PackageManager.PERMISSION_DENIED));
			}
			onPermissionsResult(bResult);
			break;
		}
	}
	
	/**
	 * Only a failure has an effect, a log line; success does nothing more.
	 */
	private void onPermissionsResult(boolean bSuccess) {
		if(!bSuccess) {
			Log.e(TAG, "Failed to get permissions");
			return;
		}
	}

	@Override
	protected void onDestroy() {
		if (btAdapter != null) {
			// Stops a running scan before the receiver is removed, so discovery does not continue
			// after the dialog closes.
			btAdapter.cancelDiscovery();
		}

		this.unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick()");

		btAdapter.cancelDiscovery();
		
		// The row comes from whichever list was tapped, paired or discovered.
		DeviceListItem item = (DeviceListItem) parent.getAdapter().getItem(position);
		if (item != null) {
			Intent intent = new Intent();
			// The "No devices found" row carries this address, which is turned into null here, so
			// the caller gets RESULT_OK with a null address. The "No devices have been paired" row
			// already has a null address.
			if( item.address != null && item.address.equals("00:00:00:00:00:00") ){
				// This changes the stored item itself, not a copy.
				item.address = null;
			}
			intent.putExtra(EXTRA_DEVICE_ADDRESS, item.address);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED, null);
		}
		
		finish();
	}

	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick()");
		
		// The same button starts or stops a scan depending on the adapter's current state.
		if (btAdapter.isDiscovering()) {
			stopDiscovery();
		} else {
			startDiscovery();
		}
	}

	private void startDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle("Scanning for devices...");
		// Drops any weight given during an earlier scan, because the list is about to be emptied;
		// the receiver adds the weight again once more than three devices are found.
		layoutOtherDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txtOtherDevices.setVisibility(View.VISIBLE);
		lstOtherDevices.clear();
		btAdapter.startDiscovery();

		btnScan.setText("Stop scan");
	}

	private void stopDiscovery() {
		// Cancelling also makes the adapter broadcast ACTION_DISCOVERY_FINISHED, which repeats
		// this UI reset. Both paths add the "No devices found" row only when the list is empty, so
		// it appears once.
		btAdapter.cancelDiscovery();

		setProgressBarIndeterminateVisibility(false);
		setTitle("Select a device to connect");

		if (lstOtherDevices.getCount() == 0) {
			lstOtherDevices.addItem("No devices found", "00:00:00:00:00:00");
		}

		btnScan.setText("Scan for devices");
	}

	/**
	 * Bluetooth 장치 검색 결과 수신
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Runs on the main thread, so it can update the views and adapters directly.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				 //Get the BluetoothDevice object from the Intent
				 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Add the name and address to an array adapter to show in a ListView

				String name = device.getName();
				String address = device.getAddress();

				Log.i(TAG, String.format(Locale.US, "INFO. Discovered Device [%s, %s]", name, address));
				
				// Bonded devices are skipped because onCreate already lists them in the paired
				// section when their name matches.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					return;
				}
				
				// Devices with no name are not listed.
				if (null != name && name.contains(DEVICE_NAME)) {	
					lstOtherDevices.addItem(name, address);
					// Once a fourth match arrives, this section takes a weighted share of the
					// height so the list can grow.
					if (lstOtherDevices.getCount() > 3) {
						layoutOtherDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					}
					
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("Select a device to connect");

				// If the scan found nothing matching, this adds the "No devices found" row so the
				// list is not blank.
				if (lstOtherDevices.getCount() == 0) {
					lstOtherDevices.addItem("No devices found", "00:00:00:00:00:00");
				}

				btnScan.setText("Scan for devices");
			}
		}
	};
	
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 7.5 px becomes 8.
	 */
	protected int getDIPtoPixel( int dip ) {
		Resources resource = getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();
		float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
		return (int) (fpixels + 0.5f);
	}
}
