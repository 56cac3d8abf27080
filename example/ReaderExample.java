import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.ellevio.at288.lib.ReaderService;
import com.ellevio.at288.lib.type.BankType;
import com.ellevio.at288.service.aidl.IReaderReceiver;
import com.ellevio.at288.stubs.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What an app does with the library: bind the reader service, connect to the reader, run an
 * inventory, read a tag's EPC bank and ask for the firmware version. Under Robolectric the host's
 * part is done here too: Bluetooth on, a known reader, and the stand-in reader on its socket.
 * Run: mvn -q test -Dtest=ReaderExample [-Dreader.tags=stubs/tags.txt]
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // The host: Bluetooth on, a reader named "AT288 ..." and the stand-in on its socket.
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("AT288 Example");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket link = shadowOf(socket);
        new ReaderStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder(),
                Paths.get(System.getProperty("reader.tags", "stubs/tags.txt"))).start();

        // The app.
        ReaderService reader = new ReaderService(app, result -> System.out.println("created: " + result));
        while (!reader.isCreated()) idle();
        reader.registerReceiver(new IReaderReceiver.Stub() {
            public void onReaderStateChange(int state) { print("state " + state); }
            public void onReaderReadTag(int event, String tag) { print("tag " + tag); }
            public void onReaderResponse(int command, String data) { print("response " + command + " " + data); }
            public void onReaderProperty(char code, String value) { print("property " + code + " " + value); }
            public void onReaderActionChange(char action) { print("action " + action); }
            public void onReaderExtendedProperty(char code, String value) { print("extended " + code + " " + value); }
            public void onReaderTimeout() { print("timeout"); }
            public void onReaderMessage(String message) { print("message " + message); }
        });

        reader.setDeviceAddress(ADDRESS);
        reader.connectMostRecentDevice();
        waitFor("state " + ReaderService.STATE_CONNECTED);

        reader.inventoryMultiple();
        reader.stopOperation();
        waitFor("action " + ReaderService.ACTION_STOP);

        String firstTag = events.stream().filter(e -> e.startsWith("tag ")).findFirst().orElse("none");
        System.out.println("reading the EPC bank of the first tag in the field: " + firstTag);
        reader.readMemory(BankType.EPC, 0, 8);
        waitFor("response " + ReaderService.ET_READMEMORY);

        reader.getFirmwareVersion();
        waitFor("property " + ReaderService.PROPERTY_VERSION);

        reader.destroy();
        waitFor("state " + ReaderService.STATE_NONE);
    }

    void print(String event) {
        System.out.println(event);
        events.add(event);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread deliver events until one starts with the given text. */
    void waitFor(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.stream().noneMatch(e -> e.startsWith(start))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no event " + start);
            idle();
            Thread.sleep(5);
        }
    }
}
