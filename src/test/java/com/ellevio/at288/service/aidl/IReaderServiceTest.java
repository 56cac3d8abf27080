/*
 * Sends every call on ReaderServiceStub and Recorder through real AIDL marshalling. The Remote
 * binder hides the local object, so asInterface returns a Proxy that writes each call into a
 * Parcel, and the target Stub's onTransact unpacks it. The test checks that arguments, return
 * values and receiver callbacks, including char and null values, come through unchanged and in
 * call order.
 */
package com.ellevio.at288.service.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.ellevio.at288.service.stub.ReaderServiceStub;
import com.ellevio.at288.service.stub.ReaderServiceStubTest.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IReaderServiceTest {
    /** Hides the local object, so that asInterface hands out a Proxy that parcels every call. */
    static class Remote extends Binder {
        final Binder target;

        Remote(Binder target) { this.target = target; }

        @Override
        public IInterface queryLocalInterface(String descriptor) { return null; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Forwards the already-marshalled parcels to the target's transact, so the Stub
            // decodes them exactly as it would for a cross-process call.
            return target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void proxiesCarryArgumentsReturnValuesAndReceivers() throws Exception {
        List<String> calls = new ArrayList<>();
        // The overrides only record the arguments as they arrive on the far side, so no reader
        // command is sent.
        ReaderServiceStub stub = new ReaderServiceStub(RuntimeEnvironment.getApplication()) {
            @Override
            public void readMemory(int bank, int offset, int length, String tid) { calls.add(bank + "," + offset + "," + length + "," + tid); }

            @Override
            public void inventoryFiltering(String pattern, String mask, String offset) { calls.add(pattern + "," + mask + "," + offset); }

            @Override
            public void command(String content, boolean wait) { calls.add(content + "," + wait); }
        };
        // The stub is its own Handler.Callback on the main looper, so the test idles that looper
        // after close before it reads the state.
        stub.setHandler(new Handler(Looper.getMainLooper(), stub));
        IReaderService service = IReaderService.Stub.asInterface(new Remote(stub));
        // Confirms the proxy path is in use rather than a direct call on the stub.
        assertNotSame(stub, service);

        service.readMemory(3, 4, 70, null);
        service.inventoryFiltering("2", "F", "23");
        service.command("gv", true);
        service.command("gv", false);
        // A null TID comes through marshalling as null, and both values of wait arrive unchanged.
        assertEquals(List.of("3,4,70,null", "2,F,23", "gv,true", "gv,false"), calls);

        service.setResponseTime(1234);
        assertEquals(1234, service.getResponseTime());
        service.setDeviceAddress("00:11:22:33:AA:BB");
        assertEquals("00:11:22:33:AA:BB", service.getDeviceAddress());
        // Getters return their values over the reply parcel; with no reader connected, the model
        // type code is 0.
        assertEquals(0, service.getModelType());

        Recorder recorder = new Recorder();
        // The receiver is proxied too, so registerReceiver sends its binder through a parcel and
        // callbacks return across a second Remote wrapper.
        IReaderReceiver receiver = IReaderReceiver.Stub.asInterface(new Remote(recorder));
        service.registerReceiver(receiver);
        service.close();
        shadowOf(Looper.getMainLooper()).idle();
        // close reports state 0 to the registered receiver, which is why "state 0" is the first
        // recorded event.
        assertEquals(0, service.getState());

        receiver.onReaderReadTag(5, "3000ABCD");
        receiver.onReaderResponse(6, "01AAAA");
        // Each callback kind, char arguments included, goes through the proxy and must reach the
        // recorder in the order it was called.
        receiver.onReaderProperty('p', "30");
        receiver.onReaderActionChange('f');
        receiver.onReaderExtendedProperty('2', "25");
        receiver.onReaderTimeout();
        receiver.onReaderMessage("Eq");
        assertEquals(List.of("state 0", "tag 5 3000ABCD", "response 6 01AAAA", "property p 30", "action f",
                "extended 2 25", "timeout", "message Eq"), recorder.events);
    }
}
