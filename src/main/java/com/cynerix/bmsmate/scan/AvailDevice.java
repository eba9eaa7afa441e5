/*
 * Wraps a scanned BluetoothDevice together with the RSSI given at construction; the name and MAC
 * are read from the device on each call.
 */
package com.cynerix.bmsmate.scan;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with the signal strength of its first result.
 */
public class AvailDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;

    public AvailDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns null when the device's name is not available.
     */
    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }
}
