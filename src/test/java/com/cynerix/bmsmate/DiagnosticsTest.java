/*
 * Connects the app to the stub battery while a local stub server runs, waits until the server has
 * at least two diagnostic messages, and checks that the first one carries the battery SN and a
 * summary frame in hex.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertTrue;

import com.cynerix.bmsmate.stubs.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * Once connected, the frames that DataParser queues are posted to the server with the SN.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void summaryFramesArePostedWithTheSn() throws Exception {
        MakerServer server = new MakerServer(Files.createTempDirectory("server").toFile());
        try {
            App.agreed();
            App.battery();
            App.connect();
            // Posting happens off the main thread, so the test polls until at least two messages
            // have arrived.
            assertTrue(App.waitFor(() -> server.messages.size() >= 2));
            String first = server.messages.get(0);
            assertTrue(first, first.contains("\"sn\":\"BT240001\""));
            // The prefix is a type-1 summary: length 15, soc 200 and inner code 07 as the stub
            // battery reports them.
            assertTrue(first, first.contains("\"message\":\"01 0f c8 07 "));
        } finally {
            // Stopping in `finally` frees the server even when an assertion fails.
            server.stop();
        }
    }
}
