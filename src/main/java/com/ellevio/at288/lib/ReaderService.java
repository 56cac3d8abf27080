package com.ellevio.at288.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ellevio.at288.lib.type.Algorithm;
import com.ellevio.at288.lib.type.BankType;
import com.ellevio.at288.lib.type.CommType;
import com.ellevio.at288.lib.type.ModelType;
import com.ellevio.at288.lib.type.ReportingType;
import com.ellevio.at288.lib.type.SelectionActionType;
import com.ellevio.at288.lib.type.StoredModeType;
import com.ellevio.at288.lib.type.TagType;
import com.ellevio.at288.service.aidl.IReaderReceiver;
import com.ellevio.at288.service.aidl.IReaderService;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side wrapper around the bound IReaderService. Each call forwards to the service and logs
 * failures instead of throwing, and results arrive as events on registered receivers. The lint
 * suppression covers the String.format calls made without an explicit Locale, including the "%c%d"
 * port property builder.
 */
@SuppressLint("DefaultLocale")
public class ReaderService {

    private static final String TAG = "ReaderService";
    private static final String UNKNOWN = "Unknown";
    /**
     * Handler message announcing bind success or failure; arg1 carries NO_ERROR or CREATE_FAIL.
     */
    private static final int MSG_CREATE = 1000;
    // ============================================================
    // Public Constant
    // ============================================================
    public static final int REQUEST_ENABLE_BLUETOOTH = 8000;
    /**
     * Result codes delivered to IReaderCallback.onReaderCreated.
     */
    public static final int NO_ERROR = 0;
    public static final int CREATE_FAIL = 1;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int ET_NONE = 0; //!< No event
    public static final int ET_TIMEOUT = 3; //!< Timeout event
    public static final int ET_INVENTORY = 5; //!< When the result of the inventory command arrive
    public static final int ET_READMEMORY = 6; //!< When the result of the read memory command arrive
    public static final int ET_WRITEMEMORY = 7; //!< When the result of the write memory command arrive
    public static final int ET_LOCK = 8; //!< When the result of the lock command arrive
    public static final int ET_KILL = 9; //!< When the result of the kill command arrive
    public static final int ET_GETPROPERTIES = 10; //!< When the result of the device information command arrives
    public static final int ET_COMMAND = 11; // !< When the response of the command arrives

    public static final char PROPERTY_BUZZER = 'b'; //!< Indicate the device buzzer is on or off.
    public static final char PROPERTY_CONTINUE_MODE = 'c'; //!< Indicate the device continuous mode is on or off.
    public static final char PROPERTY_ANTENNA_STATUS = 'e'; // !< Indicate the antenna current status.
    public static final char PROPERTY_GLOBAL_BAND = 'f'; // !< Indicate the global band.
    public static final char PROPERTY_PACKET_OPTION = 'i'; // !< Indicate the packet option.
    public static final char PROPERTY_ANTENNA_SWITCHING_COUNT = 'k'; // !< Indicate the antenna switching count.
    public static final char PROPERTY_ANTENNA_SWITCHING_TIME = 'j'; // !< Indicate the antenna switching time.
    /**
     * Same character as PROPERTY_EX_ALL. The two never collide in a request, because this one goes
     * through getSetting/setSetting and the EX one through commandExt.
     */
    public static final char PROPERTY_POWER_IDLE_TIME = '0'; // !< Indicate the power on idle time.
    public static final char PROPERTY_POWER_GAIN = 'p'; // !< Indicate the power gain.
    public static final char PROPERTY_START_Q_VALUE = 'q'; // !< Indicate the start Q.
    public static final char PROPERTY_VERSION = 'v'; // !< Indicate the device version.
    public static final char PROPERTY_ACCESS_PASSWORD = 'w'; // !< Indicate the default access password.
    public static final char PROPERTY_READER_MODE = 'x'; //!< Indicate the device operation mode.
	public static final char PROPERTY_AUTO_COMMAND = 'y'; // !< Indicate the auto command.
	public static final char PROPERTY_SELECTION_BANK = '9'; // !< Indicate the select mask bank.
	public static final char PROPERTY_SELECTION_OFFSET = ';'; // !< Indicate the select mask offset.
	public static final char PROPERTY_SELECTION_ACTION = '8'; // !< Indicate the select mask action.
	public static final char PROPERTY_SELECTION_SESSION = 's'; // !< Indicate the select mask session.
	public static final char PROPERTY_MIN_Q_VALUE = '['; // !< Indicate the min. Q.
	public static final char PROPERTY_MAX_Q_VALUE = ']'; // !< Indicate the max. Q.
	public static final char PROPERTY_LBT_CHANNEL = 'B'; // !< Indicate the lbt band.
	/**
	 * Same character as PROPERTY_ANTENNA_STATUS, so getPortActive and setPortActive build exactly
	 * the same request a property 'e' request would.
	 */
	public static final char PROPERTY_PORT_ACTIVE = 'e'; // !< Indicate the port active.

    public static final char PROPERTY_EX_ALL = '0'; // !< Indicate all properties.
    public static final char PROPERTY_EX_POWER_STATE = '1'; // !< Indicate the state of power.
    public static final char PROPERTY_EX_POWER_GAIN = '2'; // !< Indicate the power gain.
    public static final char PROPERTY_EX_TAG_TYPE = '3'; // !< Indicate the tag type.
    public static final char PROPERTY_EX_COMMUNICATION_TYPE = '4'; // !< Indicate the communication type.
    public static final char PROPERTY_EX_CONTINUE_MODE = '5'; // !< Indicate the continuous mode.
    public static final char PROPERTY_EX_STORED_MODE = '6'; // !< Indicate the stored mode.
    public static final char PROPERTY_EX_USE_SERIAL_NO = '8'; // !< Indicate the use serial no.
    public static final char PROPERTY_EX_GET_STORED_DATA = 'a'; // !< Indicate the stored mode data.
    public static final char PROPERTY_EX_DELETE_STORED_DATA = 'b'; // !< Indicate the delete to stored mode data.
    public static final char PROPERTY_EX_NATIONAL_CODE = 'n'; // !< Indicate the national code.
	public static final char PROPERTY_EX_SERIAL_NO = 's'; // !< Indicate the serial no.
    
    // ============================================================
    // ACTION
    // ============================================================
    public static final char ACTION_INVENTORY_6B_MULTIPLE = 'b';
    public static final char ACTION_INVENTORY_6B_SINGLE = 'a';
    public static final char ACTION_INVENTORY_6C_MULTIPLE = 'f';
    public static final char ACTION_INVENTORY_6C_SINGLE = 'e';
    public static final char ACTION_INVENTORY_6C_SELECTION = 'd';
    public static final char ACTION_INVENTORY_6C_VLC = 'j';
    public static final char ACTION_READ_MEMORY = 'r';
    public static final char ACTION_WRITE_MEMORY = 'w';
    public static final char ACTION_LOCK = 'l';
    public static final char ACTION_KILL = 'k';
    public static final char ACTION_STOP = '3';

    /**
     * setNationCode and setSerialNo cut longer values to these lengths before sending.
     */
    public static final int MAX_NATIONAL_CODE_LENGTH = 8;
    public static final int MAX_SERIAL_NO_LENGTH = 8;

    // ============================================================
    // Private Member
    // ============================================================
    private Context context;
    private IReaderService readerService;
    private IReaderCallback callback;
    /**
     * Static and filled once by the static initializer. It is shared by all instances and only
     * read afterwards.
     */
    private static Map<String, String> response;
    private boolean isCreatedFlag;

    // ============================================================
    // Construct/Initialize - Initial new instance
    // ============================================================
    static {
        response = new HashMap<>();
        response.put("00", "Other error");
        response.put("01", "Success");
        response.put("02", "Undefined");
        response.put("03", "Memory overrun");
        response.put("04", "Memory locked");
        response.put("0B", "Insufficient power");
        response.put("0F", "Non-specific error");
    }

    public ReaderService(Context context, IReaderCallback callback) {
        this.context = context;
        this.callback = callback;
        this.isCreatedFlag = false;
        // bindService returns false when no matching service can be bound; readerService then
        // stays null.
        if (!this.context.bindService(
                new Intent("com.ellevio.at288.service.AT288Service").setPackage(context.getPackageName()),
                serviceConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind service");
            // Bind failure goes through the same handler as success, so the caller always receives
            // onReaderCreated asynchronously, never from inside the constructor.
            this.handlerCallback.sendMessage(this.handlerCallback.obtainMessage(MSG_CREATE, CREATE_FAIL, 0));
        }
    }

    // ============================================================
    // Public Method
    // ============================================================
    /**
     * Gets a value which indicates whether the Bluetooth adapter is supported on this hardware platform.
     *
     * @return Returns true if Bluetooth is supported on this hardware platform, false otherwise.
     */
    public static boolean isBluetoothSupported() {
        // A null adapter means the platform has no Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Show the enable bluetooth dialog if bluetooth is not enabled.
     *
     * @param context A valid reference for an activity.
     */
    public static void showEnableBluetoothDialog(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and this line would then
        // throw, so check isBluetoothSupported first. The cast below requires an Activity. The
        // user's answer comes back to that Activity's onActivityResult with
        // REQUEST_ENABLE_BLUETOOTH.
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * Gets a value to indicate that this class object is available. It means receiving a callback after calling
     * the constructor.
     *
     * @return Returns true if class instance is available, false otherwise.
     */
    public boolean isCreated() {
        return isCreatedFlag;
    }

    /**
     * Starts listening.
     */
    public void startListen() {
        try {
            // Before onReaderCreated(NO_ERROR) readerService is null; the call then fails and is
            // only logged.
            readerService.startListen();
        } catch (Exception ex) {
            Log.e(TAG, String.format("Failed to start listen - [%s]", ex.getMessage()));
        }
    }

    /**
     * Destroy this instance.
     */
    public void destroy() {
        if (null != serviceConnection) {
            // Clearing the field makes a second destroy() a no-op; unbinding a connection that is
            // no longer bound throws IllegalArgumentException. readerService keeps its last value
            // after this.
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    // ============================================================
    // Public Method - for application
    // ============================================================

    /**
     * Gets the response code
     *
     * @param error 2bytes string of the error code
     * @return Returns the response code
     */
    public static String getResponses(String error) {
        // Keys are matched exactly as stored, as two-character uppercase text. "0b", any unlisted
        // code and null all map to "Unknown", never to null.
        String ret = response.get(error);
        return ret == null ? UNKNOWN : ret;
    }

    /**
     * Gets the type of reader.
     *
     * @return Returns the type of reader. If failed, ModelType.None would be return.
     * @see com.ellevio.at288.lib.type.ModelType
     */
    public ModelType getModelType() {
        // Any exception, including the NullPointerException before the service connects, yields
        // ModelType.None.
        ModelType ret = ModelType.None;
        try {
            ret = ModelType.valueOf(readerService.getModelType());
        } catch (Exception ex) {
            Log.e(TAG, String.format("getModelType() - [%s]", ex.getMessage()));
            ret = ModelType.None;
        }
        return ret;
    }

    /**
     * Gets the device's MAC address.
     *
     * @return Gets the device's MAC address. If failed, null would be return.
     */
    public String getDeviceAddress() {
        // null before the service connects or when the remote call fails.
        String ret = null;
        try {
            ret = readerService.getDeviceAddress();
        } catch (Exception ex) {
            Log.e(TAG, String.format("getDeviceAddress() - [%s]", ex.getMessage()));
            ret = null;
        }
        return ret;
    }

    /**
     * Sets the device's MAC address.
     *
     * @param address Specifies the device's MAC address.
     */
    public void setDeviceAddress(String address) {
        try {
            readerService.setDeviceAddress(address);
        } catch (Exception ex) {
            Log.e(TAG, String.format("setDeviceAddress() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Gets the time to wait for a response.
     *
     * @return Returns the time to wait for a response. If failed, 0 would be return.
     */
    public int getResponseTime() {
        // 0 on failure; callers can't tell it from a response time that really is zero.
        int ret = 0;
        try {
            ret = readerService.getResponseTime();
        } catch (Exception ex) {
            Log.e(TAG, String.format("getResponseTime() - [%s]", ex.getMessage()));
            ret = 0;
        }
        return ret;
    }

    /**
     * Sets the time to wait for a response.
     *
     * @param value Specifies the time to wait for the response from command.
     */
    public void setResponseTime(int value) {
        try {
            readerService.setResponseTime(value);
        } catch (Exception ex) {
            Log.e(TAG, String.format("setResponseTime(%d) - [%s]", value, ex.getMessage()));
        }
    }

	/**
	 * Gets the state of service. Can be one of the following values:\n
	 * - STATE_NONE(0)\n
	 * - STATE_LISTEN(1)\n
	 * - STATE_CONNECTING(2)\n
	 * - STATE_CONNECTED (3)\n
	 *
	 * @return Gets the state of service. If failed, 0 would be return.
	 */
    public int getState() {
        // Failure returns 0, the same value as STATE_NONE, so a failed call can't be told apart
        // from an idle service.
        int ret = 0;
        try {
            ret = readerService.getState();
        } catch (Exception ex) {
            Log.e(TAG, String.format("getState() - [%s]", ex.getMessage()));
            ret = 0;
        }
        return ret;
    }

    /**
     * Registers a IReaderReceiver to receive events from
     * the module reader service.
     *
     * @param receiver Specifies the reader receiver for the module's events.
     */
    public void registerReceiver(IReaderReceiver receiver) {
        try {
            // Unlike the other wrappers this checks readerService first. Calling before the
            // service connects does nothing and logs nothing.
            if (null != readerService) {
                Log.d(TAG, "registerReceiver");
                readerService.registerReceiver(receiver);
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("registerReceiver() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Unregisters the previously registered IReaderReceiver.
     *
     * @param receiver Specifies the reader receiver for the module's events.
     */
    public void unregisterReceiver(IReaderReceiver receiver) {
        try {
            if (null != readerService) {
                Log.d(TAG, "unregisterReceiver");
                readerService.unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("unregisterReceiver() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Displays a pairing device dialog.
     */
    public void openDeviceListActivity() {
        try {
            readerService.openDeviceListActivity();
        } catch (Exception ex) {
            Log.e(TAG, String.format("openDeviceListActivity() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Connects recent device automatically.
     */
    public void connectMostRecentDevice() {
        try {
            readerService.connectMostRecentDevice();
        } catch (Exception ex) {
            Log.e(TAG, String.format("connectMostRecentDevice() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Makes this device discoverable.
     */
    public void ensureDiscoverable() {
        try {
            readerService.ensureDiscoverable();
        } catch (Exception ex) {
            Log.e(TAG, String.format("ensureDiscoverable() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Closes the connection
     */
    public void close() {
        try {
            readerService.close();
        } catch (Exception ex) {
            Log.e(TAG, String.format("close() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Sets activation of device.
     */
    public void activate() {
        try {
            readerService.activate();
        } catch (Exception ex) {
            Log.e(TAG, String.format("activate() - [%s]", ex.getMessage()));
        }
    }

    /**
     * Starts performing an EPC inventory.
     *
     * @param tagMask Specify the value of the partial EPC code if you want to collect a specific tag.
     */
    public void inventory(String tagMask) {
        try {
            readerService.inventory(tagMask);
        } catch (Exception ex) {
            Log.e(TAG, String.format("inventory(%s) - [%s]", tagMask, ex.getMessage()));
        }
    }

	/**
	 * Starts performing an EPC inventory based on specify the membank, offset and length.
	 *
	 * @param membank    Specify the membank value.
	 * @param offset     Specify the offset value.
	 * @param length     Specify the length value of the EPC word address.
	 * @param tagPattern Specify the value of the hexadecimal tag.
	 */
    public void inventoryMemory(int membank, int offset, int length, String tagPattern) {
        try {
            readerService.inventoryMemory(membank, offset, length, tagPattern);
        } catch (Exception ex) {
            Log.e(TAG, String.format("inventoryMemory(%s, %s, %s, %s) - [%s]", membank, offset, length, tagPattern, ex.getMessage()));
        }
    }

    /**
     * Starts performing a Multiple EPC inventory.
     */
    public void inventoryMultiple() {
        try {
            readerService.inventoryMultiple();
        } catch (Exception ex) {
            Log.e(TAG, String.format("inventoryMultiple() - [%s]", ex.getMessage()));
        }
    }

	/**
	 * Starts performing a Single EPC inventory.
	 */
	public void inventorySingle() {
        try {
            readerService.inventorySingle();
        } catch (Exception ex) {
            Log.e(TAG, String.format("inventorySingle() - [%s]", ex.getMessage()));
        }
    }

	/**
	 * Starts performing a EPC inventory with tag selection.
	 *
	 * @param tid Specify tid of the tag
	 */
	public void inventorySelection(String tid) {
        try {
            readerService.inventorySelection(tid);
        } catch (Exception ex) {
            Log.e(TAG, String.format("inventorySelection(%s) - [%s]", tid, ex.getMessage()));
        }
    }

	public void inventoryFiltering(String tagPattern, String filterMask, String filterOffset) {
        try {
            readerService.inventoryFiltering(tagPattern, filterMask, filterOffset);
        } catch (Exception ex) {
            Log.e(TAG, String.format("inventoryFiltering(%s, %s, %s) - [%s]", tagPattern, filterMask, filterOffset, ex.getMessage()));
        }
    }

	/**
	 * Stops operation in progress
	 */
	public void stopOperation() {
        try {
            readerService.stopOperation();
        } catch (Exception ex) {
            Log.e(TAG, String.format("stopOperation() - [%s]", ex.getMessage()));
        }
    }

	/**
	 * Starts reading a value from a tag.
	 *
	 * @param bank    Specify the membank.
	 * @param offset  Specifies the offset word address.
	 * @param wordCnt Specifies the length of word address.
	 * @param tid     Specifies the unique identifier if several tags are in the filed.
	 */
	public void readMemory(BankType bank, int offset, int wordCnt, String tid) {
        try {
            readerService.readMemory(bank.value(), offset, wordCnt, tid);
        } catch (Exception ex) {
            Log.e(TAG, String.format("readMemory(%s, %d, %d, %s) - [%s]", bank.toString(), offset, wordCnt, tid, ex.getMessage()));
        }
    }

	/**
	 * Starts reading a value from a tag.
	 *
	 * @param bank    Specify the membank.
	 * @param offset  Specifies the offset word address.
	 * @param wordCnt Specifies the length of word address.
	 */
	public void readMemory(BankType bank, int offset, int wordCnt) {
        try {
            readerService.readMemory(bank.value(), offset, wordCnt, null);
        } catch (Exception ex) {
            Log.e(TAG, String.format("readMemory(%s, %d, %d) - [%s]", bank.toString(), offset, wordCnt, ex.getMessage()));
        }
    }

	/**
	 * Starts writing a value to a tag.
	 *
	 * @param bank    Specify the membank.
	 * @param offset  Specifies the offset word address.
	 * @param value   Specifies the data of tag want to write.
	 * @param tid     Specifies the unique identifier if several tags are in the filed.
	 */
	public void writeMemory(BankType bank, int offset, String value, String tid) {
        try {
            readerService.writeMemory(bank.value(), offset, value, tid);
        } catch (Exception ex) {
            Log.e(TAG, String.format("writeMemory(%s, %d, %s, %s) - [%s]", bank.toString(), offset, value, tid, ex.getMessage()));
        }
    }

	/**
	 * Starts writing a value to a tag.
	 *
	 * @param bank    Specify the membank.
	 * @param offset  Specifies the offset word address.
	 * @param value   Specifies the data of tag want to write.
	 */
	public void writeMemory(BankType bank, int offset, String value) {
        try {
            readerService.writeMemory(bank.value(), offset, value, null);
        } catch (Exception ex) {
            Log.e(TAG, String.format("writeMemory(%s, %d, %s) - [%s]", bank.toString(), offset, value, ex.getMessage()));
        }
    }

	/**
	 * Starts locking a tag.
	 *
	 * @param accessPwd Specifies the bit mask of the lock.
	 * @param field     Specifies the lock action.
	 * @param tid       Specifies the unique identifier if several tags are in the filed.
	 */
	public void lock(String accessPwd, String field, String tid) {
        try {
            readerService.lock(accessPwd, field, tid);
        } catch (Exception ex) {
            Log.e(TAG, String.format("lock(%s, %s, %s) - [%s]", accessPwd, field, tid, ex.getMessage()));
        }
    }

	/**
	 * Starts locking a tag.
	 *
	 * @param accessPwd Specifies the bit mask of the lock.
	 * @param field     Specifies the lock action.
	 */
	public void lock(String accessPwd, String field) {
        try {
            readerService.lock(accessPwd, field, null);
        } catch (Exception ex) {
            Log.e(TAG, String.format("lock(%s, %s) - [%s]", accessPwd, field, ex.getMessage()));
        }
    }

	/**
	 * Starts killing a tag.
	 *
	 * @param password Specifies the password of tag.
	 */
	public void kill(String password) {
        try {
            readerService.kill(password);
        } catch (Exception ex) {
            Log.e(TAG, String.format("kill() - [%s]", ex.getMessage()));
        }
    }

	/**
	 * Command is used to get the value of property.
	 *
	 * @param property Specify a property charactor value for the device.
	 */
	public void getSetting(String property) {
        try {
            readerService.getSetting(property);
        } catch (Exception ex) {
            Log.e(TAG, String.format("getSetting(%s) - [%s]", property, ex.getMessage()));
        }
    }

	/**
	 * Command is used to set the value of property.
	 *
	 * @param property Specifies a property charactor value for the device.
	 * @param value    Specifies a value to be set.
	 */
	public void setSetting(String property, String value) {
        try {
            readerService.setSetting(property, value);
        } catch (Exception ex) {
            Log.e(TAG, String.format("setSetting(%s, %s) - [%s]", property, value, ex.getMessage()));
        }
    }

	/**
	 * Command is used to restore to default property values.
	 */
	public void defaultSettings() {
        try {
            readerService.defaultSetting();
        } catch (Exception ex) {
            Log.e(TAG, String.format("defaultSettings() - [%s]", ex.getMessage()));
        }
    }

	/**
	 * Command is used to store the current property values.
	 */
	public void saveSettings() {
        try {
            readerService.saveSetting();
        } catch (Exception ex) {
            Log.e(TAG, String.format("saveSettings() - [%s]", ex.getMessage()));
        }
    }

	/**
	 * Command is used to user-defined command.
	 *
	 * @param content          Specifies the content of command to device.
	 * @param bWaitForResponse Indicate to wait for a response or not.
	 */
	public void command(String content, boolean bWaitForResponse) {
        try {
            readerService.command(content, bWaitForResponse);
        } catch (Exception ex) {
            Log.e(TAG, String.format("command(%s, %s) - [%s]", content, bWaitForResponse ? "TRUE" : "FALSE", ex.getMessage()));
        }
    }

    public void commandExt(String content, boolean bWaitForResponse) {
        try {
            readerService.commandExt(content, bWaitForResponse);
        } catch (Exception ex) {
            Log.e(TAG, String.format("commandExt(%s, %s) - [%s]", content, bWaitForResponse ? "TRUE" : "FALSE", ex.getMessage()));
        }
    }

	/**
	 * Gets the operation mode.
	 */
	public void getOperationMode() {
		// Appending "" turns the char into a one-character String property name; char arithmetic
		// would otherwise apply.
		this.getSetting(PROPERTY_READER_MODE + "");
	}

	/**
	 * Sets the operation mode.
	 *
	 * @param value Specifies the operation mode.
	 */
	public void setOperationMode(int value) {
		this.setSetting(PROPERTY_READER_MODE + "", value + "");
	}

	/**
	 * Gets the global power.
	 */
	public void getPower() {
		this.getSetting(PROPERTY_POWER_GAIN + "");
	}

	/**
	 * Sets the power.
	 *
	 * @param value Specifies the power gain.
	 */
	public void setPower(int value) {
		this.setSetting(PROPERTY_POWER_GAIN + "", value + "");
	}

	/**
	 * Gets the device firmware version.
	 */
	public void getFirmwareVersion() {
		this.getSetting(PROPERTY_VERSION + "");
	}

	/**
	 * Gets the default access password of tag.
	 */
	public void getAccessPassword() {
		this.getSetting(PROPERTY_ACCESS_PASSWORD + "");
	}

	/**
	 * Sets the default access password of tag.
	 *
	 * @param value Specifies the tag password.
	 */
    public void setAccessPassword(String value) {
		this.setSetting(PROPERTY_ACCESS_PASSWORD + "", value);
	}

	/**
	 * Gets the global band.
	 */
	public void getGlobalBand() {
		this.getSetting(PROPERTY_GLOBAL_BAND + "");
	}

    /**
	 * Sets the global band. Ignored on AT288Japan.
	 *
     * @param band Specifies the global band.
	 */
	public void setGlobalBand(int band) {
		// getModelType is a remote call on every use. When it fails it returns ModelType.None, and
		// this guard lets the set go through.
		if(getModelType() == ModelType.AT288Japan) return;
		this.setSetting(PROPERTY_GLOBAL_BAND + "", band + "");
	}

	/**
	 * Gets the LBT frequency channel. (only AT288Japan)
	 */
	public void getLBTChannel() {
		// When the model can't be read, None is not AT288Japan, so nothing is sent and nothing is
		// logged.
		if(getModelType() != ModelType.AT288Japan) return;
		this.getSetting(PROPERTY_LBT_CHANNEL + "");
	}

	/**
	 * Sets the LBT frequency channel. (only AT288Japan)
	 *
	 * @param value Specifies the LBT frequency channel.
	 */
    public void setLBTChannel(int value) {
		if(getModelType() != ModelType.AT288Japan) return;
		this.setSetting(PROPERTY_LBT_CHANNEL + "", value + "");
	}

	/**
	 * Gets reader beep.
	 */
	public void getBuzzer() {
		this.getSetting(PROPERTY_BUZZER + "");
	}

	/**
	 * Sets reader beep.
	 *
	 * @param value Indicates the On/Off of buzzer.
	 */
    public void setBuzzer(boolean value) {
		// Booleans go to the device as "1" for on and "0" for off.
		this.setSetting(PROPERTY_BUZZER + "", value ? "1" : "0");
	}

	/**
	 * Gets the auto continual mode.
	 */
	public void getContinueMode() {
		this.getSetting(PROPERTY_CONTINUE_MODE + "");
	}

	/**
	 * Sets the auto continual mode.
	 *
	 * @param value Specifies the On/Off of continuous mode.
	 */
    public void setContinueMode(boolean value) {
		this.setSetting(PROPERTY_CONTINUE_MODE + "", value ? "1" : "0");
	}

	/**
	 * Gets the metadata to be included into the reporting data packet.
	 */
	public void getReportingType() {
		this.getSetting(PROPERTY_PACKET_OPTION + "");
	}

	/**
	 * Sets the metadata to be included into the reporting data packet.
	 */
	public void setReportingType(ReportingType type) {
		// The reporting type is sent as the decimal text of type.value().
		this.setSetting(PROPERTY_PACKET_OPTION + "", "" + type.value());
	}

	/**
	 * Gets the port is active or not.
	 */
	public void getPortActive() {
		this.getSetting(PROPERTY_PORT_ACTIVE + "");
	}

	/**
	 * Sets the port is active or not.
	 *
	 * @param value Specifies the On/Off of port.
	 */
    public void setPortActive(int value) {
		this.setSetting(PROPERTY_PORT_ACTIVE + "", value + "");
	}

	/**
	 * Gets the port power gain for port.
	 *
	 * @param no Specifies the port number.
	 */
	public void getPortPower(int no) {
		// "%c%d" appends the port number to the power-gain character, giving each port its own
		// property; e.g. no = 2 gives "p2".
		this.getSetting(String.format("%c%d", PROPERTY_POWER_GAIN, no));
	}

	/**
	 * Sets the port power gain for port.
	 *
	 * @param no    Specifies the port number.
	 * @param value Specifies the power gain.
	 */
	public void setPortPower(int no, int value) {
		// e.g. setPortPower(2, 30) sets property "p2" to "30".
		this.setSetting(String.format("%c%d", PROPERTY_POWER_GAIN, no), value + "");
	}

	/**
	 * Gets the port inventory count for port.
	 */
	public void getPortInventoryCount() {
		this.getSetting(PROPERTY_ANTENNA_SWITCHING_COUNT + "");
	}

	/**
	 * Sets the port inventory count for port.
	 *
	 * @param value Specifies the inventory count for port.
	 */
	public void setPortInventoryCount(int value) {
		this.setSetting(PROPERTY_ANTENNA_SWITCHING_COUNT + "", value + "");
	}

	/**
	 * Gets the port inventory time (action time) for port.
	 */
	public void getPortInventoryTime() {
		this.getSetting(PROPERTY_ANTENNA_SWITCHING_TIME + "");
	}

	/**
	 * Sets the port inventory time (action time) for port.
	 *
	 * @param value Specifies the inventory tiem (action time) for port.
	 */
    public void setPortInventoryTime(int value) {
		this.setSetting(PROPERTY_ANTENNA_SWITCHING_TIME + "", value + "");
	}

	/**
	 * Gets the port idle time for power.
	 */
	public void getPortIdleTime() {
		this.getSetting(PROPERTY_POWER_IDLE_TIME + "");
	}

	/**
	 * Sets the port idle time for power.
	 *
	 * @param value Specifies the idle time for power.
	 */
    public void setPortIdleTime(int value) {
		this.setSetting(PROPERTY_POWER_IDLE_TIME + "", value + "");
	}

	/**
	 * Gets the selection select mask bank value.
	 */
	public void getSelectionBank() {
		this.getSetting(PROPERTY_SELECTION_BANK + "");
	}

	/**
	 * Sets the selection select mask bank value.
	 *
	 * @param type Specified the membank type.
	 */
	public void setSelectionBank(BankType type) {
		// The bank is sent as the decimal text of type.value(); a null type throws
		// NullPointerException here.
		this.setSetting(PROPERTY_SELECTION_BANK + "", type.value() + "");
	}

	/**
	 * Gets the selection select mask offset value.
	 */
	public void getSelectionOffset() {
		this.getSetting(PROPERTY_SELECTION_OFFSET + "");
	}

	/**
	 * Sets the selection select mask offset value.
	 *
	 * @param no Specify the selection mask offset number.
	 */
	public void setSelectionOffset(int no) {
		this.setSetting(PROPERTY_SELECTION_OFFSET + "", no + "");
	}

	/**
	 * Gets the selection select mask action value.
	 */
	public void getSelectionAction() {
		this.getSetting(PROPERTY_SELECTION_ACTION + "");
	}

	/**
	 * Sets the selection select mask action value.\n
     * This value indicate the action of select command when doing inventory operation with select mask.\n
     *
	 * @param type Specify the action type.
	 */
	public void setSelectionAction(SelectionActionType type) {
		this.setSetting(PROPERTY_SELECTION_ACTION + "", type.value() + "");
	}

	/**
	 * Gets the selection select mask session value.
	 */
	public void getSelectionSession() {
		this.getSetting(PROPERTY_SELECTION_SESSION + "");
	}

	/**
	 * Sets the selection select mask session value.
     *
	 * @param no Specify the session number.
	 */
	public void setSelectionSession(int no) {

		this.setSetting(PROPERTY_SELECTION_SESSION + "", no + "");
	}

	/**
	 * Gets the algorithm parameter.
	 *
	 * @param algorithm Specify the algorithm type.\n
	 * @param field     Specify the field name for algorithm.\n
	 */
	public void getAlgorithmParameter(Algorithm algorithm, int field) {
		String property = "";
		switch (algorithm) {
			case DYNAMICQ_THRESH:

				// Fields 0, 1 and 2 select the start, minimum and maximum Q properties. Any other
				// field sends the literal property "?". Any algorithm other than DYNAMICQ_THRESH
				// sends nothing at all.
				property = field == 0 ? PROPERTY_START_Q_VALUE + ""
						: field == 1 ? PROPERTY_MIN_Q_VALUE + ""
						: field == 2 ? PROPERTY_MAX_Q_VALUE + ""
						: "?";
				this.getSetting(property);
				break;
		}
	}

	/**
	 * Sets the algorithm parameter.
	 *
	 * @param algorithm Specify the algorithm type.\n
	 * @param field     Specify the field name for algorithm.\n
	 * @param value     Specify the value for algorithm field.\n
	 */
	public void setAlgorithmParameter(Algorithm algorithm, int field, int value) {
		String property = "";
		switch (algorithm) {
			case DYNAMICQ_THRESH:

				// Same field mapping as getAlgorithmParameter; e.g. field 1 with value 2 sets
				// property "[" to "2".
				property = field == 0 ? PROPERTY_START_Q_VALUE + ""
						: field == 1 ? PROPERTY_MIN_Q_VALUE + ""
						: field == 2 ? PROPERTY_MAX_Q_VALUE + ""
						: "?";
				this.setSetting(property, value + "");
				break;
		}
	}

    /**
     * Gets extended properties.
     */
    public void getAllExtendedProperty() {
        // Extended getters pass true so the call waits for the device's reply.
        commandExt(PROPERTY_EX_ALL + "", true);
    }

    /**
     * Gets the power state.
     */
    public void getPowerState() {
        commandExt(PROPERTY_EX_POWER_STATE + "", true);
    }

    /**
     * Gets the power.
     */
    public void getPowerEx() {
        commandExt(PROPERTY_EX_POWER_GAIN + "", true);
    }

    /**
     * Sets the power.
     *
     * @param value Specifies the power gain.
     */
    public void setPowerEx(int value) {
        // The " " String must come before value, because '2' + value alone would add the int to
        // the char code. e.g. value 30 sends "2 30". Extended setters pass false and do not wait
        // for a reply.
        commandExt(PROPERTY_EX_POWER_GAIN + " " + value, false);
    }

    /**
     * Gets the tag type.
     */
    public void getTagType() {
        commandExt(PROPERTY_EX_TAG_TYPE + "", true);
    }

    /**
     * Sets the tag type.
     *
     * @param type Specifies the tag type. ISO18000_6B is sent as 1, the ISO18000_6C types as 0.
     */
    public void setTagType(TagType type) {
        // Any TagType not listed in the switch keeps this 0, the same value the 6C types send. A
        // null type throws NullPointerException at the switch.
        int value = 0;
        switch (type) {
            case ISO18000_6C_GEN1:
            case ISO18000_6C_GEN2:
                value = 0;
                break;
            case ISO18000_6B:
                value = 1;
                break;
            default:
                break;
        }
        commandExt(PROPERTY_EX_TAG_TYPE + " " + value, false);
    }

    /**
     * Gets the communication(Modulation) type.
     */
    public void getCommunicationType() {
        commandExt(PROPERTY_EX_COMMUNICATION_TYPE + "", true);
    }

    /**
     * Sets the communication(Modulation) type.
     *
     * @param type Specifies the communication(Modulation) type.
     */
    public void setCommunicationType(CommType type) {
        commandExt(PROPERTY_EX_COMMUNICATION_TYPE + " " + type.value(), false);
    }

    /**
     * Gets the auto continual mode.
     */
    public void getContinueModeEx() {
        commandExt(PROPERTY_EX_CONTINUE_MODE + "", true);
    }

    /**
     * Sets the auto continual mode.
     *
     * @param value Specifies the On/Off of continuous mode.
     */
    public void setContinueModeEx(boolean value) {
        commandExt(PROPERTY_EX_CONTINUE_MODE + " " + (value ? "1" : "0"), false);
    }

    /**
     * Gets the stored mode.
     */
    public void getStoredMode() {
        commandExt(PROPERTY_EX_STORED_MODE + "", true);
    }

    /**
     * Sets the stored mode.
     *
     * @param value Specifies the stored mode.
     */
    public void setStoredMode(StoredModeType value) {
        commandExt(PROPERTY_EX_STORED_MODE + " " + value.value(), false);
    }

    /**
     * Gets the stored data.
     */
    public void getStoredData() {
        commandExt(PROPERTY_EX_GET_STORED_DATA + "", true);
    }

    /**
     * Deletes the stored data.
     */
    public void deleteStoredData() {
        // Sent without waiting for a reply, so no confirmation comes back through this call.
        commandExt(PROPERTY_EX_DELETE_STORED_DATA + "", false);
    }

    /**
     * Get national code.
     */
    public void getNationalCode() {
        commandExt(PROPERTY_EX_NATIONAL_CODE + "", true);
    }

    /**
     * Set national code.
     *
     * @param value Specifies the national code, cut to 8 characters.
     */
    public void setNationCode(String value) {
        // Values up to 8 characters pass unchanged; longer ones keep the first 8, e.g.
        // "ABCDEFGHIJ" becomes "ABCDEFGH". A null value throws NullPointerException here, outside
        // any try block.
        if (value.length() > MAX_NATIONAL_CODE_LENGTH) value = value.substring(0, MAX_NATIONAL_CODE_LENGTH);
        commandExt(PROPERTY_EX_NATIONAL_CODE + " " + value, false);
    }

    /**
     * Gets the serial no.
     */
    public void getSerialNo() {
        commandExt(PROPERTY_EX_SERIAL_NO + "", true);
    }

    /**
     * Sets the serial no.
     *
     * @param value Specifies the serial no, cut to 8 characters.
     */
    public void setSerialNo(String value) {
        // Same truncation rule as setNationCode, using MAX_SERIAL_NO_LENGTH; null throws here too.
        if (value.length() > MAX_SERIAL_NO_LENGTH) value = value.substring(0, MAX_SERIAL_NO_LENGTH);
        commandExt(PROPERTY_EX_SERIAL_NO + " " + value, false);
    }

    /**
     * Gets the use serial no.
     */
    public void getUseSerialNo() {
        Log.d(TAG, "@@@@getUseSerialNo()");
        commandExt(PROPERTY_EX_USE_SERIAL_NO + "", true);
    }

    /**
     * Sets the use serial no.
     *
     * @param value Specifies the use serial no option.
     */
    public void setUseSerialNo(boolean value) {
        Log.d(TAG, "@@@@setUseSerialNo()");
        commandExt(PROPERTY_EX_USE_SERIAL_NO + " " + (value ? "1" : "0"), false);
    }

    // ============================================================
    // Private Bridge
    // ============================================================
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder leaves readerService unset and posts no MSG_CREATE, so no callback
            // fires for that connection.
            if (null != service) {
                Log.d(TAG, String.format("onServiceConnected(%s)", name));
                readerService = IReaderService.Stub.asInterface(service);
                // Reports NO_ERROR through the handler rather than calling back directly, so
                // delivery stays on the handler's thread. With BIND_AUTO_CREATE the system
                // reconnects after the service process restarts. This line can then run again, and
                // onReaderCreated may be called more than once per instance.
                handlerCallback.sendMessage(handlerCallback.obtainMessage(MSG_CREATE, NO_ERROR, 0));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (null != readerService) {
                Log.d(TAG, String.format("onServiceDisconnected(%s)", name));
                // After this, every wrapper that calls readerService directly throws
                // NullPointerException inside its try block. The exception is logged and the
                // method returns its failure value. registerReceiver and unregisterReceiver skip
                // the call silently instead.
                readerService = null;
            }
        }
    };

    /**
     * Created as a field initializer, so it already exists when the constructor body posts to it.
     * Handler() with no Looper binds to the constructing thread's Looper. ReaderService must
     * therefore be built on a thread that has one, such as the main thread. onReaderCreated then
     * runs on that thread, always after the constructor has returned.
     */
    private Handler handlerCallback = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATE:
                    // Set for every MSG_CREATE, including a CREATE_FAIL posted by the constructor.
                    // Only msg.arg1 (NO_ERROR or CREATE_FAIL), passed on to onReaderCreated, tells
                    // success from failure.
                    isCreatedFlag = true;
                    callback.onReaderCreated(msg.arg1);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; a plain Handler's
            // does nothing.
            return false;
        }
    });

}
