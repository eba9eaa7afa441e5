/*
 * Shared setup for the Robolectric tests. agreed marks the first-run steps as done and grants the
 * Bluetooth and location permissions. battery advertises a device named MEW-BMS-01. scan and
 * connect open the device list and the data page the way a user's tap does. idle and waitFor
 * advance the main looper so that posted work runs.
 */
package com.cynerix.bmsmate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cynerix.bmsmate.stubs.Battery;
import com.cynerix.bmsmate.stubs.Host;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: drives the app as a user does, through its own screens, with the host's part
 * (started service, granted permissions) done by the stand-ins.
 */
final class App {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    private App() {
    }

    /** The terms were agreed, the location explanation seen and the permissions granted. */
    static Application agreed() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.init(app);
        PreferenceHelper.commitKeyValue("policy_agreed", true);
        PreferenceHelper.commitKeyValue("location_permission_showed", true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running everything posted up to that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the app's own threads run until the condition holds (10 s at most). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances looper time by 50 ms and sleeps 50 ms of real time so other threads
        // make progress. After 200 rounds the condition is checked once more, and the result is
        // returned for the caller to assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The launcher, with its first scan done. */
    static DeviceListActivity scan() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // 1.5 s of looper time lets the scan started by the launcher report its results.
        idle(1500);
        return list;
    }

    /** Taps the first battery found and opens the data page that the tap starts. */
    static DeviceDataActivity connect() {
        DeviceListActivity list = scan();
        ListView devices = list.findViewById(R.id.avail_list);
        // Position 0 is the first listed device. The tap only records an intent, which is then
        // started by hand with setup, so the page is created, started and resumed.
        shadowOf(devices).performItemClick(0);
        Intent started = shadowOf(list).getNextStartedActivity();
        DeviceDataActivity data = Robolectric.buildActivity(DeviceDataActivity.class, started).setup().get();
        idle(100);
        return data;
    }

    static Battery battery() {
        // Advertises with MAC so that tests can address the same device through the Bluetooth
        // shadows, as in notifyDisconnection(App.MAC).
        return Battery.advertise("MEW-BMS-01", MAC, -60);
    }
}
