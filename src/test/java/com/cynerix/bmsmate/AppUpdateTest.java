/*
 * Tests the update check against a MakerServer serving a temporary folder of apk files. A start-up
 * check is driven by writing install_time a number of days back and then starting the launcher.
 * The offer dialog, the DownloadManager request and the install intent sent on completion are
 * checked through Robolectric shadows.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cynerix.bmsmate.net.Constants;
import com.cynerix.bmsmate.stubs.MakerServer;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The app asks the server for a newer version at start (every 5 days) and from Settings,
 * downloads it and prompts to install it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private File folder;
    private MakerServer server;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        // Only version 173 is present at first, and with only this file the Settings test gets no
        // offer.
        Files.write(new File(folder, "bms_mate_173.apk").toPath(), new byte[]{1});
        server = new MakerServer(folder);
        App.agreed();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DeviceListActivity startedDaysAfterTheLastCheck(long days) throws Exception {
        // Adding 174 makes a newer file available; install_time, set days back, is the value the
        // start-up check measures from.
        Files.write(new File(folder, "bms_mate_174.apk").toPath(), new byte[]{1, 2});
        PreferenceHelper.commitKeyValue("install_time", System.currentTimeMillis() - days * DAY);
        return Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        DeviceListActivity activity = startedDaysAfterTheLastCheck(6);
        // The offer appears only after the server answers on another thread, so the test waits
        // until an AlertDialog with a positive button exists.
        assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertTrue(App.waitFor(() -> downloads.getRequestCount() == 1));
        DownloadManager.Request request = downloads.getRequest(0);
        // The request points at the test server's files path for the newest apk, 174.
        assertEquals("http://127.0.0.1:8550/files/bms_mate_174.apk", shadowOf(request).getUri().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The download is finished by hand: the request is marked successful and the completion
        // broadcast is sent with id 0, the id of this first request.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        App.idle(10);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Constants.PACKAGE_MIMETYPE, install.getType());
        // The install intent opens the apk through the app's file provider with the package mime
        // type.
        assertEquals(Constants.PROVIDER_FILE, install.getData().getAuthority());
    }

    @Test
    public void theStartCheckWaitsFiveDays() throws Exception {
        startedDaysAfterTheLastCheck(4);
        // Four days is under the five-day limit, so after 2 s of real time no dialog has appeared.
        Thread.sleep(2000);
        App.idle(10);
        assertNull(ShadowDialog.getLatestDialog());

        PreferenceHelper.commitKeyValue("install_time", 1L);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // A start with install_time far in the past stores the current time again, so the next
        // check waits another five days.
        assertTrue(System.currentTimeMillis() - (Long) PreferenceHelper.getValue("install_time", 0L) < 60_000);
    }

    @Test
    public void settingsSayWhenThereIsNoNewVersion() throws InterruptedException {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The Settings check asks the server at once; with only 173 present it shows
        // no_new_version and no dialog.
        settings.findViewById(R.id.app_check_update).performClick();
        assertTrue(App.waitFor(() -> settings.getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
