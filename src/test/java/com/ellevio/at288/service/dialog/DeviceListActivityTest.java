/*
 * Tests the service module's DeviceListActivity, which binds to the reader service and builds its
 * device list through it. Picking a paired reader makes the service connect to it, the placeholder
 * row closes the dialog without connecting, and a scan click before the binding completes is
 * ignored. Recycled row views must show the new device's address. The test reuses
 * ReaderServiceStubTest's helpers to create the device, attach a ReaderStandIn to its socket, and
 * poll with waitFor.
 */
package com.ellevio.at288.service.dialog;

import static com.ellevio.at288.service.stub.ReaderServiceStubTest.ADDRESS;
import static com.ellevio.at288.service.stub.ReaderServiceStubTest.SERIAL;
import static com.ellevio.at288.service.stub.ReaderServiceStubTest.attachReader;
import static com.ellevio.at288.service.stub.ReaderServiceStubTest.device;
import static com.ellevio.at288.service.stub.ReaderServiceStubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevio.at288.lib.ReaderService;
import com.ellevio.at288.service.stub.ReaderServiceStubTest.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    @Test
    public void aPairedRowConnectsTheServiceToTheReader() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // device() always uses ADDRESS, so the bonded reader and the socket created below share
        // that address.
        BluetoothDevice reader = device("AT288 0001");
        shadowOf(adapter).setBondedDevices(Set.of(reader));
        // The reader is attached to the socket before the service connects, so its replies are
        // ready once the connection opens.
        attachReader(reader.createRfcommSocketToServiceRecord(SERIAL));
        // The callback receives the creation result code; it is ignored here, and readiness is
        // polled with isCreated instead.
        ReaderService app = new ReaderService(RuntimeEnvironment.getApplication(), index -> { });
        waitFor(app::isCreated);
        Recorder recorder = new Recorder();
        app.registerReceiver(recorder);

        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView paired = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // The list fills only after the activity's binding to the service completes, so the test
        // polls rather than asserting straight after setup.
        waitFor(() -> paired.getAdapter().getCount() == 1);
        assertEquals(ADDRESS, ((DeviceListItem) paired.getAdapter().getItem(0)).address);

        View scan = root.getChildAt(2);
        scan.performClick();
        assertTrue(adapter.isDiscovering());
        // In this activity a scan click starts discovery and hides the button, rather than
        // relabelling it as the library version does.
        assertEquals(View.GONE, scan.getVisibility());

        paired.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        // Selecting the row finishes the activity, and the service then connects to the reader,
        // which shows up as STATE_CONNECTED on the receiver.
        waitFor(() -> recorder.events.contains("state " + ReaderService.STATE_CONNECTED));
    }

    @Test
    public void thePlaceholderRowClosesTheDialogWithoutConnecting() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderService app = new ReaderService(RuntimeEnvironment.getApplication(), index -> { });
        waitFor(app::isCreated);

        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView paired = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        waitFor(() -> paired.getAdapter().getCount() == 1);
        // With no bonded devices, the only row is a placeholder whose address is null.
        assertNull(((DeviceListItem) paired.getAdapter().getItem(0)).address);

        paired.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        // Clicking the placeholder finishes the activity but leaves the service at STATE_NONE.
        assertEquals(ReaderService.STATE_NONE, app.getState());
    }

    @Test
    public void scanBeforeTheServiceConnectsIsIgnored() {
        // Declaring the action unbindable makes the activity's bind fail, so its service
        // connection never arrives; the scan click then does nothing and the button stays visible.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.ellevio.at288.service.AT288Service");
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View scan = root.getChildAt(2);
        scan.performClick();
        assertEquals(View.VISIBLE, scan.getVisibility());
    }

    @Test
    public void aDeviceRowAfterAPlaceholderShowsItsAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView paired = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // getChildCount counts laid-out row views, not adapter items, so this waits until the
        // placeholder row's view exists and can be recycled.
        waitFor(() -> paired.getChildCount() == 1);

        // The service reconnects, and the placeholder row's view is recycled for the device.
        shadowOf(adapter).setBondedDevices(Set.of(device("AT288 0001")));
        // Replays onServiceConnected by hand on the recorded connection; the activity reloads its
        // list, which now holds the bonded reader in place of the placeholder.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceConnected(null, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
        // The row's second child holds the address, and it must show ADDRESS rather than text left
        // over from the recycled placeholder view.
        assertEquals(ADDRESS, ((TextView) ((ViewGroup) paired.getChildAt(0)).getChildAt(1)).getText().toString());
    }
}
