/*
 * Drives the library's DeviceListActivity through Robolectric's Bluetooth shadows. It checks which
 * paired and discovered devices are listed, how the scan button toggles discovery, the placeholder
 * rows, and the result handed back when a row is picked. The helpers walk the view tree by child
 * index, so they depend on the layout order: the activity root holds the paired section, the found
 * section and the scan button, and each section holds its ListView as its second child.
 */
package com.ellevio.at288.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    static BluetoothDevice device(String address, String name, int bondState) {
        // Registers a device on the shadow adapter at the given address, with the given name and
        // bond state.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    static ViewGroup root(Activity activity) {
        // The activity's own root view is the first child of the content frame.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Section 0 lists the paired devices, section 1 the ones found by a scan. */
    static ListView list(Activity activity, int section) {
        return (ListView) ((ViewGroup) root(activity).getChildAt(section)).getChildAt(1);
    }

    static String row(ListView list, int position) {
        // Adapter items are DeviceListItem objects, so the test reads their name field rather than
        // the rendered row text.
        return ((DeviceListItem) list.getAdapter().getItem(position)).name;
    }

    @Test
    public void listsPairsAndScansForReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(
                device("00:11:22:33:44:01", "AT288 0001", BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:02", "Headset", BluetoothDevice.BOND_BONDED)));
        // With the location permissions already granted, setup makes no permission request, which
        // the next assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ListView paired = list(activity, 0), other = list(activity, 1);
        // Of the two bonded devices, only the one named "AT288 0001" is listed; the headset is
        // left out.
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals("AT288 0001", row(paired, 0));

        Button scan = (Button) root(activity).getChildAt(2);
        // The first click starts discovery and relabels the button "Stop scan"; the second click,
        // further down, cancels discovery and restores "Scan for devices".
        scan.performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals("Stop scan", scan.getText().toString());
        // Three ACTION_FOUND broadcasts: a new reader, an unrelated speaker, and the reader that
        // is already bonded. Only the new reader ends up in the found list.
        for (BluetoothDevice found : new BluetoothDevice[] {
                device("00:11:22:33:44:03", "AT288 0003", BluetoothDevice.BOND_NONE),
                device("00:11:22:33:44:04", "Speaker", BluetoothDevice.BOND_NONE),
                device("00:11:22:33:44:01", "AT288 0001", BluetoothDevice.BOND_BONDED) }) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // Broadcasts are delivered on the main looper, so it must be idled before the rows are
        // counted.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, other.getAdapter().getCount());
        assertEquals("AT288 0003", row(other, 0));
        scan.performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals("Scan for devices", scan.getText().toString());

        // Picking a found row finishes the activity with RESULT_OK and puts that row's address
        // under EXTRA_DEVICE_ADDRESS.
        other.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("00:11:22:33:44:03", shadow.getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void placeholdersAndPermissionRequest() {
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Without the granted permissions, setup requests location access, with
        // ACCESS_COARSE_LOCATION first in the array.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // An empty bonded set still shows one row, the "No devices have been paired" placeholder.
        assertEquals("No devices have been paired", row(list(activity, 0), 0));

        ListView other = list(activity, 1);
        // When discovery finishes with nothing found, the found list shows a single "No devices
        // found" row.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, other.getAdapter().getCount());
        assertEquals("No devices found", row(other, 0));
        // Clicking that placeholder still finishes with RESULT_OK, but the result intent carries
        // no address.
        other.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
