/*
 * Carries each reader-service call across Binder as a numbered transaction. On the caller side
 * Proxy writes the interface token and the arguments into a Parcel, sends it with transact and
 * waits, then reads the exception status and any return value from the reply. On the service side
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the method
 * that the concrete service implements. Stub.asInterface picks between the two: the local object
 * when caller and service share a process, otherwise a new Proxy. The transaction codes and the
 * argument order together form the wire format, so both sides must change together.
 */
package com.ellevio.at288.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the reader service. Unlike IReaderReceiver every call is two-way: the caller
 * waits, and the reply carries the return value or the exception thrown by the service.
 */
public interface IReaderService extends IInterface {
	public abstract void startListen() throws RemoteException;

	/**
	 * The int travels in the reply after the no-exception marker; Proxy reads it back with
	 * readInt.
	 */
	public abstract int getModelType() throws RemoteException;

	public abstract String getDeviceAddress() throws RemoteException;

	public abstract void setDeviceAddress(String address) throws RemoteException;

	public abstract int getResponseTime() throws RemoteException;

	public abstract void setResponseTime(int value) throws RemoteException;

	public abstract int getState() throws RemoteException;

	/**
	 * The receiver crosses as its binder, so the service gets a handle it can call back on; a null
	 * receiver is sent as a null binder.
	 */
	public abstract void registerReceiver(IReaderReceiver receiver) throws RemoteException;

	public abstract void unregisterReceiver(IReaderReceiver receiver) throws RemoteException;

	public abstract void openDeviceListActivity() throws RemoteException;

	public abstract void connectMostRecentDevice() throws RemoteException;

	public abstract void connectDevice(String address) throws RemoteException;

	public abstract void ensureDiscoverable() throws RemoteException;

	public abstract void close() throws RemoteException;

	public abstract void activate() throws RemoteException;

	/**
	 * tagMask may be null: a Parcel carries a null string and the service reads it back as null.
	 */
	public abstract void inventory(String tagMask) throws RemoteException;

	public abstract void inventoryMemory(int membank, int offset, int length, String tagPattern) throws RemoteException;

	public abstract void inventoryMultiple() throws RemoteException;

	public abstract void inventorySingle() throws RemoteException;

	public abstract void inventorySelection(String tid) throws RemoteException;

	public abstract void inventoryFiltering(String tagPattern, String filterMask, String filterOffset) throws RemoteException;

	public abstract void stopOperation() throws RemoteException;

	/**
	 * Three ints and then one string, in this order on both sides; the service treats a null tid
	 * as a plain read and any other value as a masked read.
	 */
	public abstract void readMemory(int bank, int offset, int length, String tid) throws RemoteException;

	public abstract void writeMemory(int bank, int offset, String value, String tid) throws RemoteException;

	public abstract void lock(String accessPwd, String field, String tid) throws RemoteException;

	public abstract void kill(String password) throws RemoteException;

	public abstract void getSetting(String property) throws RemoteException;

	public abstract void setSetting(String property, String value) throws RemoteException;

	public abstract void defaultSetting() throws RemoteException;

	public abstract void saveSetting() throws RemoteException;

	/**
	 * waitForResponse is not sent as a boolean but as an int, 1 for true and 0 for false.
	 */
	public abstract void command(String content, boolean waitForResponse) throws RemoteException;

	public abstract void commandExt(String content, boolean waitForResponse) throws RemoteException;

	/**
	 * Service side. The service extends it, and onTransact turns incoming parcels into calls.
	 */
	public abstract static class Stub extends Binder implements IReaderService {
		/**
		 * The same text serves three purposes: the key for queryLocalInterface, the token that
		 * every proxy call writes first and onTransact checks, and the answer to
		 * INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.ellevio.at288.service.aidl.IReaderService";
		/**
		 * Transaction codes run 1 to 32 in declaration order and must match on both sides.
		 */
		static final int TRANSACTION_startListen = 1;
		static final int TRANSACTION_getModelType = 2;
		static final int TRANSACTION_getDeviceAddress = 3;
		static final int TRANSACTION_setDeviceAddress = 4;
		static final int TRANSACTION_getResponseTime = 5;
		static final int TRANSACTION_setResponseTime = 6;
		static final int TRANSACTION_getState = 7;
		static final int TRANSACTION_registerReceiver = 8;
		static final int TRANSACTION_unregisterReceiver = 9;
		static final int TRANSACTION_openDeviceListActivity = 10;
		static final int TRANSACTION_connectMostRecentDevice = 11;
		static final int TRANSACTION_connectDevice = 12;
		static final int TRANSACTION_ensureDiscoverable = 13;
		static final int TRANSACTION_close = 14;
		static final int TRANSACTION_activate = 15;
		static final int TRANSACTION_inventory = 16;
		static final int TRANSACTION_inventoryMemory = 17;
		static final int TRANSACTION_inventoryMultiple = 18;
		static final int TRANSACTION_inventorySingle = 19;
		static final int TRANSACTION_inventorySelection = 20;
		static final int TRANSACTION_inventoryFiltering = 21;
		static final int TRANSACTION_stopOperation = 22;
		static final int TRANSACTION_readMemory = 23;
		static final int TRANSACTION_writeMemory = 24;
		static final int TRANSACTION_lock = 25;
		static final int TRANSACTION_kill = 26;
		static final int TRANSACTION_getSetting = 27;
		static final int TRANSACTION_setSetting = 28;
		static final int TRANSACTION_defaultSetting = 29;
		static final int TRANSACTION_saveSetting = 30;
		static final int TRANSACTION_command = 31;
		/**
		 * onTransact's range check ends at this code, so a transaction appended after it must also
		 * move that bound.
		 */
		static final int TRANSACTION_commandExt = 32;

		public Stub() {
			// Registers this object under DESCRIPTOR, which is what lets asInterface find it
			// without a Proxy in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.ellevio.at288.service.aidl.IReaderService interface,
		 * generating a proxy if needed.
		 */
		public static IReaderService asInterface(IBinder obj) {
			// A null binder, for example from a failed bind, yields null rather than a Proxy
			// around nothing.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the service's own process the local object is returned and no parcel is made.
			if (iin != null && iin instanceof IReaderService) {
				return (IReaderService) iin;
			}
			// A binder from another process has no local interface, so every call on it goes
			// through a Parcel.
			return new IReaderService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// The stub is itself the Binder object, so it is handed out as is.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// This query is answered before enforceInterface because the caller sends no interface
			// token with it.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_startListen || code > TRANSACTION_commandExt) {
				// Codes outside 1 to 32 are left to Binder's own handling and never reach the
				// reader methods.
				return super.onTransact(code, data, reply, flags);
			}
			// Reads the token that Proxy.obtain wrote first; a mismatch throws before any argument
			// is read.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_startListen:
				this.startListen();
				break;
			// Methods that return a value write the status and the value themselves and return
			// here, so the shared writeNoException at the end is skipped and not written twice.
			case TRANSACTION_getModelType: {
				int _result = this.getModelType();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDeviceAddress: {
				String _result = this.getDeviceAddress();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_setDeviceAddress:
				this.setDeviceAddress(data.readString());
				break;
			case TRANSACTION_getResponseTime: {
				int _result = this.getResponseTime();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setResponseTime:
				this.setResponseTime(data.readInt());
				break;
			case TRANSACTION_getState: {
				int _result = this.getState();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_registerReceiver:
				// The binder is wrapped again as an IReaderReceiver, so the service can call the
				// receiver back.
				this.registerReceiver(IReaderReceiver.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_unregisterReceiver:
				this.unregisterReceiver(IReaderReceiver.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_openDeviceListActivity:
				this.openDeviceListActivity();
				break;
			case TRANSACTION_connectMostRecentDevice:
				this.connectMostRecentDevice();
				break;
			case TRANSACTION_connectDevice:
				this.connectDevice(data.readString());
				break;
			case TRANSACTION_ensureDiscoverable:
				this.ensureDiscoverable();
				break;
			case TRANSACTION_close:
				this.close();
				break;
			case TRANSACTION_activate:
				this.activate();
				break;
			case TRANSACTION_inventory:
				this.inventory(data.readString());
				break;
			case TRANSACTION_inventoryMemory:
				this.inventoryMemory(data.readInt(), data.readInt(), data.readInt(), data.readString());
				break;
			case TRANSACTION_inventoryMultiple:
				this.inventoryMultiple();
				break;
			case TRANSACTION_inventorySingle:
				this.inventorySingle();
				break;
			case TRANSACTION_inventorySelection:
				this.inventorySelection(data.readString());
				break;
			case TRANSACTION_inventoryFiltering:
				this.inventoryFiltering(data.readString(), data.readString(), data.readString());
				break;
			case TRANSACTION_stopOperation:
				this.stopOperation();
				break;
			case TRANSACTION_readMemory:
				this.readMemory(data.readInt(), data.readInt(), data.readInt(), data.readString());
				break;
			case TRANSACTION_writeMemory:
				this.writeMemory(data.readInt(), data.readInt(), data.readString(), data.readString());
				break;
			case TRANSACTION_lock:
				this.lock(data.readString(), data.readString(), data.readString());
				break;
			case TRANSACTION_kill:
				this.kill(data.readString());
				break;
			case TRANSACTION_getSetting:
				this.getSetting(data.readString());
				break;
			case TRANSACTION_setSetting:
				this.setSetting(data.readString(), data.readString());
				break;
			case TRANSACTION_defaultSetting:
				this.defaultSetting();
				break;
			case TRANSACTION_saveSetting:
				this.saveSetting();
				break;
			case TRANSACTION_command:
				// Any nonzero int reads as true, matching the 1 or 0 that Proxy writes.
				this.command(data.readString(), (0 != data.readInt()));
				break;
			case TRANSACTION_commandExt:
				this.commandExt(data.readString(), (0 != data.readInt()));
				break;
			}
			// The void calls answer with no exception and no value.
			reply.writeNoException();
			return true;
		}

		/**
		 * Caller side. Fields are written in exactly the order onTransact reads them.
		 */
		private static class Proxy implements IReaderService {
			/**
			 * The binder of the service process; every call goes through its transact.
			 */
			private IBinder	mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			private Parcel obtain() {
				// The token goes in before any argument, because onTransact checks it before it
				// reads anything.
				Parcel _data = Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}

			/**
			 * Sends the call and waits for the reply, rethrowing the exception it carries. The caller
			 * reads the return value and recycles the reply.
			 */
			private Parcel call(int code, Parcel _data) throws RemoteException {
				// Shared by every method: it owns both parcels until it returns, and the caller
				// owns the reply after that.
				Parcel _reply = Parcel.obtain();
				try {
					// Flags 0 make the call two-way, so this blocks until the service has written
					// its reply.
					mRemote.transact(code, _data, _reply, 0);
					// Throws the exception that the service wrote into the reply; it returns
					// normally only after writeNoException.
					_reply.readException();
					return _reply;
				} catch (RemoteException | RuntimeException e) {
					// On failure no caller ever sees the reply, so it is recycled here before the
					// exception goes on.
					_reply.recycle();
					throw e;
				} finally {
					// The request parcel is done with whether the call succeeded or not, so it is
					// always recycled.
					_data.recycle();
				}
			}

			@Override
			public void startListen() throws RemoteException {
				// Void calls still wait for the reply so that a service exception surfaces here,
				// then drop the reply at once.
				call(Stub.TRANSACTION_startListen, obtain()).recycle();
			}

			@Override
			public int getModelType() throws RemoteException {
				// Getters read exactly one value and recycle the reply in finally, even if the
				// read throws.
				Parcel _reply = call(Stub.TRANSACTION_getModelType, obtain());
				try {
					return _reply.readInt();
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public String getDeviceAddress() throws RemoteException {
				Parcel _reply = call(Stub.TRANSACTION_getDeviceAddress, obtain());
				try {
					return _reply.readString();
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public void setDeviceAddress(String address) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(address);
				call(Stub.TRANSACTION_setDeviceAddress, _data).recycle();
			}

			@Override
			public int getResponseTime() throws RemoteException {
				Parcel _reply = call(Stub.TRANSACTION_getResponseTime, obtain());
				try {
					return _reply.readInt();
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public void setResponseTime(int value) throws RemoteException {
				Parcel _data = obtain();
				_data.writeInt(value);
				call(Stub.TRANSACTION_setResponseTime, _data).recycle();
			}

			@Override
			public int getState() throws RemoteException {
				Parcel _reply = call(Stub.TRANSACTION_getState, obtain());
				try {
					return _reply.readInt();
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public void registerReceiver(IReaderReceiver receiver) throws RemoteException {
				Parcel _data = obtain();
				// A null receiver becomes a null binder rather than a NullPointerException here.
				_data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
				call(Stub.TRANSACTION_registerReceiver, _data).recycle();
			}

			@Override
			public void unregisterReceiver(IReaderReceiver receiver) throws RemoteException {
				Parcel _data = obtain();
				_data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
				call(Stub.TRANSACTION_unregisterReceiver, _data).recycle();
			}

			@Override
			public void openDeviceListActivity() throws RemoteException {
				call(Stub.TRANSACTION_openDeviceListActivity, obtain()).recycle();
			}

			@Override
			public void connectMostRecentDevice() throws RemoteException {
				call(Stub.TRANSACTION_connectMostRecentDevice, obtain()).recycle();
			}

			@Override
			public void connectDevice(String address) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(address);
				call(Stub.TRANSACTION_connectDevice, _data).recycle();
			}

			@Override
			public void ensureDiscoverable() throws RemoteException {
				call(Stub.TRANSACTION_ensureDiscoverable, obtain()).recycle();
			}

			@Override
			public void close() throws RemoteException {
				call(Stub.TRANSACTION_close, obtain()).recycle();
			}

			@Override
			public void activate() throws RemoteException {
				call(Stub.TRANSACTION_activate, obtain()).recycle();
			}

			@Override
			public void inventory(String tagMask) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(tagMask);
				call(Stub.TRANSACTION_inventory, _data).recycle();
			}

			@Override
			public void inventoryMemory(int membank, int offset, int length, String tagPattern) throws RemoteException {
				Parcel _data = obtain();
				// Written as membank, offset, length, tagPattern, which is exactly the order in
				// which onTransact reads them back.
				_data.writeInt(membank);
				_data.writeInt(offset);
				_data.writeInt(length);
				_data.writeString(tagPattern);
				call(Stub.TRANSACTION_inventoryMemory, _data).recycle();
			}

			@Override
			public void inventoryMultiple() throws RemoteException {
				call(Stub.TRANSACTION_inventoryMultiple, obtain()).recycle();
			}

			@Override
			public void inventorySingle() throws RemoteException {
				call(Stub.TRANSACTION_inventorySingle, obtain()).recycle();
			}

			@Override
			public void inventorySelection(String tid) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(tid);
				call(Stub.TRANSACTION_inventorySelection, _data).recycle();
			}

			@Override
			public void inventoryFiltering(String tagPattern, String filterMask, String filterOffset) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(tagPattern);
				_data.writeString(filterMask);
				_data.writeString(filterOffset);
				call(Stub.TRANSACTION_inventoryFiltering, _data).recycle();
			}

			@Override
			public void stopOperation() throws RemoteException {
				call(Stub.TRANSACTION_stopOperation, obtain()).recycle();
			}

			@Override
			public void readMemory(int bank, int offset, int length, String tid) throws RemoteException {
				Parcel _data = obtain();
				_data.writeInt(bank);
				_data.writeInt(offset);
				_data.writeInt(length);
				_data.writeString(tid);
				call(Stub.TRANSACTION_readMemory, _data).recycle();
			}

			@Override
			public void writeMemory(int bank, int offset, String value, String tid) throws RemoteException {
				Parcel _data = obtain();
				_data.writeInt(bank);
				_data.writeInt(offset);
				_data.writeString(value);
				_data.writeString(tid);
				call(Stub.TRANSACTION_writeMemory, _data).recycle();
			}

			@Override
			public void lock(String accessPwd, String field, String tid) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(accessPwd);
				_data.writeString(field);
				_data.writeString(tid);
				call(Stub.TRANSACTION_lock, _data).recycle();
			}

			@Override
			public void kill(String password) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(password);
				call(Stub.TRANSACTION_kill, _data).recycle();
			}

			@Override
			public void getSetting(String property) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(property);
				call(Stub.TRANSACTION_getSetting, _data).recycle();
			}

			@Override
			public void setSetting(String property, String value) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(property);
				_data.writeString(value);
				call(Stub.TRANSACTION_setSetting, _data).recycle();
			}

			@Override
			public void defaultSetting() throws RemoteException {
				call(Stub.TRANSACTION_defaultSetting, obtain()).recycle();
			}

			@Override
			public void saveSetting() throws RemoteException {
				call(Stub.TRANSACTION_saveSetting, obtain()).recycle();
			}

			@Override
			public void command(String content, boolean waitForResponse) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(content);
				// The boolean is flattened to an int because onTransact decodes it with readInt.
				_data.writeInt(waitForResponse ? 1 : 0);
				call(Stub.TRANSACTION_command, _data).recycle();
			}

			@Override
			public void commandExt(String content, boolean waitForResponse) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(content);
				_data.writeInt(waitForResponse ? 1 : 0);
				call(Stub.TRANSACTION_commandExt, _data).recycle();
			}
		}
	}
}
