/*
 * Calls the download and package broadcast receivers directly with the application as context and
 * checks the activity or broadcast each one starts. A finished download asks to install the
 * package, and a notification click opens the downloads list. An added package is announced and a
 * replaced one is not.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The download and package receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFinishedDownloadPromptsTheInstallAndAClickOpensTheDownloads() {
        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The receiver is given the application context, not an activity, so starting an activity
        // from it needs `FLAG_ACTIVITY_NEW_TASK`.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anAddedPackageIsAnnounced() {
        new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool")));
        // A replaced package sends no broadcast, so only the added package's broadcast is in the
        // list.
        new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.tool")));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("CONTENT_CHANGE", sent.get(0).getAction());
        // The message is the package name taken from the URI, followed by " installed".
        assertEquals("com.example.tool installed", sent.get(0).getStringExtra("MESSAGE"));
    }
}
