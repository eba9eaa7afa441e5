/*
 * Bound Android service that keeps one BLE GATT link to a device's pass-through service and relays
 * frames both ways. A connection moves through a chain of callbacks: connect, then an MTU request.
 * When the MTU exchange completes, service discovery starts. Discovery enables notifications on
 * the notify characteristic and hands the write characteristic to a writer thread. Incoming
 * notifications go to ShareViewModel.HandleData, and outgoing frames are pulled from
 * ShareViewModel.btMessageQueue and written one at a time, gated by busyWriting. GATT callbacks
 * arrive off the main thread, so most state changes are posted to mHandler, which sends the
 * ACTION_* broadcasts from the main looper.
 */
package com.cynerix.bmsmate;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.cynerix.bmsmate.utility.LogUtils;

import java.util.List;

public class BluetoothLeService extends Service {
    /**
     * broadcastUpdate sends these as intents with no extras, so the action string itself is the
     * whole message.
     */
    static public final String ACTION_STATE_DISCONNECTED = "ACTION_STATE_DISCONNECTED";// connectState
    static public final String ACTION_STATE_CONNECTING = "ACTION_STATE_CONNECTING";// connectState
    static public final String ACTION_STATE_CONNECTED = "ACTION_STATE_CONNECTED";// connectState
    static public final String ACTION_SERVICE_DISCOVERED = "ACTION_SERVICE_DISCOVERED";// connectState

    /**
     * UUIDs are in the lowercase 128-bit form that UUID.toString() yields; displayGattServices
     * compares them, ignoring case, against each discovered service and characteristic.
     */
    static public final String PASS_THROUGH_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static public final String PASS_THROUGH_SERVICE_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static public final String PASS_THROUGH_SERVICE_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";

    /**
     * These are the what codes for mHandler, and they only need to be distinct within that
     * handler.
     */
    private static final int MESSAGE_RECONNECT = 0;
    private static final int MESSAGE_STATE_CONNECTED = 1;
    private static final int MESSAGE_STATE_DISCONNECTED = 2;
    private static final int MESSAGE_SERVICE_DISCOVERED = 3;


    /**
     * One-shot countdown of COUNT_DOWN_FUTURE (10000 ms) that logs every 200 ms; when it finishes
     * it drops the current GATT link and reconnects to the device stored in mDevice.
     */
    CountDownTimer mReconnectTimer = new CountDownTimer(COUNT_DOWN_FUTURE, COUNT_DOWN_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            LogUtils.d("reconnect time on tick:" + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // Order matters: disconnectDevice closes and nulls mBluetoothGatt and reports the
            // disconnect first, so connectDevice then opens a fresh handle for the same mDevice.
            disconnectDevice();
            connectDevice();
        }
    };
    /**
     * Bound to the main looper, so events from GATT callbacks (which run on a binder thread) reach
     * broadcasts and ShareViewModel on the UI thread, in the order they were posted.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.d("handleMessage");
            switch (msg.what) {
                case MESSAGE_RECONNECT:
                    LogUtils.d("MESSAGE_RECONNECT");
                    connectDevice();
                    break;
                case MESSAGE_STATE_CONNECTED:
                    broadcastUpdate(ACTION_STATE_CONNECTED);
                    LogUtils.d("MESSAGE_STATE_CONNECTED");
                    break;
                case MESSAGE_STATE_DISCONNECTED:
                    LogUtils.d("MESSAGE_STATE_DISCONNECTED");
                    // The connected flag is cleared here, but it is only set to true once the
                    // write characteristic is found in displayGattServices.
                    ShareViewModel.setConnect(false);
                    broadcastUpdate(ACTION_STATE_DISCONNECTED);
                    break;
                case MESSAGE_SERVICE_DISCOVERED:
                    LogUtils.d("MESSAGE_SERVICE_DISCOVERED");
                    broadcastUpdate(ACTION_SERVICE_DISCOVERED);
                    break;
            }
        }
    };
    private BluetoothDevice mDevice;
    /**
     * Assigned only in onStartCommand, yet connectDevice(BluetoothDevice) and isDeviceConnect
     * dereference it, so the service must be started, not only bound, before connecting.
     */
    private BluetoothManager mBluetoothManager;
    private final DataParser mDataParser = new DataParser();
    private boolean mAutoReconnect = false;
    /**
     * Set when a write is issued and cleared in onCharacteristicWrite; the writer thread takes no
     * new frame while it is set, so the next write goes out only after the previous one completes.
     */
    private boolean busyWriting = false;

    public void setAutoReconnect(boolean autoReconnect) {
        this.mAutoReconnect = autoReconnect;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT handle but keeps mDevice, so connectDevice() can later reopen
        // the same device.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d("service start");
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.d("LeService destroy");
        super.onDestroy();
    }

    /**
     * Writer loop that runs forever on mWriterThread. While no write is pending, it pauses 5 ms,
     * takes the next frame from ShareViewModel.btMessageQueue, loads it into the current write
     * characteristic and issues the write. While busyWriting is set, it loops without sleeping
     * until onCharacteristicWrite clears the flag. An interrupt is printed and the loop carries
     * on.
     */
    private void takeMessage() {
        LogUtils.d("take message1");
        while (true) {
            LogUtils.d("take message");
            try {
                if (!busyWriting) {
                    Thread.sleep(5);
                    // Locks the service instance so that setValue and the write request act on
                    // mWriter as one step.
                    synchronized (this) {
                        byte[] data = ShareViewModel.btMessageQueue.take();
                        // mWriter is read fresh on each pass, so after a reconnect frames go to
                        // the newly discovered characteristic.
                        mWriter.setValue(data);
                        writeCharacteristic(mWriter);
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static final long COUNT_DOWN_FUTURE = 10000;
    private static final long COUNT_DOWN_INTERVAL = 200;
    /**
     * Set in displayGattServices just before mWriterThread is created, so it is non-null whenever
     * takeMessage runs.
     */
    private BluetoothGattCharacteristic mWriter;
    /**
     * Runs takeMessage; started once, when the write characteristic is first found.
     */
    private Thread mWriterThread;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * MTU requested right after connecting; onMtuChanged starts service discovery without checking
     * the granted value or the status.
     */
    private static final int MAX_MTU = 25;
    /**
     * Static and public, so the handle is one per class, not per instance; connectDevice replaces
     * it, while close and disconnectDevice null it.
     */
    public static BluetoothGatt mBluetoothGatt;
    public void connectDevice(BluetoothDevice device) {
        // The published characteristic and GATT handle are cleared before each attempt, so other
        // code sees no writable link until displayGattServices sets them again; with a null
        // device, only this clearing happens.
        ShareViewModel.setWriteCharacteristic(null);
        ShareViewModel.setBluetoothGat(null);
        if (device != null) {
            this.mDevice = device;
            mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT_SERVER);
            // With autoConnect true, the stack keeps the request pending until the device is
            // reachable, and every event comes back through bluetoothGattCallback.
            mBluetoothGatt = mDevice.connectGatt(this, true, bluetoothGattCallback);
        }
    }

    public void connectDevice() {
        LogUtils.d("connectDevice()");
        connectDevice(mDevice);

    }

    /**
     * Asks BluetoothManager for the stored device's link state instead of tracking callbacks;
     * returns false when no device has been set.
     */
    public boolean isDeviceConnect() {
        if (mDevice == null) {
            return false;
        }
        return mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED;
    }

    public void disconnectDevice() {
        if (mBluetoothGatt != null) {
            // close follows disconnect and releases the handle; close also stops the callbacks, so
            // the disconnected state is reported here.
            mBluetoothGatt.disconnect();
            LogUtils.d("mBluetoothGatt.disconnect()");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            ShareViewModel.setBluetoothGat(null);
            mHandler.sendEmptyMessage(MESSAGE_STATE_DISCONNECTED);
        }
    }

    public final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.d("request mtu: " + mtu + "   status:" + status);
            // Discovery starts only after the MTU exchange finishes, so the negotiated MTU is in
            // place before the pass-through characteristics are used.
            mBluetoothGatt.discoverServices();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.d("onConnectionStateChange, newState:" + newState);
            // Connected and disconnected are posted through mHandler, while connecting is
            // broadcast directly from this callback thread.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED);
                mBluetoothGatt.requestMtu(MAX_MTU);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.sendEmptyMessage(MESSAGE_STATE_DISCONNECTED);
                LogUtils.d("mAutoReconnect:" + mAutoReconnect);
                if (mAutoReconnect) {
                    LogUtils.d("sendEmptyMessage:RECONNECT");
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                broadcastUpdate(ACTION_STATE_CONNECTING);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.d("onServicesDiscovered time" + System.currentTimeMillis());
            super.onServicesDiscovered(gatt, status);
            displayGattServices(getSupportedGattServices());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtils.d("onCharacteristicChanged  UUID:" + characteristic.getUuid());
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            LogUtils.printTagHexArray("onCharacteristicChanged",data);
            // Each notification also triggers a read of the same characteristic, whose result
            // onCharacteristicRead only logs; the notified bytes themselves go straight to
            // ShareViewModel.HandleData.
            readCharacteristic(characteristic);
            ShareViewModel.HandleData(data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clears the gate whatever the status, so a failed write still lets takeMessage send
            // the next frame.
            busyWriting = false;
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtils.d("onCharacteristicRead in status:" + status);
            LogUtils.printTagHexArray("onCharacteristicRead",characteristic.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtils.d("onDescriptorRead status:" + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtils.d("onDescriptorWrite  status:" + status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt
     * , android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param characteristic The characteristic to read from.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            return;
        }
        LogUtils.d("readCharacteristic");
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt
     * , android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param characteristic The characteristic to write to.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        LogUtils.d("writeCharacteristic:");
        if (mBluetoothGatt == null) {
            return;
        }
        // Set only after the null check: with no GATT handle the method returns with the gate
        // still open, so takeMessage moves on and the frame it already took is not sent.
        busyWriting = true;
        LogUtils.d("writeCharacteristic, characteristic:" + characteristic);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void getCharacteristicDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        if (mBluetoothGatt == null) {
            return;
        }
        // The result arrives in onDescriptorRead, which only logs the status.
        mBluetoothGatt.readDescriptor(bluetoothGattDescriptor);
    }

    /**
     * Enables notification on a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        Ignored; notification is always enabled.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Registers local delivery of notifications with the stack; this method writes no
        // descriptor.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
    }

    // Sends the given action as a broadcast.
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null rather than an empty list when there is no handle; displayGattServices
        // treats null as nothing to scan.
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid;
        // Only the pass-through service is examined; within it, the notify characteristic gets
        // notifications and the write characteristic marks the link usable.
        for (BluetoothGattService gattService : gattServices) {
            //-----Service的字段信息-----//
            uuid = gattService.getUuid().toString();

            LogUtils.d("gattServices UUID:" + gattService.getUuid());
            if (uuid.equalsIgnoreCase(PASS_THROUGH_SERVICE)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                //-----Characteristics的字段信息-----//
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    LogUtils.d("Characteristic UUID:" + uuid);
                    if (uuid.equalsIgnoreCase(PASS_THROUGH_SERVICE_NOTIFY)) {
	                    setCharacteristicNotification(gattCharacteristic, true);
                        LogUtils.d("PASS_THROUGH_SERVICE_NOTIFY:" + gattCharacteristic);
                    }
                    if (uuid.equalsIgnoreCase(PASS_THROUGH_SERVICE_WRITE)) {
                        LogUtils.d("prepare write Characteristic :" + gattCharacteristic.getProperties());
                        LogUtils.d("prepare write Characteristic :" + gattCharacteristic.getPermissions());
                        // Write characteristic found: readiness is posted, the connected flag is
                        // set, the characteristic and GATT handle are published to ShareViewModel,
                        // and the characteristic is stored for the writer thread.
                        mHandler.sendEmptyMessage(MESSAGE_SERVICE_DISCOVERED);
                        ShareViewModel.setConnect(true);
                        ShareViewModel.setWriteCharacteristic(gattCharacteristic);
                        ShareViewModel.setBluetoothGat(mBluetoothGatt);
                        LogUtils.d("PASS_THROUGH_SERVICE_WRITE:" + gattCharacteristic);
                        mWriter = gattCharacteristic;
                        // The thread is created once per service instance and reused across
                        // reconnects, since it reads mWriter on every pass.
                        if (mWriterThread == null) {
                            mWriterThread = new Thread(this::takeMessage);
                            mWriterThread.start();
                        }
                    }
                }
            }
        }
    }

}
