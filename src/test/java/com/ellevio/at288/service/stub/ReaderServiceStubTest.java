/*
 * Drives the library's ReaderService end to end against the service stub. Each test binds the
 * service, registers a Recorder and connects over Robolectric's Bluetooth socket shadows to a
 * ReaderStandIn that answers commands and reports tags from stubs/tags.txt. The test then waits
 * for the recorded events. Events are plain strings such as "state 3" or "tag 5 <value>", so
 * assertions match on text and on order. The static helpers (ADDRESS, SERIAL, Recorder, waitFor,
 * device, attachReader) are shared with the other test classes.
 */
package com.ellevio.at288.service.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.ellevio.at288.lib.ReaderService;
import com.ellevio.at288.lib.type.BankType;
import com.ellevio.at288.lib.type.ModelType;
import com.ellevio.at288.lib.type.StoredModeType;
import com.ellevio.at288.service.aidl.IReaderReceiver;
import com.ellevio.at288.stubs.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceStubTest {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Passed to createRfcommSocketToServiceRecord whenever a reader is attached to a device's
     * socket.
     */
    public static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Records every event as text, in arrival order. */
    public static class Recorder extends IReaderReceiver.Stub {
        /**
         * The test thread reads this list while callbacks may append to it from other threads; a
         * copy-on-write list lets contains() and iteration run without locking.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public void onReaderStateChange(int state) { events.add("state " + state); }
        public void onReaderReadTag(int event, String tag) { events.add("tag " + event + " " + tag); }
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
    /**
     * Stays -1 until the creation callback stores its result code, which
     * bindsAndDestroyClosesTheReader expects to be NO_ERROR.
     */
    int created = -1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new ReaderService(app, index -> created = index);
        // Binding completes through posted callbacks, so setup polls until the service reports
        // itself created and only then registers the recorder.
        waitFor(() -> reader.isCreated());
        reader.registerReceiver(recorder);
    }

    @After
    public void tearDown() {
        reader.destroy();
        // Idles so the work posted by destroy runs before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition { boolean met(); }

    /**
     * Polls for up to five seconds. Each round idles the main looper so posted callbacks run,
     * checks the condition, and sleeps 5 ms so work on other threads, such as the reader's socket
     * traffic, can progress. Past the deadline it fails with "timed out".
     */
    public static void waitFor(Condition condition) {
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

    public static BluetoothDevice device(String name) {
        // Every device gets the same ADDRESS, so only the name differs. Tests pick "AT288 ..." or
        // "AT288J ..." and then expect AT288 or AT288Japan as the model type.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        return device;
    }

    /** Puts the stand-in reader on the far end of a socket. */
    public static void attachReader(BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // The reader reads what the app writes from the output sink and answers through the input
        // feeder. stubs/tags.txt is resolved against the working directory.
        new ReaderStandIn(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), Paths.get("stubs/tags.txt")).start();
    }

    void connect(String name) throws Exception {
        attachReader(device(name).createRfcommSocketToServiceRecord(SERIAL));
        connectWithoutReader();
    }

    void connectWithoutReader() {
        reader.setDeviceAddress(ADDRESS);
        // connectMostRecentDevice connects to the address set on the line before.
        reader.connectMostRecentDevice();
        await("state " + ReaderService.STATE_CONNECTED);
    }

    @Test
    public void bindsAndDestroyClosesTheReader() throws Exception {
        // The creation callback already ran during setUp, with NO_ERROR.
        assertEquals(ReaderService.NO_ERROR, created);
        connect("AT288 0001");
        reader.destroy();
        await("state " + ReaderService.STATE_NONE);
    }

    @Test
    public void connectsToTheMostRecentDevice() throws Exception {
        connect("AT288 0001");
        // The connection passes through state 2 immediately before state 3.
        assertEquals("state 2", recorder.events.get(recorder.events.indexOf("state 3") - 1));
        assertEquals(ADDRESS, reader.getDeviceAddress());
        assertEquals(ModelType.AT288, reader.getModelType());
        reader.close();
        await("state 0");
        // Closing the connection resets the model type to None.
        assertEquals(ModelType.None, reader.getModelType());
    }

    @Test
    public void inventoryReportsTags() throws Exception {
        connect("AT288 0001");
        reader.inventoryMultiple();
        // The action change 'f' comes before any tags, and stopping the inventory is confirmed by
        // action '3'.
        await("action f");
        // Tag events carry code 5, and the value holds four hex characters before the EPC.
        await("tag 5 3000300833B2DDD9014000000001");
        await("tag 5 3000300833B2DDD9014000000002");
        await("tag 5 30003400AB00000000000000C0DE");
        reader.stopOperation();
        await("action 3");
    }

    @Test
    public void unregisteredReceiversGetNoMoreEvents() throws Exception {
        Recorder other = new Recorder();
        reader.registerReceiver(other);
        connect("AT288 0001");
        // The second receiver also sees the connection before it is removed, so its later silence
        // is caused by unregisterReceiver.
        waitFor(() -> other.events.contains("state 3"));
        reader.unregisterReceiver(other);
        reader.close();
        await("state 0");
        // The "state 0" from close reaches only the receiver that is still registered.
        assertFalse(other.events.contains("state 0"));
    }

    /** Keeps the server socket that the service listens on, so that a reader can connect to it. */
    @Implements(BluetoothAdapter.class)
    public static class KeepServerSocket extends ShadowBluetoothAdapter {
        /**
         * Static, because the test has no handle on the shadow instance; volatile, so the test
         * thread's waitFor sees the socket written by whichever thread called the listen method.
         */
        static volatile BluetoothServerSocket server;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Delegates to the normal shadow and keeps the server socket it returns.
            return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Test
    @Config(shadows = KeepServerSocket.class)
    public void listensForAReader() throws Exception {
        reader.startListen();
        // startListen reports state 1 while it waits for an incoming connection.
        await("state 1");
        waitFor(() -> KeepServerSocket.server != null);
        ShadowBluetoothServerSocket server = shadowOf(KeepServerSocket.server);
        // deviceConnected simulates an incoming connection and returns the accepted socket, to
        // which the reader is then attached.
        attachReader(server.deviceConnected(device("AT288J 0002")));
        await("state 3");
        assertEquals(ModelType.AT288Japan, reader.getModelType());
    }

    @Test
    public void startsTheDeviceListAndDiscoverableScreens() {
        reader.openDeviceListActivity();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(com.ellevio.at288.service.dialog.DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // The screen is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        reader.ensureDiscoverable();
        // ensureDiscoverable asks for discoverability only while the scan mode is not connectable
        // and discoverable; once it is, the second call starts nothing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        reader.ensureDiscoverable();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** The EPCs that one inventory reports, up to the reader's next idle action. */
    List<String> inventory(Runnable start) {
        // Clearing first keeps tags and the "action 3" left over from an earlier inventory from
        // satisfying this wait.
        recorder.events.clear();
        start.run();
        reader.stopOperation();
        await("action 3");
        List<String> epcs = new ArrayList<>();
        for (String event : recorder.events) {
            // substring(10) skips "tag 5 " (6 characters) plus the four hex characters before the
            // EPC.
            if (event.startsWith("tag 5 ")) epcs.add(event.substring(10));
        }
        return epcs;
    }

    static final String EPC1 = "300833B2DDD9014000000001", EPC2 = "300833B2DDD9014000000002", EPC3 = "3400AB00000000000000C0DE";

    @Test
    public void inventoriesReportTheMatchingTags() throws Exception {
        connect("AT288 0001");
        assertEquals(List.of(EPC3), inventory(() -> reader.inventory("3400")));
        assertTrue(recorder.events.contains("action f"));
        assertEquals(List.of(EPC3), inventory(() -> reader.inventorySelection("E2003412")));
        assertEquals(List.of(EPC1, EPC2), inventory(() -> reader.inventoryMemory(2, 0, 2, "E2801100")));
        assertEquals(List.of(EPC2), inventory(() -> reader.inventoryFiltering("2", "F", "23")));
        assertEquals(List.of(EPC1), inventory(() -> reader.inventorySingle()));
        assertTrue(recorder.events.contains("action e"));
    }

    static final StringBuilder USER1 = new StringBuilder();
    static {
        // Expected User bank content: 80 words counting up from 0x1000, each formatted as four hex
        // characters, 320 characters in all.
        for (int i = 0; i < 80; i++) USER1.append(String.format("%04X", 0x1000 + i));
    }

    @Test
    public void readsMemoryLongerThanOneItem() throws Exception {
        connect("AT288 0001");
        // 80 words exceed one 64-word item, so the read goes out as 64 + 16 words and comes back
        // as a single response 6: "01" followed by all the data.
        reader.readMemory(BankType.User, 0, 80);
        await("response 6 01" + USER1);
        recorder.events.clear();
        // Addressed by TID, items shrink to 32 words (80 = 32 + 32 + 16), but the joined response
        // is identical.
        reader.readMemory(BankType.User, 0, 80, "E28011002000123400000001");
        await("response 6 01" + USER1);
    }

    @Test
    public void writesMemoryThenReadsItBack() throws Exception {
        connect("AT288 0001");
        // 80 characters are 20 words and 32 characters are 8 words, matching the read lengths
        // below. The untargeted read still returns the A's, so the TID-addressed write changed
        // only that tag.
        String first = "A".repeat(80), second = "B".repeat(32), tid2 = "E28011002000123400000002";
        reader.writeMemory(BankType.User, 0, first);
        await("response 7 01");
        recorder.events.clear();
        reader.writeMemory(BankType.User, 0, second, tid2);
        await("response 7 01");
        reader.readMemory(BankType.User, 0, 20);
        await("response 6 01" + first);
        reader.readMemory(BankType.User, 0, 8, tid2);
        await("response 6 01" + second);
    }

    @Test
    public void lockedBanksRefuseWritesAndKilledTagsAreGone() throws Exception {
        connect("AT288 0001");
        // After the lock, a User write is refused with "04", which ReaderServiceTest maps to
        // "Memory locked".
        reader.lock("00000000", "3");
        await("response 8 01");
        reader.writeMemory(BankType.User, 0, "1234");
        await("response 7 04");
        reader.kill("11111111");
        // The first kill gets "00" and the second gets "01". The tag that is gone is EPC1, which
        // the next inventory no longer reports.
        await("response 9 00");
        reader.kill("87654321");
        await("response 9 01");
        assertEquals(List.of(EPC2, EPC3), inventory(() -> reader.inventoryMultiple()));
    }

    @Test
    public void propertiesGoThroughTheTypedWrappers() throws Exception {
        connect("AT288J 0002");
        assertEquals(ModelType.AT288Japan, reader.getModelType());
        reader.setPower(25);
        await("property p 25");
        // Port power is reported as property 'p' too, and the later getPower still returns 25, so
        // the two values are kept separately.
        reader.setPortPower(2, 21);
        await("property p 21");
        recorder.events.clear();
        reader.getPower();
        await("property p 25");
        reader.getPortPower(2);
        await("property p 21");
        // Commands are answered in order. Because the band is set before the LBT query, by the
        // time "B 0" has arrived any band reply would already be recorded; its absence shows the
        // AT288Japan model skips setGlobalBand.
        reader.setGlobalBand(3);
        reader.getLBTChannel();
        await("property B 0");
        assertFalse(recorder.events.contains("property f 3"));
    }

    @Test
    public void globalBandIsSetAndLbtChannelSkippedOnAt288() throws Exception {
        connect("AT288 0001");
        // Same ordering check the other way round: on the AT288 model the LBT query goes first,
        // and the band reply arriving without "B 0" shows the query was skipped.
        reader.getLBTChannel();
        reader.setGlobalBand(3);
        await("property f 3");
        assertFalse(recorder.events.contains("property B 0"));
    }

    @Test
    public void savesAndRestoresDefaultSettings() throws Exception {
        connect("AT288 0001");
        reader.setPower(10);
        await("property p 10");
        reader.saveSettings();
        await("response 11 01");
        reader.setPower(20);
        await("property p 20");
        recorder.events.clear();
        // Cleared so this await matches the reply to defaultSettings, not the earlier one to
        // saveSettings. The power read afterwards returns the saved 10, not 20.
        reader.defaultSettings();
        await("response 11 01");
        reader.getPower();
        await("property p 10");
    }

    @Test
    public void extendedPropertiesActivateAndStoredData() throws Exception {
        connect("AT288 0001");
        // Extended properties report under their own codes, for example '2' for power, '1' for
        // activate and '5' for continue mode.
        reader.setPowerEx(25);
        await("extended 2 25");
        recorder.events.clear();
        reader.getPowerEx();
        await("extended 2 25");
        reader.activate();
        await("extended 1 1");
        reader.setContinueModeEx(true);
        await("extended 5 1");
        reader.setStoredMode(StoredModeType.Stored);
        await("extended 6 1");
        // With stored mode on, the three tags from this inventory are kept. getStoredData lists
        // them comma-separated, deleteStoredData reports the count 3, and a later read comes back
        // empty.
        inventory(() -> reader.inventoryMultiple());
        reader.getStoredData();
        await("extended a " + EPC1 + "," + EPC2 + "," + EPC3);
        reader.deleteStoredData();
        await("extended b 3");
        reader.getStoredData();
        await("extended a ");
    }

    @Test
    public void commandsAnswerAsCommandOrByTheirKind() throws Exception {
        connect("AT288 0001");
        // With wait true, the raw reply "Pv STANDIN-1.0" is reported as response 11. With wait
        // false, the same reply is dispatched as property 'v' with the text after it.
        reader.command("gv", true);
        await("response 11 Pv STANDIN-1.0");
        reader.command("gv", false);
        await("property v STANDIN-1.0");
    }

    @Test
    public void waitsTheResponseTimeThenTimesOut() throws Exception {
        // The response time starts at 3000 ms.
        assertEquals(3000, reader.getResponseTime());
        reader.setResponseTime(500);
        assertEquals(500, reader.getResponseTime());
        // No reader is attached, so the firmware request is never answered; the timeout fires at
        // exactly 500 ms of looper time, not at 499.
        connectWithoutReader();
        reader.getFirmwareVersion();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(recorder.events.contains("timeout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(recorder.events.contains("timeout"));
    }

    @Test
    public void errorCodeInTheMiddleOfAReadEndsIt() throws Exception {
        connect("AT288 0001");
        reader.readMemory(BankType.User, 0, 100);
        // The 100-word read (64 + 36) ends with a single response carrying error 03. The rest is
        // dropped: the next command's reply is a property, and only one response event is ever
        // recorded.
        await("response 6 03");
        reader.getFirmwareVersion();
        await("property v STANDIN-1.0");
        assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("response")).count());
    }

    @Test
    public void errorReplyEndsTheWait() throws Exception {
        reader.setResponseTime(500);
        connect("AT288 0001");
        reader.getSetting("?");
        // The error reply "Eg?" is delivered as a message and ends the wait, so no timeout follows
        // in the next 500 ms.
        await("message Eg?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(recorder.events.contains("timeout"));
    }

    @Test
    public void failedConnectGoesBackToNone() throws Exception {
        BluetoothSocket socket = device("AT288 0001").createRfcommSocketToServiceRecord(SERIAL);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        reader.setDeviceAddress(ADDRESS);
        reader.connectMostRecentDevice();
        // The refused connect reports state 2 and then falls back to 0, with no other events, and
        // the service ends at STATE_NONE.
        await("state 0");
        assertEquals(List.of("state 2", "state 0"), recorder.events);
        assertEquals(ReaderService.STATE_NONE, reader.getState());
    }
}
