/*
 * Checks the static helpers of ReaderService under Robolectric. It covers Bluetooth support
 * detection, the request to enable Bluetooth, and the lookup that turns a reader response code
 * into text.
 */
package com.ellevio.at288.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceTest {
    @Test
    public void bluetoothHelpers() {
        assertTrue(ReaderService.isBluetoothSupported());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // While the shadow adapter is disabled, the helper starts ACTION_REQUEST_ENABLE for a
        // result, tagged with REQUEST_ENABLE_BLUETOOTH so the calling activity can match the
        // answer.
        ReaderService.showEnableBluetoothDialog(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(ReaderService.REQUEST_ENABLE_BLUETOOTH, request.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once the adapter reports enabled, the same call starts nothing, so there is no next
        // started-for-result request.
        ReaderService.showEnableBluetoothDialog(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Clearing the shadow's support flag makes isBluetoothSupported report false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(ReaderService.isBluetoothSupported());
    }

    @Test
    public void responsesByCode() {
        assertEquals("Success", ReaderService.getResponses("01"));
        assertEquals("Memory locked", ReaderService.getResponses("04"));
        assertEquals("Insufficient power", ReaderService.getResponses("0B"));
        // The lookup is case-sensitive: lowercase "0b" misses the "0B" entry and falls back to
        // "Unknown", and so does a null code.
        assertEquals("Unknown", ReaderService.getResponses("0b"));
        assertEquals("Unknown", ReaderService.getResponses(null));
    }
}
