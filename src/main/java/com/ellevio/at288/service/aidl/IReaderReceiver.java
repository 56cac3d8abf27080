/*
 * Carries reader events from one process to another over Binder as eight one-way callbacks. A
 * caller holds a Proxy, which writes the interface token and each argument into a Parcel and sends
 * it under a fixed transaction code. The receiving side extends Stub, whose onTransact matches
 * that code, checks the token, reads the arguments back in the same order and calls the matching
 * abstract method. Char arguments travel as ints, and no call returns a reply, so a caller never
 * learns whether or how the receiver handled an event.
 */
package com.ellevio.at288.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method here is sent by the Proxy with FLAG_ONEWAY, so the caller returns as soon as the
 * Binder driver accepts the call and never waits for the handler to run.
 */
public interface IReaderReceiver extends IInterface {
	public abstract void onReaderStateChange(int state) throws RemoteException;

	public abstract void onReaderReadTag(int event, String tag) throws RemoteException;

	public abstract void onReaderResponse(int command, String data) throws RemoteException;

	/**
	 * The char code crosses the process boundary as an int and is cast back to char on the
	 * receiving side; onReaderExtendedProperty and onReaderActionChange pass their chars the same
	 * way.
	 */
	public abstract void onReaderProperty(char code, String value) throws RemoteException;

	public abstract void onReaderActionChange(char action) throws RemoteException;

	public abstract void onReaderExtendedProperty(char code, String value) throws RemoteException;

	public abstract void onReaderTimeout() throws RemoteException;

	public abstract void onReaderMessage(String message) throws RemoteException;

	/**
	 * Receiving side: a concrete subclass implements the eight callbacks, and Binder delivers
	 * incoming calls to onTransact, which decodes them and calls those methods.
	 */
	public abstract static class Stub extends Binder implements IReaderReceiver {
		/**
		 * Written as the interface token by each Proxy call and checked by enforceInterface in
		 * onTransact, so both processes must use the identical string.
		 */
		private static final String DESCRIPTOR = "com.ellevio.at288.service.aidl.IReaderReceiver";
		/**
		 * Both Proxy and onTransact use these codes, so a number must keep the same meaning on
		 * both sides. They start at 1, the value of IBinder.FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_onReaderStateChange = 1;
		static final int TRANSACTION_onReaderReadTag = 2;
		static final int TRANSACTION_onReaderResponse = 3;
		static final int TRANSACTION_onReaderProperty = 4;
		static final int TRANSACTION_onReaderActionChange = 5;
		static final int TRANSACTION_onReaderExtendedProperty = 6;
		static final int TRANSACTION_onReaderTimeout = 7;
		static final int TRANSACTION_onReaderMessage = 8;

		public Stub() {
			// Registering this object under the descriptor lets queryLocalInterface in asInterface
			// find it when the caller is in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.ellevio.at288.service.aidl.IReaderReceiver
		 * interface, generating a proxy if needed.
		 */
		public static IReaderReceiver	asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the local Stub is returned as is, and calls become plain method
			// calls with no Parcel. Otherwise the binder is wrapped in a new Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IReaderReceiver) {
				return (IReaderReceiver) iin;
			}
			return new IReaderReceiver.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case first checks the interface token, then reads the arguments in exactly the
			// order the Proxy wrote them. No case writes to reply, because the caller sent the
			// call one-way and expects no answer.
			switch (code) {
			case INTERFACE_TRANSACTION:
				// Answers the framework's standard descriptor query, which any binder must
				// support.
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onReaderStateChange: {
				data.enforceInterface(DESCRIPTOR);
				int state = data.readInt();
				this.onReaderStateChange(state);
				return true;
			}
			case TRANSACTION_onReaderReadTag: {
				data.enforceInterface(DESCRIPTOR);
				int event = data.readInt();
				String tag = data.readString();
				this.onReaderReadTag(event, tag);
				return true;
			}
			case TRANSACTION_onReaderResponse: {
				data.enforceInterface(DESCRIPTOR);
				int command = data.readInt();
				String message = data.readString();
				this.onReaderResponse(command, message);
				return true;
			}
			case TRANSACTION_onReaderProperty: {
				data.enforceInterface(DESCRIPTOR);
				// Narrows the int back to a char. For example, the Proxy writes 'P' as 80 and this
				// cast turns 80 back into 'P'.
				char code_ = (char) data.readInt();
				String value = data.readString();
				this.onReaderProperty(code_, value);
				return true;
			}
			case TRANSACTION_onReaderActionChange: {
				data.enforceInterface(DESCRIPTOR);
				char action = (char) data.readInt();
				this.onReaderActionChange(action);
				return true;
			}
			case TRANSACTION_onReaderExtendedProperty: {
				data.enforceInterface(DESCRIPTOR);
				char code_ = (char) data.readInt();
				String value = data.readString();
				this.onReaderExtendedProperty(code_, value);
				return true;
			}
			case TRANSACTION_onReaderTimeout: {
				data.enforceInterface(DESCRIPTOR);
				this.onReaderTimeout();
				return true;
			}
			case TRANSACTION_onReaderMessage: {
				data.enforceInterface(DESCRIPTOR);
				String message = data.readString();
				this.onReaderMessage(message);
				return true;
			}
			}
			// Codes not listed above go to Binder's default handling, which covers the framework's
			// own codes and rejects the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Caller side, used when the receiver lives in another process; every call packs its
		 * arguments into a Parcel and hands it to the remote binder.
		 */
		private static class Proxy implements IReaderReceiver {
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

			@Override
			public void onReaderStateChange(int state) throws RemoteException {
				// The Parcel comes from a shared pool and is recycled in the finally block, so it
				// goes back to the pool even when transact throws.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(state);
					// The reply Parcel is null because FLAG_ONEWAY asks for no reply. An exception
					// thrown by the remote handler is therefore not passed back, though a dead
					// remote can still raise a RemoteException here.
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderStateChange, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderReadTag(int event, String tag) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(event);
					_data.writeString(tag);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderReadTag, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderResponse(int command, String data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(command);
					_data.writeString(data);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderResponse, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderProperty(char code, String value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The char widens to its int code point, which the Stub side casts back.
					_data.writeInt(code);
					_data.writeString(value);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderProperty, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderActionChange(char action) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(action);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderActionChange, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderExtendedProperty(char code, String value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(code);
					_data.writeString(value);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderExtendedProperty, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderTimeout() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderTimeout, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReaderMessage(String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(IReaderReceiver.Stub.TRANSACTION_onReaderMessage, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

		}
	}
}
