/*
 * Runs the reader link: startListen waits for the reader to connect in, connectDevice dials it,
 * and on success connected hands the socket to a ConnectedThread that cuts incoming bytes into
 * frames that start with '>' and end with CR LF. Frames, state changes and timeouts reach
 * handleMessage through the Handler, which turns each frame into a tag, action, property or
 * message event, or into the answer to the command being waited for. Commands go out as text
 * through send; request also records which answer is awaited and arms a timeout of responseTime
 * milliseconds. Long memory reads and writes go out one ActionList item at a time, and each next
 * item is sent when the previous one answers. setHandler must be called before any method that
 * posts to the Handler.
 */
package com.ellevio.at288.service.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.ellevio.at288.lib.ReaderService;
import com.ellevio.at288.lib.action.ActionItem;
import com.ellevio.at288.lib.action.ActionList;
import com.ellevio.at288.lib.type.ModelType;
import com.ellevio.at288.lib.util.ByteQueue;
import com.ellevio.at288.service.aidl.IReaderReceiver;
import com.ellevio.at288.service.aidl.IReaderService;
import com.ellevio.at288.service.dialog.DeviceListActivity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The reader service's logic behind AT288Service: the Bluetooth link to the reader, the frames of
 * the reader protocol (shared/PROTOCOL.md) and the events sent to every registered receiver. The
 * link threads post to the Handler, so events reach receivers on the main thread.
 */
public class ReaderServiceStub extends IReaderService.Stub implements Handler.Callback
{
	/**********************************************************************************************
	 * 상수 선언
	 **********************************************************************************************/
	private static final String TAG = "ReaderServiceStub";
	/**
	 * The service record name used when listening for the reader to connect in.
	 */
	private static final String NAME = "AT288Service";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String PREF_NAME = "AT288Service";
	/**
	 * Holds the address of the last connected reader; connected writes it and
	 * connectMostRecentDevice reads it.
	 */
	private static final String PREF_DEVICE_ADDRESS = "device_address";
	/**
	 * Milliseconds from sending a request to MSG_TIMEOUT unless an answer ends the wait first.
	 */
	private static final int DEFAULT_RESPONSE_TIME = 3000;
	/**
	 * The two-character result code that marks success at the start of an R frame's body.
	 */
	private static final String RESULT_OK = "01";

	private static final byte FRAME_START = '>';
	/**
	 * Outgoing frames are '>' plus body plus CR LF, and incoming bytes are split on the same two
	 * markers.
	 */
	private static final byte[] FRAME_END = { '\r', '\n' };

	private static final int MSG_STATE_CHANGE = 1;
	private static final int MSG_FRAME = 2;
	private static final int MSG_TIMEOUT = 3;

	// 응답을 기다리는 명령의 종류
	private static final int WAIT_NONE = 0;
	/**
	 * The wait kind decides which frame ends a wait: R ends READ through RESULT, P or X ends
	 * PROPERTY, and COMMAND takes whatever frame comes next.
	 */
	private static final int WAIT_READ = 1;
	private static final int WAIT_WRITE = 2;
	private static final int WAIT_LOCK = 3;
	private static final int WAIT_KILL = 4;
	private static final int WAIT_RESULT = 5;
	private static final int WAIT_COMMAND = 6;
	private static final int WAIT_PROPERTY = 7;

	/**********************************************************************************************
	 * 멤버 변수
	 **********************************************************************************************/
	private final Context context;
	private final BluetoothAdapter adapter;
	/**
	 * Holds the registered receivers across processes; every event goes to all of them through
	 * broadcast.
	 */
	private final RemoteCallbackList<IReaderReceiver> receivers = new RemoteCallbackList<IReaderReceiver>();
	/**
	 * Shared by readMemory, writeMemory and onResult; it is cancelled on every new read or write,
	 * on an error result, on an E frame, on a timeout and on close.
	 */
	private final ActionList actionList = new ActionList();
	private Handler handler;

	/**
	 * The thread that is currently accepting or connecting; connected compares against it to
	 * discard a link from a thread that has since been replaced.
	 */
	private LinkThread linkThread;
	private ConnectedThread connectedThread;
	/**
	 * Written under the lock but read without it by getState, hence volatile.
	 */
	private volatile int state = ReaderService.STATE_NONE;
	/**
	 * Set on each connection and read by getModelType; it is not cleared on close, but
	 * getModelType also checks state.
	 */
	private String deviceName;
	private volatile int responseTime = DEFAULT_RESPONSE_TIME;
	/**
	 * Set by request on a Binder thread and read by onFrame on the Handler's thread.
	 */
	private volatile int waiting = WAIT_NONE;

	/**********************************************************************************************
	 * 생성자
	 **********************************************************************************************/
	public ReaderServiceStub(Context context)
	{
		this.context = context;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	/**********************************************************************************************
	 * 연결 관련 함수
	 **********************************************************************************************/
	@Override
	public synchronized void startListen()
	{
		// Any earlier link is torn down first, so at most one link thread runs at a time.
		stopThreads();
		linkThread = new AcceptThread();
		linkThread.start();
		setState(ReaderService.STATE_LISTEN);
	}

	@Override
	public synchronized int getModelType()
	{
		// "AT288J" is checked first, because such a name holds "AT288" as well.
		if (state != ReaderService.STATE_CONNECTED || deviceName == null)
		{
			// Examples: "AT288J-01" gives AT288Japan, "AT288 Example" gives AT288, and any name
			// without AT288 gives None; while not connected the answer is always None.
			return ModelType.None.value();
		}
		if (deviceName.contains("AT288J"))
		{
			return ModelType.AT288Japan.value();
		}
		return deviceName.contains("AT288") ? ModelType.AT288.value() : ModelType.None.value();
	}

	@Override
	public String getDeviceAddress()
	{
		// Null until some connection has succeeded or an address has been set.
		return preferences().getString(PREF_DEVICE_ADDRESS, null);
	}

	@Override
	public void setDeviceAddress(String address)
	{
		// apply stores the value at once in memory and writes it to disk in the background.
		preferences().edit().putString(PREF_DEVICE_ADDRESS, address).apply();
	}

	@Override
	public int getResponseTime()
	{
		return responseTime;
	}

	@Override
	public void setResponseTime(int value)
	{
		// Only requests sent after this take the new value; a timeout already armed keeps its old
		// delay.
		responseTime = value;
	}

	@Override
	public int getState()
	{
		return state;
	}

	@Override
	public void registerReceiver(IReaderReceiver receiver)
	{
		receivers.register(receiver);
	}

	@Override
	public void unregisterReceiver(IReaderReceiver receiver)
	{
		receivers.unregister(receiver);
	}

	@Override
	public void openDeviceListActivity()
	{
		Intent intent = new Intent(context, DeviceListActivity.class);
		// The context need not be an Activity, so the activity is started in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void connectMostRecentDevice()
	{
		String address = getDeviceAddress();
		// Without a stored address nothing is tried and state stays as it is; only the log shows
		// it.
		if (address == null)
		{
			Log.e(TAG, "connectMostRecentDevice() - No device has been connected");
			return;
		}
		connectDevice(address);
	}

	@Override
	public synchronized void connectDevice(String address)
	{
		// An invalid address such as "AT288" is logged and returns without touching threads or
		// state; a well-formed one like "00:11:22:33:AA:BB" goes ahead.
		if (!BluetoothAdapter.checkBluetoothAddress(address))
		{
			Log.e(TAG, "connectDevice() - Not a Bluetooth address: " + address);
			return;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		stopThreads();
		linkThread = new ConnectThread(device);
		linkThread.start();
		// Only CONNECTING is reported here; the outcome follows later as CONNECTED from connected
		// or NONE from failed.
		setState(ReaderService.STATE_CONNECTING);
	}

	@Override
	public void ensureDiscoverable()
	{
		if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	// 모든 스레드와 소켓을 닫는다
	@Override
	public synchronized void close() throws RemoteException
	{
		// Threads go first so no more frames arrive, then the timer and the pending items are
		// dropped, and only then is NONE reported.
		stopThreads();
		endWait();
		actionList.cancel();
		setState(ReaderService.STATE_NONE);
	}

	/**********************************************************************************************
	 * 리더 명령 함수
	 **********************************************************************************************/
	@Override
	public void activate()
	{
		// Sent without waiting; any answer arrives as an ordinary extended-property or message
		// event.
		send("x" + ReaderService.PROPERTY_EX_POWER_STATE + " 1");
	}

	@Override
	public void inventory(String tagMask)
	{
		// A null mask sends the bare action code, which is the same frame that inventoryMultiple
		// sends.
		send(ReaderService.ACTION_INVENTORY_6C_MULTIPLE + (tagMask == null ? "" : tagMask));
	}

	@Override
	public void inventoryMemory(int membank, int offset, int length, String tagPattern)
	{
		// Example: membank 1, offset 2, length 6, pattern "3000" sends the action code followed by
		// "1,2,6,3000".
		send(ReaderService.ACTION_INVENTORY_6C_SELECTION + "" + membank + "," + offset + "," + length + "," + tagPattern);
	}

	@Override
	public void inventoryMultiple()
	{
		send(ReaderService.ACTION_INVENTORY_6C_MULTIPLE + "");
	}

	@Override
	public void inventorySingle()
	{
		send(ReaderService.ACTION_INVENTORY_6C_SINGLE + "");
	}

	@Override
	public void inventorySelection(String tid)
	{
		// The tid follows the action code directly, with no comma between them.
		send(ReaderService.ACTION_INVENTORY_6C_SELECTION + tid);
	}

	@Override
	public void inventoryFiltering(String tagPattern, String filterMask, String filterOffset)
	{
		send(ReaderService.ACTION_INVENTORY_6C_VLC + tagPattern + "," + filterMask + "," + filterOffset);
	}

	@Override
	public void stopOperation()
	{
		// Sent without a wait; the reader's A frame is what tells receivers that the action has
		// changed.
		send(ReaderService.ACTION_STOP + "");
	}

	// 길이가 긴 읽기는 ActionList 항목으로 나누어 하나씩 보낸다
	@Override
	public void readMemory(int bank, int offset, int length, String tid)
	{
		// Items left over from an earlier read or write are dropped so that they are never sent
		// after this one.
		actionList.cancel();
		if (tid == null)
		{
			actionList.readMemory(bank, offset, length, tid);
		}
		else
		{
			actionList.readMemoryMA(bank, offset, length, tid);
		}
		// Sends only the first item and arms the timeout; onResult sends each later item when the
		// previous one answers.
		sendAction(WAIT_READ);
	}

	@Override
	public void writeMemory(int bank, int offset, String value, String tid)
	{
		// Same scheme as readMemory: the old list is cancelled and the first item is sent, and
		// onResult drives the rest.
		actionList.cancel();
		if (tid == null)
		{
			actionList.writeMemory(bank, offset, value, tid);
		}
		else
		{
			actionList.writeMemoryMA(bank, offset, value, tid);
		}
		sendAction(WAIT_WRITE);
	}

	@Override
	public void lock(String accessPwd, String field, String tid)
	{
		// Example: lock("p", "f", null) sends the lock code followed by "p,f"; with tid "t" it
		// sends "p,f,t".
		request(WAIT_LOCK, withTid(ReaderService.ACTION_LOCK + accessPwd + "," + field, tid));
	}

	@Override
	public void kill(String password)
	{
		request(WAIT_KILL, ReaderService.ACTION_KILL + password);
	}

	@Override
	public void getSetting(String property)
	{
		// Waits as PROPERTY, so only a P, X or E frame ends it, never an R frame.
		request(WAIT_PROPERTY, "g" + property);
	}

	@Override
	public void setSetting(String property, String value)
	{
		request(WAIT_PROPERTY, "s" + property + " " + value);
	}

	@Override
	public void defaultSetting()
	{
		// D and S are answered by an R frame whose code goes to receivers as ET_COMMAND through
		// the default branch of onResult.
		request(WAIT_RESULT, "D");
	}

	@Override
	public void saveSetting()
	{
		request(WAIT_RESULT, "S");
	}

	@Override
	public void command(String content, boolean waitForResponse)
	{
		// While a command waits, the next frame of any kind becomes its answer, even a tag.
		if (waitForResponse)
		{
			request(WAIT_COMMAND, content);
		}
		else
		{
			send(content);
		}
	}

	@Override
	public void commandExt(String content, boolean waitForResponse)
	{
		if (waitForResponse)
		{
			// Prefixed with 'x' and waits as PROPERTY, so an X reply ends the wait just as a P
			// reply does.
			request(WAIT_PROPERTY, "x" + content);
		}
		else
		{
			send("x" + content);
		}
	}

	/**********************************************************************************************
	 * 응답 처리 함수 (main thread)
	 **********************************************************************************************/
	@Override
	public boolean handleMessage(Message msg)
	{
		// Runs on the Handler's thread, so onFrame, onResult and every broadcast happen on one
		// thread and never overlap.
		switch (msg.what)
		{
		case MSG_STATE_CHANGE:
			// Copied into a final local so the lambda can use it.
			final int newState = msg.arg1;
			broadcast(receiver -> receiver.onReaderStateChange(newState));
			break;
		case MSG_FRAME:
			onFrame((String) msg.obj);
			break;
		case MSG_TIMEOUT:
			// The wait, any remaining read or write items and the timer state are all cleared
			// before receivers hear of the timeout.
			waiting = WAIT_NONE;
			actionList.cancel();
			broadcast(IReaderReceiver::onReaderTimeout);
			break;
		}
		return true;
	}

	// 프레임 본문을 기다리던 명령의 응답 또는 이벤트로 보낸다
	private void onFrame(String frame)
	{
		// An empty body gets kind 0, matches no case below and is reported as a message.
		char kind = frame.isEmpty() ? 0 : frame.charAt(0);
		// Read once, so every check below sees the same wait kind.
		int wait = waiting;

		if (wait == WAIT_COMMAND)
		{
			endWait();
			// The whole frame, kind letter included, goes out as the answer.
			respond(ReaderService.ET_COMMAND, frame);
			return;
		}
		// Under WAIT_NONE or WAIT_PROPERTY an R frame is not an answer and falls through to be
		// reported as a message.
		if (kind == 'R' && wait != WAIT_NONE && wait != WAIT_PROPERTY)
		{
			endWait();
			// The leading 'R' is dropped, so onResult sees the result code first.
			onResult(wait, frame.substring(1));
			return;
		}
		// An E frame ends any wait and cancels a pending read or write; P and X end a g, s or x.
		if (wait != WAIT_NONE && (kind == 'E' || (wait == WAIT_PROPERTY && (kind == 'P' || kind == 'X'))))
		{
			actionList.cancel();
			endWait();
		}

		// Frames that end a wait here still go on to the events below, so a property reply both
		// ends a getSetting and reaches onReaderProperty.
		final int space = frame.indexOf(' ');
		if (kind == 'T' && frame.length() > 1)
		{
			// Everything after 'T' is the tag, for example "Tabc" gives "abc".
			broadcast(receiver -> receiver.onReaderReadTag(ReaderService.ET_INVENTORY, frame.substring(1)));
		}
		else if (kind == 'A' && frame.length() > 1)
		{
			// Only the second character is passed, so "Asx" reports 's'.
			broadcast(receiver -> receiver.onReaderActionChange(frame.charAt(1)));
		}
		else if (kind == 'P' && space > 1)
		{
			// The code sits before the first space and the value after it: "Pa 12" gives 'a' and
			// "12", while "P 12" has its space at index 1 and is reported as a message.
			broadcast(receiver -> receiver.onReaderProperty(frame.charAt(1), frame.substring(space + 1)));
		}
		else if (kind == 'X' && space > 1)
		{
			broadcast(receiver -> receiver.onReaderExtendedProperty(frame.charAt(1), frame.substring(space + 1)));
		}
		else
		{
			// Everything else, E frames and R frames without a wait included, reaches receivers
			// unchanged as text.
			broadcast(receiver -> receiver.onReaderMessage(frame));
		}
	}

	// R 프레임: 결과 코드 두 자리 + 읽은 데이터
	private void onResult(int wait, String result)
	{
		// Example: "01ABCD" gives code "01" and leaves "ABCD" as read data; a body shorter than
		// two characters is used whole as the code.
		String code = result.length() < 2 ? result : result.substring(0, 2);
		switch (wait)
		{
		case WAIT_READ:
			// On any code other than "01" the remaining items are dropped and only the code is
			// reported.
			if (!RESULT_OK.equals(code))
			{
				actionList.cancel();
				respond(ReaderService.ET_READMEMORY, code);
			}
			else if (actionList.setReadValue(result.substring(2)))
			{
				respond(ReaderService.ET_READMEMORY, RESULT_OK + actionList.getValue());
			}
			else
			{
				sendAction(WAIT_READ);
			}
			break;
		case WAIT_WRITE:
			// A write fails on the first rejected item, sends the next while items remain, and
			// reports "01" once the list is empty.
			if (!actionList.setResult(code))
			{
				respond(ReaderService.ET_WRITEMEMORY, code);
			}
			else if (actionList.getCount() > 0)
			{
				sendAction(WAIT_WRITE);
			}
			else
			{
				respond(ReaderService.ET_WRITEMEMORY, RESULT_OK);
			}
			break;
		case WAIT_LOCK:
			respond(ReaderService.ET_LOCK, code);
			break;
		case WAIT_KILL:
			respond(ReaderService.ET_KILL, code);
			break;
		default:
			// WAIT_RESULT lands here, so D and S report just their two-character code.
			respond(ReaderService.ET_COMMAND, code);
			break;
		}
	}

	private void respond(final int command, final String data)
	{
		broadcast(receiver -> receiver.onReaderResponse(command, data));
	}

	/**
	 * Lets a lambda throw RemoteException so that broadcast can catch it per receiver.
	 */
	private interface Event
	{
		void send(IReaderReceiver receiver) throws RemoteException;
	}

	// 등록된 모든 리시버에 이벤트를 보낸다
	private void broadcast(Event event)
	{
		// The count is a snapshot of the receivers taken at the start; one failing receiver is
		// logged and the rest still get the event.
		int count = receivers.beginBroadcast();
		for (int i = 0; i < count; i++)
		{
			try
			{
				event.send(receivers.getBroadcastItem(i));
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "broadcast() - Failed to send event [" + e.getMessage() + "]");
			}
		}
		// Must pair with beginBroadcast, or RemoteCallbackList refuses the next broadcast.
		receivers.finishBroadcast();
	}

	/**********************************************************************************************
	 * 송신 함수
	 **********************************************************************************************/
	// ActionList의 현재 항목을 보낸다: 읽기는 길이, 쓰기는 데이터
	private void sendAction(int wait)
	{
		ActionItem item = actionList.getAction();
		if (item == null)
		{
			// With no item nothing is sent and no timeout is armed.
			return;
		}
		String value = wait == WAIT_READ ? String.valueOf(item.getLength()) : item.getData();
		char action = wait == WAIT_READ ? ReaderService.ACTION_READ_MEMORY : ReaderService.ACTION_WRITE_MEMORY;
		// The empty string turns the char action into text; example: bank 1, offset 2, length 4,
		// no mask sends the read code followed by "1,2,4".
		request(wait, withTid(action + "" + item.getBank() + "," + item.getOffset() + "," + value, item.getMask()));
	}

	private static String withTid(String body, String tid)
	{
		// A null tid leaves the body as it is; otherwise the tid is appended after a comma.
		return tid == null ? body : body + "," + tid;
	}

	// 응답을 기다리는 명령: 타이머를 건 뒤에 보낸다
	private void request(int wait, String body)
	{
		// The wait and the timer are set before sending, so even a very fast reply finds the wait
		// in place.
		waiting = wait;
		// Removing first restarts the timer, so only one timeout is ever pending.
		handler.removeMessages(MSG_TIMEOUT);
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT, responseTime);
		send(body);
	}

	private void endWait()
	{
		waiting = WAIT_NONE;
		// Removing the timer stops a timeout from firing after the answer has already arrived.
		handler.removeMessages(MSG_TIMEOUT);
	}

	private void send(String body)
	{
		ConnectedThread thread;
		synchronized (this)
		{
			// The field is read under the lock but written to outside it, so a slow write does not
			// block connect or close.
			thread = connectedThread;
		}
		if (thread == null)
		{
			Log.e(TAG, "send(" + body + ") - Not connected");
			// The frame is dropped; if request armed a timer, receivers still get a timeout later.
			return;
		}
		// Example: body "S" goes out as the bytes '>', 'S', CR, LF.
		thread.write(((char) FRAME_START + body + "\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	/**********************************************************************************************
	 * 상태 관련 함수
	 **********************************************************************************************/
	private SharedPreferences preferences()
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private synchronized void setState(int newState)
	{
		// state changes at once for getState, while receivers learn of it later through the
		// Handler.
		state = newState;
		handler.obtainMessage(MSG_STATE_CHANGE, newState, 0).sendToTarget();
	}

	private synchronized void stopThreads()
	{
		// cancel closes each socket so that a blocked accept, connect or read ends; the fields are
		// cleared so that connected and failed can tell which threads were replaced.
		if (linkThread != null)
		{
			linkThread.cancel();
			linkThread = null;
		}
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	// 연결된 소켓으로 읽기 스레드를 시작한다. 그 사이 취소된 스레드의 소켓은 닫는다
	private synchronized void connected(LinkThread from, BluetoothSocket socket, BluetoothDevice device) throws IOException
	{
		// A thread that was replaced by startListen, connectDevice or close while connecting gets
		// here late; its socket is closed and it changes nothing.
		if (from != linkThread)
		{
			socket.close();
			return;
		}
		// Cleared before stopThreads so the calling thread is not cancelled, which would close the
		// very socket being handed over.
		linkThread = null;
		stopThreads();

		deviceName = device.getName();
		// The address is stored on both the accept and the connect path, so
		// connectMostRecentDevice can reuse it.
		setDeviceAddress(device.getAddress());
		// If the socket's streams cannot be opened, the IOException goes back to the calling
		// thread's run, which reports it through failed.
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		setState(ReaderService.STATE_CONNECTED);
	}

	// 연결 실패와 연결 끊김은 모두 STATE_NONE으로 돌아간다
	private synchronized void failed(LinkThread from, IOException e)
	{
		// A cancelled thread's IOException comes from its own socket being closed, so it is not
		// treated as a failure.
		if (from.cancelled)
		{
			return;
		}
		Log.e(TAG, "Link failed [" + e.getMessage() + "]");
		try
		{
			// Both a failed connect and a dropped link end here and report STATE_NONE.
			close();
		}
		catch (RemoteException ex)
		{
			Log.e(TAG, "failed() - Failed to close reader [" + ex.getMessage() + "]");
		}
	}

	/**********************************************************************************************
	 * 스레드
	 **********************************************************************************************/
	private abstract class LinkThread extends Thread
	{
		/**
		 * Typed as Closeable so that it can hold either the server socket or the client socket;
		 * run sets it so that cancel can close it.
		 */
		protected volatile Closeable socket;
		protected volatile boolean cancelled;

		// 블록된 accept/read를 깨우고 소켓을 닫는다
		public void cancel()
		{
			// The flag is set before the socket is closed, so the IOException that follows in run
			// is recognised by failed.
			cancelled = true;
			interrupt();
			try
			{
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "cancel() - Failed to close socket [" + e.getMessage() + "]");
			}
		}
	}

	private class AcceptThread extends LinkThread
	{
		@Override
		public void run()
		{
			try
			{
				BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord(NAME, SERIAL_PORT_UUID);
				socket = server;
				BluetoothSocket client = server.accept();
				// The server socket is closed after one client, so no second reader can connect
				// in.
				server.close();
				connected(this, client, client.getRemoteDevice());
			}
			catch (IOException e)
			{
				failed(this, e);
			}
		}
	}

	private class ConnectThread extends LinkThread
	{
		private final BluetoothDevice device;

		ConnectThread(BluetoothDevice device)
		{
			this.device = device;
		}

		@Override
		public void run()
		{
			try
			{
				// Discovery in progress slows a connection, so it is stopped first.
				adapter.cancelDiscovery();
				BluetoothSocket client = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				socket = client;
				// Blocks until the link is up or fails; cancel aborts it by closing this socket.
				client.connect();
				connected(this, client, device);
			}
			catch (IOException e)
			{
				failed(this, e);
			}
		}
	}

	// 읽은 바이트를 ByteQueue에 모아 완성된 프레임을 Handler로 보낸다
	private class ConnectedThread extends LinkThread
	{
		private final InputStream input;
		private final OutputStream output;
		private final ByteQueue queue = new ByteQueue();

		ConnectedThread(BluetoothSocket socket) throws IOException
		{
			this.socket = socket;
			input = socket.getInputStream();
			output = socket.getOutputStream();
		}

		@Override
		public void run()
		{
			// A frame may span several reads; the queue keeps the partial bytes until the CR LF
			// arrives.
			byte[] buffer = new byte[1024];
			try
			{
				while (true)
				{
					int count = input.read(buffer);
					// End of stream counts as a lost link and goes through failed to STATE_NONE.
					if (count < 0)
					{
						throw new IOException("Link closed");
					}
					queue.enqueue(buffer, 0, count);
					takeFrames();
				}
			}
			catch (IOException e)
			{
				failed(this, e);
			}
		}

		private void takeFrames()
		{
			// Example: with "xx>Tabc\r\n>A" queued, "Tabc" is posted, "xx" is dropped and ">A"
			// waits for more bytes; bytes that hold no '>' at all are discarded.
			while (queue.getCount() > 0)
			{
				int start = queue.findByte(FRAME_START);
				if (start < 0)
				{
					queue.clear();
					return;
				}
				int end = queue.findPattern(FRAME_END, start);
				if (end < 0)
				{
					return;
				}
				// dequeue also drops what stands before the '>'.
				byte[] frame = queue.dequeue(start, queue.next(end + FRAME_END.length));
				// The body excludes the '>' and the CR LF: a 7-byte frame ">Tabc\r\n" gives 4
				// characters starting at index 1.
				String body = new String(frame, 1, frame.length - 1 - FRAME_END.length, StandardCharsets.US_ASCII);
				// Frames are posted in the order they arrive, and the parsing stays on this
				// thread.
				handler.obtainMessage(MSG_FRAME, body).sendToTarget();
			}
		}

		/**
		 * Called from Binder threads through send; a failed write is only logged, and a lost link
		 * is detected by the read loop instead.
		 */
		public void write(byte[] frame)
		{
			try
			{
				output.write(frame);
				output.flush();
			}
			catch (IOException e)
			{
				Log.e(TAG, "write() - Failed to write frame [" + e.getMessage() + "]");
			}
		}
	}
}
