/*
 * Checks the location report sent after connecting. `fixAt` gives every provider the same last
 * fix, `connectAndWait` lets the 6 s delayed check and its background post finish, and
 * `postsAfterAMoveFrom` seeds the saved time and place before connecting. The tests cover the
 * first post and what is saved, then whether a later connection posts again, which depends on how
 * long ago the last post was and how far the fix has moved.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.cynerix.bmsmate.stubs.MakerServer;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Locale;

/**
 * 6 s after connecting, the last fix is posted and kept; and the rules that decide
 * whether it is posted again.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private MakerServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server in a fresh folder, and `tearDown` stops it.
        server = new MakerServer(Files.createTempDirectory("server").toFile());
        app = App.agreed();
        App.battery();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // All three providers report the same fix, so the result does not depend on which provider
        // is asked first.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
    }

    /** Connects and lets the 6 s location check and any post run. */
    private void connectAndWait() throws InterruptedException {
        App.connect();
        // Idling runs the 6 s delayed check. The real sleep then gives the post on its own thread
        // time to reach the server.
        App.idle(6000);
        Thread.sleep(1500);
    }

    @Test
    public void theFixIsPostedWithTheSnAndKept() throws InterruptedException {
        // This locale writes decimals with a comma. The expected strings use dots, so the location
        // text must not follow the locale.
        Locale.setDefault(Locale.GERMANY);
        fixAt(22.543096, 113.934528);
        App.connect();
        App.idle(6000);
        // The location is stored as longitude first, then latitude.
        assertEquals("113.934528,22.543096", DeviceDataActivity.mLocation);
        assertTrue(App.waitFor(() -> !PreferenceHelper.getString("last_location", "").isEmpty()));
        assertEquals(1, server.locations.size());
        assertTrue(server.locations.get(0).contains("\"sn\":\"BT240001\""));
        assertTrue(server.locations.get(0).contains("\"location\":\"113.934528,22.543096\""));
        assertEquals("113.934528,22.543096", PreferenceHelper.getString("last_location", ""));
        // The saved time is the time of the post, so it is less than a minute old.
        assertTrue(System.currentTimeMillis() - (Long) PreferenceHelper.getValue("last_locate_time", 0L) < 60_000);
    }

    /** Posts 30 minutes ago from the saved place, now at latitude 60 and longitude 10.06. */
    private int postsAfterAMoveFrom(String savedLocation) throws InterruptedException {
        // Thirty minutes is less than the two hours after which a post is repeated anyway, so only
        // the distance moved decides.
        PreferenceHelper.commitKeyValue("last_locate_time", System.currentTimeMillis() - 30 * 60 * 1000L);
        PreferenceHelper.commitKeyValue("last_location", savedLocation);
        fixAt(60.0, 10.06);
        connectAndWait();
        return server.locations.size();
    }

    @Test
    public void aRecentPostIsNotRepeatedAfterAMoveOf3Km() throws InterruptedException {
        // 0.06 degrees of longitude at latitude 60 are 3.3 km (6.7 km if read as latitude).
        assertEquals(0, postsAfterAMoveFrom("10.0,60.0"));
    }

    @Test
    public void aRecentPostIsRepeatedAfterAMoveOfMoreThan5Km() throws InterruptedException {
        // 0.1 degrees of latitude is about 11 km, which is more than the 5 km limit, so the fix is
        // posted.
        assertEquals(1, postsAfterAMoveFrom("10.0,60.1"));
    }

    @Test
    public void aPostOlderThanTwoHoursIsRepeatedWithoutAMove() throws InterruptedException {
        // Three hours ago is past the two-hour limit, so the same place is posted again.
        PreferenceHelper.commitKeyValue("last_locate_time", System.currentTimeMillis() - 3 * 60 * 60 * 1000L);
        PreferenceHelper.commitKeyValue("last_location", "10.06,60.0");
        fixAt(60.0, 10.06);
        connectAndWait();
        assertEquals(1, server.locations.size());
    }
}
