/*
 * Drives the control page of a connected app against the stub battery and checks what each button
 * leads to. The helper `controlPage` connects, opens the control tab and waits, and `click`
 * presses a button and returns the text it fills. The first test follows a command through its two
 * toasts and the battery's MOS bits. The second reads the version, the SN and the records.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cynerix.bmsmate.stubs.Battery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The control page starts and shuts the battery and reads its version, records and SN.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /**
     * Every test on the page starts here. The 100 ms idle lets the tab switch and its first
     * requests run before anything is clicked.
     */
    static DeviceDataActivity controlPage() {
        DeviceDataActivity activity = App.connect();
        activity.findViewById(R.id.nav_view).findViewById(R.id.navigation_control).performClick();
        App.idle(100);
        return activity;
    }

    /**
     * The 100 ms idle gives the command time to reach the stub battery and its answer time to come
     * back before the text view is read.
     */
    private static String click(DeviceDataActivity activity, int button, int shown) {
        activity.findViewById(button).performClick();
        App.idle(100);
        return ((TextView) activity.findViewById(shown)).getText().toString();
    }

    /**
     * Bit 0 of `mosBits` is the one a force start sets. Clearing every bit first means the later
     * `& 1` checks can only pass if the command itself turned it on.
     */
    @Test
    public void forceStartAndShutGiveTheBatteryAnswer() {
        App.agreed();
        Battery battery = App.battery();
        battery.mosBits = 0;
        DeviceDataActivity activity = controlPage();

        activity.findViewById(R.id.btn_force_start).performClick();
        // The "sent" toast appears as soon as the button is clicked, before the answer arrives.
        // Only after idling does the toast change to "ok".
        assertEquals(activity.getString(R.string.command_send), ShadowToast.getTextOfLatestToast());
        App.idle(100);
        assertEquals(activity.getString(R.string.command_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, battery.mosBits & 1);

        // A non-zero `refuseReason` makes the battery refuse. Reason 2 has its own text, while 9
        // has none and falls back to the generic "unknown reason" message.
        battery.refuseReason = 2;
        activity.findViewById(R.id.btn_force_shut).performClick();
        App.idle(100);
        assertEquals("Command failed: current too high", ShadowToast.getTextOfLatestToast());
        battery.refuseReason = 9;
        activity.findViewById(R.id.btn_force_shut).performClick();
        App.idle(100);
        assertEquals("Command failed: unknown reason", ShadowToast.getTextOfLatestToast());
        // Both shut commands were refused, so bit 0 is still set from the force start.
        assertEquals(1, battery.mosBits & 1);
    }

    @Test
    public void versionRecordsAndSnAreReadFromTheBattery() {
        // The expected strings use Latin digits, so these texts must not follow a locale whose
        // digits differ.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        App.agreed();
        Battery battery = App.battery();
        DeviceDataActivity activity = controlPage();
        assertEquals("Hardware version: H10\nSoftware version: BMS8S-V1.0.2", click(activity, R.id.btn_version, R.id.tv_version));
        assertEquals("Battery SN: BT240001", click(activity, R.id.get_sn, R.id.tv_sn));
        assertEquals("Production date: 2024-03-15 09:30\nFirst use: 2024-04-01 10:05\n",
                click(activity, R.id.btn_record, R.id.tv_record));

        // Zeroing the first record byte makes the production date read "not set", while the
        // first-use line is unchanged.
        battery.records[0] = 0;
        assertEquals("Production date: not set\nFirst use: 2024-04-01 10:05\n", click(activity, R.id.btn_record, R.id.tv_record));
    }
}
