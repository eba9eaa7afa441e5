/*
 * Creates and starts the service once, before binding, so every bind in a test shares that
 * instance.
 */
package com.cynerix.bmsmate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.cynerix.bmsmate.BluetoothLeService;
import com.cynerix.bmsmate.net.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the part of Android that Robolectric does not run: starting and binding the app's
 * service. Also points the app at this machine (its own setting Constants.IP) before anything
 * can call the network.
 */
public final class Host {
    private Host() {
    }

    /**
     * Starts BluetoothLeService as Android would for startService, and hands its binder to every
     * later bindService.
     */
    public static BluetoothLeService start() {
        Constants.IP = "127.0.0.1";
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }
}
