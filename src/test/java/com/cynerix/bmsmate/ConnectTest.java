/*
 * Covers the connection path end to end. App.connect opens the data page for the advertised
 * battery, the shadow GATT then reports a disconnection, and Up tears the link down. A separate
 * test builds GATT services by hand and runs discovery through BluetoothLeService's callback. It
 * shows which service and characteristic make ShareViewModel report a usable link.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.widget.TextView;

import com.cynerix.bmsmate.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Tapping a battery connects to it and the data page shows the link's state; and the
 * service's discovery rule for the pass-through service.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void tapConnectsShowsTheStateAndUpDisconnects() {
        App.agreed();
        App.battery();
        DeviceDataActivity activity = App.connect();
        assertEquals("MEW-BMS-01", ((TextView) activity.findViewById(R.id.tv_device)).getText().toString());
        TextView state = activity.findViewById(R.id.tv_connect);
        assertEquals(activity.getString(R.string.state_connected), state.getText().toString());

        // The service keeps its GATT in a static field, so the test reaches the shadow through it
        // to simulate the battery dropping the link.
        ShadowBluetoothGatt gatt = Shadow.extract(BluetoothLeService.mBluetoothGatt);
        gatt.notifyDisconnection(App.MAC);
        App.idle(10);
        assertEquals(activity.getString(R.string.state_disconnected), state.getText().toString());

        // Up from the data page closes the GATT and finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(gatt.isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upReportsTheDisconnectIsSafeBeforeTheServiceAndEndsThePageThread() throws InterruptedException {
        App.agreed();
        App.battery();
        // Created without the intent a tap supplies, the page still finishes on Up.
        DeviceDataActivity early = Robolectric.buildActivity(DeviceDataActivity.class).create().get();
        shadowOf(early).clickMenuItem(android.R.id.home);
        assertTrue(early.isFinishing());

        DeviceDataActivity activity = App.connect();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        App.idle(10);
        // After Up the model reports no link and the static GATT reference is cleared.
        assertFalse(activity.mShareViewModel.isConnect());
        assertNull(BluetoothLeService.mBluetoothGatt);

        ActivityController<DeviceDataActivity> page = Robolectric.buildActivity(DeviceDataActivity.class).setup();
        // Driving the page through pause, stop and destroy must end its looperThread; join waits
        // up to 2 s before the check.
        page.pause().stop().destroy();
        page.get().looperThread.join(2000);
        assertFalse(page.get().looperThread.isAlive());
    }

    @Test
    public void onlyTheWriteCharacteristicOfServiceFfe0MarksTheLinkReady() {
        BluetoothLeService service = Host.start();
        ShareViewModel model = new ShareViewModel();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:09"));
        BluetoothLeService.mBluetoothGatt = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // Discovery results go to the service's own callback, so its service lookup is what this
        // test exercises.
        shadow.setGattCallback(service.bluetoothGattCallback);
        // A service other than the pass-through one leaves the link not ready, even with a
        // write-capable characteristic.
        shadow.addDiscoverableService(service("0000fff0-0000-1000-8000-00805f9b34fb", "0000ffe2-0000-1000-8000-00805f9b34fb"));
        gatt.discoverServices();
        assertFalse(model.isConnect());

        // The pass-through service with only its notify characteristic is still not enough.
        BluetoothGattService passThrough = service(BluetoothLeService.PASS_THROUGH_SERVICE, BluetoothLeService.PASS_THROUGH_SERVICE_NOTIFY);
        shadow.addDiscoverableService(passThrough);
        gatt.discoverServices();
        assertFalse(model.isConnect());

        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(BluetoothLeService.PASS_THROUGH_SERVICE_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        passThrough.addCharacteristic(write);
        // Once the write characteristic is present, discovery marks the link ready and commands go
        // out through it: byte 2 of the written frame is the command 7.
        gatt.discoverServices();
        assertTrue(model.isConnect());
        model.sendCommand((byte) 7);
        assertEquals(7, shadow.getLatestWrittenBytes()[2]);
    }

    private static BluetoothGattService service(String uuid, String characteristic) {
        // Each helper service carries one characteristic with both notify and write properties.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        return service;
    }
}
