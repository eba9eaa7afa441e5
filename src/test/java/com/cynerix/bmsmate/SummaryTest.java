/*
 * Checks the summary page against Battery: with alarm bit 2 set, the test connects, waits for the
 * last cell voltage and the charge ring together, and checks each label the answers feed. A
 * hand-made frame with a bad check is then passed to ShareViewModel.HandleData and must change
 * nothing. Detaching and reattaching the fragment must fill a fresh ring again.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cynerix.bmsmate.stubs.Battery;
import com.cynerix.bmsmate.summary.SummaryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The summary page polls the battery and shows what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    private static String text(DeviceDataActivity activity, int id) {
        View view = activity.findViewById(id);
        TextView text = view instanceof ImageTextView ? view.findViewById(R.id.text) : (TextView) view;
        return text.getText().toString();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void summaryShowsTheBatteryAndIgnoresAFrameWithAWrongCheck() throws InterruptedException {
        App.agreed();
        Battery battery = App.battery();
        battery.alarmBits = 0b100;
        DeviceDataActivity activity = App.connect();
        RoundProgressBar ring = activity.findViewById(R.id.battery_bar);
        // Voltage 8 and the ring come from different answers (cells and summary), so both are
        // awaited; a soc of 200 out of 250 gives 80 %.
        assertTrue(App.waitFor(() -> text(activity, R.id.voltage8).equals("3.308V") && ring.mProgress == 80));

        assertEquals("BT240001", text(activity, R.id.battery_sn));
        // Battery holds tenths and hundredths: current 125 gives 12.5A, voltage 532 gives 53.2V,
        // and energy 123456 gives 1234kWh with the fraction dropped.
        assertEquals("12.5A", text(activity, R.id.battery_current));
        assertEquals("53.2V", text(activity, R.id.battery_volt));
        assertEquals("54.5V", text(activity, R.id.charge_volt));
        assertEquals("1234kWh", text(activity, R.id.total_charge));
        assertEquals("Inner code  7", text(activity, R.id.inner_code));
        assertEquals("Restart count  3s", text(activity, R.id.restart_count));
        // mosBits 0b00011 has discharge on, so its label is green; heating bit 3 is off, so gray;
        // only the short-circuit alarm, bit 2, is red.
        assertEquals(activity.getColor(R.color.forestgreen), ((TextView) activity.findViewById(R.id.discharge_mos_status)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) activity.findViewById(R.id.heat_status)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.short_alarm)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) activity.findViewById(R.id.soc_alarm)).getCurrentTextColor());
        assertEquals("3.301V", text(activity, R.id.voltage1));
        assertEquals("25℃", text(activity, R.id.temperature1));
        assertEquals("30℃", text(activity, R.id.temperature5));
        // Temperatures are sent offset by 40, so a reading of -40 arrives as byte 0, which the
        // page shows as a dash.
        assertEquals("-", text(activity, R.id.temperature3));
        assertEquals(28f, ((TextView) activity.findViewById(R.id.voltage1).findViewById(R.id.text)).getTextSize(), 0.1f);

        // A type-1 frame with a 15-byte payload whose last byte is 0, while 0xFF XOR bytes 2 to 18
        // gives 0xDA, so the page must ignore it.
        byte[] wrongCheck = {(byte) 0xEB, (byte) 0x90, 1, 15, 25, 7, 0x14, 2, 0x7D, 0x7D, 3, 0, 0, 3, 0x21, 2, 0, 0, 0, 0};
        ShareViewModel.HandleData(wrongCheck);
        App.idle(1000);
        assertEquals(80, ring.mProgress);
        assertEquals("53.2V", text(activity, R.id.battery_volt));

        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment summary = fragments.getFragments().stream().filter(f -> f instanceof SummaryFragment).findFirst().get();
        fragments.beginTransaction().detach(summary).commitNow();
        fragments.beginTransaction().attach(summary).commitNow();
        RoundProgressBar newRing = summary.requireView().findViewById(R.id.battery_bar);
        assertTrue(App.waitFor(() -> newRing.mProgress == 80));
    }
}
