package com.ellevio.at288.service.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.ellevio.at288.lib.ReaderService;
import com.ellevio.at288.lib.type.ModelType;
import com.ellevio.at288.service.aidl.IReaderReceiver;
import com.ellevio.at288.stubs.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceStubTest {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Records every event as text, in arrival order. */
    static class Recorder extends IReaderReceiver.Stub {
        final List<String> events = new CopyOnWriteArrayList<>();
        public void onReaderStateChange(int state) { events.add("state " + state); }
        public void onReaderReadTag(int epc, String data) { events.add("tag " + epc + " " + data); }
        public void onReaderResponse(int command, String data) { events.add("response " + command + " " + data); }
        public void onReaderProperty(char code, String value) { events.add("property " + code + " " + value); }
        public void onReaderActionChange(char action) { events.add("action " + action); }
        public void onReaderExtendedProperty(char code, String value) { events.add("extended " + code + " " + value); }
        public void onReaderTimeout() { events.add("timeout"); }
        public void onReaderMessage(String message) { events.add("message " + message); }
    }

    Application app;
    ReaderService reader;
    Recorder recorder = new Recorder();
    int created = -1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new ReaderService(app, index -> created = index);
        waitFor(() -> reader.isCreated());
        reader.registerReceiver(recorder);
    }

    @After
    public void tearDown() {
        reader.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition { boolean met(); }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void await(String event) {
        waitFor(() -> recorder.events.contains(event));
    }

    /** The device the service will connect to, with the stand-in reader on its socket. */
    static BluetoothSocket attachReader(String name) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        new ReaderStandIn(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), Paths.get("stubs/tags.txt")).start();
        return socket;
    }

    void connect(String name) throws Exception {
        attachReader(name);
        reader.setDeviceAddress(ADDRESS);
        reader.connectMostRecentDevice();
        await("state " + ReaderService.STATE_CONNECTED);
    }

    @Test
    public void bindsAndDestroyClosesTheReader() throws Exception {
        assertEquals(ReaderService.NO_ERROR, created);
        connect("AT288 0001");
        reader.destroy();
        await("state " + ReaderService.STATE_NONE);
    }

    @Test
    public void connectsToTheMostRecentDevice() throws Exception {
        connect("AT288 0001");
        assertEquals("state 2", recorder.events.get(recorder.events.indexOf("state 3") - 1));
        assertEquals(ADDRESS, reader.getDeviceAddress());
        assertEquals(ModelType.AT288, reader.getModelType());
        reader.close();
        await("state 0");
        assertEquals(ModelType.None, reader.getModelType());
    }

    @Test
    public void inventoryReportsTags() throws Exception {
        connect("AT288 0001");
        reader.inventoryMultiple();
        await("action f");
        await("tag 5 3000300833B2DDD9014000000001");
        await("tag 5 3000300833B2DDD9014000000002");
        await("tag 5 30003400AB00000000000000C0DE");
        reader.stopOperation();
        await("action 3");
    }
}
