/*
 * Runs the update page against MakerServer and Battery: a random patch sealed with a CRC and named
 * for the battery's software version is served, the update button is tapped, and the test waits
 * for the success toast and then checks that the battery kept exactly those bytes. Without a
 * connected battery, the button only shows a toast saying that no version was read.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cynerix.bmsmate.stubs.Battery;
import com.cynerix.bmsmate.stubs.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * The update page shows the battery's version, fetches the patch made for it and sends
 * it to the battery one frame at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePageTest {

    private static void openUpdatePage(DeviceDataActivity activity) {
        activity.findViewById(R.id.nav_view).findViewById(R.id.navigation_update).performClick();
        App.idle(100);
    }

    @Test
    public void theVerifiedPatchReachesTheBatteryWhichAnswersOk() throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        byte[] patch = new byte[1000];
        new Random(7).nextBytes(patch);
        // withCrc appends two CRC bytes, giving 1002 bytes; the battery answers success only when
        // they match.
        patch = Battery.withCrc(patch);
        Files.write(new File(folder, "patch_BMS8S-V1.0.2.bin").toPath(), patch);
        // A decoy for another version: the server picks the .bin whose name contains the version
        // the app posts.
        Files.write(new File(folder, "patch_BMS8S-V0.9.0.bin").toPath(), new byte[10]);
        MakerServer server = new MakerServer(folder);
        try {
            App.agreed();
            Battery battery = App.battery();
            DeviceDataActivity activity = App.connect();
            openUpdatePage(activity);
            assertEquals("Hardware version: H10\nSoftware version: BMS8S-V1.0.2",
                    ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

            activity.findViewById(R.id.btn_update).performClick();
            assertTrue(App.waitFor(() -> activity.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast())));
            assertArrayEquals(patch, battery.patch);
        } finally {
            // Stopping the server in finally frees port 8550 for later tests even when an
            // assertion fails.
            server.stop();
        }
    }

    @Test
    public void beforeTheVersionIsReadTheButtonOnlySaysSo() {
        App.agreed();
        DeviceDataActivity activity = Robolectric.buildActivity(DeviceDataActivity.class).setup().get();
        openUpdatePage(activity);
        activity.findViewById(R.id.btn_update).performClick();
        App.idle(10);
        assertEquals(activity.getString(R.string.no_version_read), ShadowToast.getTextOfLatestToast());
    }
}
