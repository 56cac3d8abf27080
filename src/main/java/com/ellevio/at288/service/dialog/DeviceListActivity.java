/*
 * Shows a dialog-styled window that lists bonded Bluetooth devices and, after a scan, nearby
 * unbonded ones, then hands the chosen address to the reader service. onCreate builds the layout
 * in code and binds to the service. The device lists are filled, and the discovery receiver
 * registered, only once the service connects. Tapping a row sends its address through
 * connectDevice and closes the window. The btAdapter field is shared across these steps: it stays
 * null until the service connects, and onClick, onDestroy and a reconnect treat a non-null value
 * as a sign that the receiver is registered.
 */
package com.ellevio.at288.service.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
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

import com.ellevio.at288.service.aidl.IReaderService;

import java.util.Set;

public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {
	private static final String TAG = "DeviceListActivity";

	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	
	/**
	 * Null until the service connects. A non-null value also means the discovery receiver is
	 * registered, so the code checks it before scanning or unregistering.
	 */
	private BluetoothAdapter	btAdapter;
	/**
	 * Null before the service connects; onItemClick skips the connect request while it is still
	 * null.
	 */
	private IReaderService		readerService;
	private LinearLayout		layoutPairedDevices;
	private TextView			txtPairedDevices;
	private DeviceListAdapter	lstPairedDevices;
	private LinearLayout		layoutOtherDevices;
	private TextView			txtOtherDevices;
	private DeviceListAdapter	lstOtherDevices;
	private Button				btnScan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this call comes
		// first; it lets onClick show a progress spinner in the title bar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle("Select a device to connect");
		setTheme(android.R.style.Theme_Dialog);
		// No other setResult call exists in this class, so the caller always sees RESULT_CANCELED.
		// The choice is sent straight to the service instead.
		setResult(Activity.RESULT_CANCELED);
		
		ListView list = null;
		// 5 dp converted to whole pixels for header padding; at density 2.0 this is 10 px.
		int padding = getDIPtoPixel(5);

		LinearLayout layoutRoot = new LinearLayout(this);
		layoutRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutRoot.setOrientation(LinearLayout.VERTICAL);
		
			// The paired-devices section: its header stays hidden until onServiceConnected finds
			// at least one bonded device.
			layoutPairedDevices = new LinearLayout(this);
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

				list = new ListView(this);
				list.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1));
				list.setStackFromBottom(true);
				lstPairedDevices = new DeviceListAdapter();
				list.setAdapter(lstPairedDevices);
				// Both lists share this activity as their click listener; onItemClick reads the
				// row from whichever adapter raised the click.
				list.setOnItemClickListener(this);
				layoutPairedDevices.addView(list);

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

				list = new ListView(this);
				list.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1));
				list.setStackFromBottom(true);
				lstOtherDevices = new DeviceListAdapter();
				list.setAdapter(lstOtherDevices);
				list.setOnItemClickListener(this);
				layoutOtherDevices.addView(list);

			btnScan = new Button(this);
			btnScan.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			btnScan.setText("Scan for devices");
			btnScan.setOnClickListener(this);
			layoutRoot.addView(btnScan);
		
		setContentView(layoutRoot);
		
		// Setting the package restricts the intent to this app. BIND_AUTO_CREATE starts the
		// service if it is not running, and the rest of the setup waits for onServiceConnected.
		bindService(new Intent("com.ellevio.at288.service.AT288Service").setPackage(getPackageName()), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);

		// The receiver is registered together with btAdapter once the service connects
		if (null != btAdapter) {
			btAdapter.cancelDiscovery();
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows exist only after onServiceConnected has filled them, so btAdapter is set by now.
		// Any scan still running is stopped before the connect request is sent.
		btAdapter.cancelDiscovery();
		
		DeviceListItem item = (DeviceListItem)parent.getAdapter().getItem(position);
		if (null != readerService) {
			try {
				// If the service is not connected, no request is sent, yet the window still closes
				// below.
				readerService.connectDevice(item.address);
			} catch (RemoteException ex) {
				Log.e(TAG, String.format("Failed to connect device [%s]", item.address));
			}
		}
		// The window closes whether the connect call succeeded, failed, or was skipped.
		finish();
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick()");
		// The adapter and the receiver that a scan needs are set up once the service connects.
		if (null == btAdapter) { return; }
		
		// Uses the progress window feature requested in onCreate; the receiver turns the spinner
		// off when discovery finishes.
		setProgressBarIndeterminateVisibility(true);
		setTitle("Scanning for devices...");
		
		txtOtherDevices.setVisibility(View.VISIBLE);
		// A scan already in progress is cancelled so startDiscovery begins a fresh one.
		if (btAdapter.isDiscovering()) { btAdapter.cancelDiscovery(); }
		btAdapter.startDiscovery();
		
		// Hiding the button limits each dialog to one scan.
		btnScan.setVisibility(View.GONE);
	}

	/**
	 * Registered in onServiceConnected for two actions: each found device, and the end of
	 * discovery.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because the paired list already shows them.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					lstOtherDevices.addItem(device.getName(), device.getAddress());

					// From the fourth found device on, the section gets layout weight 1 so it
					// shares the remaining height instead of growing with its contents.
					if (lstOtherDevices.getCount() > 3) {
						layoutOtherDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					}
				}
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("Select a device to connect");
				
				// The placeholder row appears only when the scan found nothing; it has no address,
				// so the adapter draws it without an address line.
				if (lstOtherDevices.getCount() == 0) {
					lstOtherDevices.addItem("No devices found");
				}
			}
		}
	};
	protected int getDIPtoPixel(int value) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
		// Rounds to the nearest pixel by adding 0.5 before truncating: 5 dp at density 1.5 is 7.5
		// px, which becomes 8.
		return (int)(pixels + 0.5f); 
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (null == service) { return; }
			
			// Gives the local service object when it runs in this process, or a Binder proxy
			// otherwise.
			readerService = IReaderService.Stub.asInterface(service);
			
			// The list and receiver changes are posted to the main thread, which the adapters'
			// notifyDataSetChanged calls and the view updates require.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A reconnect, after the service restarts, lists the devices and registers anew.
					if (null != btAdapter) { unregisterReceiver(receiver); }
					// Cleared so a reconnect does not repeat the bonded devices.
					lstPairedDevices.clear();
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					// The same receiver is registered twice, once per filter. A single
					// unregisterReceiver call removes both registrations.
					registerReceiver(receiver, filter);
					filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(receiver, filter);
				
					btAdapter = BluetoothAdapter.getDefaultAdapter();
					Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
					
					// With no bonded devices the header stays hidden and a placeholder row without
					// an address is shown instead.
					if (pairedDevices.size() > 0) {
						txtPairedDevices.setVisibility(View.VISIBLE);
						
						for (BluetoothDevice device : pairedDevices) {
							lstPairedDevices.addItem(device.getName(), device.getAddress());
						}
					} else {
						lstPairedDevices.addItem("No devices have been paired");
					}
					
					// More than four rows gives the section weight 1 so it shares height with the
					// other section. Otherwise it wraps its content, which also resets any weight
					// set by an earlier connection.
					if (lstPairedDevices.getCount() > 4) {
						layoutPairedDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					} else {
						layoutPairedDevices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			});
		}
 
		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (null != readerService) {
			}
		}
	};
}
