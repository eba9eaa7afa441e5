/*
 * Answers arrive synchronously: onCharacteristicChanged runs inside the write call, under the
 * battery's lock, whereas Android delivers notifications later on another thread.
 */
package com.cynerix.bmsmate.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the battery's end of a GATT connection, plugged into Robolectric's shadow
 * BluetoothGatt (src/test/resources/robolectric.properties names it). When the app connects to
 * an advertised Battery, the battery offers its service and accepts the connection; each frame
 * the app writes goes to the Battery, whose answers come back as notifications on ffe1.
 */
@Implements(BluetoothGatt.class)
public class BatteryGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private Battery battery() {
        return Battery.at(gatt.getDevice().getAddress());
    }

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        Battery battery = battery();
        if (callback == null || battery == null) {
            return;
        }
        addDiscoverableService(battery.service);
        allowCharacteristicNotification(battery.notify);
        String address = gatt.getDevice().getAddress();
        new Handler(Looper.getMainLooper()).post(() -> notifyConnection(address));
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!super.writeIncomingCharacteristic(characteristic)) {
            return false;
        }
        Battery battery = battery();
        if (battery != null) {
            synchronized (battery) {
                for (byte[] answer : battery.receive(characteristic.getValue())) {
                    battery.notify.setValue(answer);
                    getGattCallback().onCharacteristicChanged(gatt, battery.notify);
                }
            }
        }
        return true;
    }
}
