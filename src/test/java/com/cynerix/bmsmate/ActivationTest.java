/*
 * Tests the activation dialog on the control page against MakerServer and the simulated Battery.
 * Each test opens the page through ControlTest.controlPage with a GPS fix and a device id already
 * set. It then enters codes in the dialog and checks the toasts, the battery's activated flag and
 * the records the server received. Approval by the server is imitated by calling
 * ControlFragment.handlerCheckResult directly.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import com.cynerix.bmsmate.control.ControlFragment;
import com.cynerix.bmsmate.stubs.Battery;
import com.cynerix.bmsmate.stubs.MakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/**
 * Activating a battery, behind the server's activation check (which always refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private MakerServer server;
    private Battery battery;
    private DeviceDataActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MakerServer(Files.createTempDirectory("server").toFile());
        Application app = App.agreed();
        // A fixed device id and a last known GPS fix give the page a device id and a location to
        // read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        battery = App.battery();
        // left by an earlier test's page, which clears it only when it stops
        DeviceDataActivity.mLocation = "";
    }

    @After
    public void tearDown() {
        // Stops the server so that it does not outlive the test.
        server.stop();
    }

    private void openControlPage() {
        activity = ControlTest.controlPage();
    }

    /** Types the code in the activation dialog and confirms it; the dialog is returned. */
    private AlertDialog activate(String code) {
        activity.findViewById(R.id.activate_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_activation_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void refusedByTheServer(String code) throws InterruptedException {
        activate(code);
        // The refusal arrives asynchronously, so waitFor runs the looper and the app's threads
        // until the other_error toast shows.
        assertTrue(App.waitFor(() -> activity.getString(R.string.other_error).equals(ShadowToast.getTextOfLatestToast())));
    }

    private ControlFragment controlFragment() {
        // Searches the activity's fragments for the control page so that its result handler can be
        // called directly.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ControlFragment) return (ControlFragment) f;
        }
        throw new AssertionError("no control page");
    }

    @Test
    public void withoutALocationNothingIsAsked() {
        openControlPage();
        // With mLocation emptied in setUp and no looper time passed, a no-location toast appears
        // in place of the dialog.
        activity.findViewById(R.id.activate_button).performClick();
        App.idle(10);
        assertEquals(activity.getString(R.string.no_location_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerRefusesAndOnlyItsSuccessSendsTheCodeToTheBattery() throws InterruptedException {
        openControlPage();
        // Six seconds of main-looper time pass before the first tap, which the no-location test
        // above does not allow.
        App.idle(6000);
        // A four-character code is rejected by the dialog itself, which stays open with an
        // input_correct_code error.
        AlertDialog dialog = activate("A1B2");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.input_correct_code),
                ((EditText) dialog.findViewById(R.id.input_activation_code)).getError().toString());

        dialog.dismiss();
        refusedByTheServer("A1B2C3");
        // The server's refusal leaves the battery unactivated.
        assertEquals(false, battery.activated);

        // Feeding SUCCESS to the result handler sends the last entered code, A1B2C3, to the
        // battery, which accepts it.
        controlFragment().handlerCheckResult("SUCCESS");
        App.idle(10);
        assertTrue(battery.activated);
        assertEquals(activity.getString(R.string.activation_success), ShadowToast.getTextOfLatestToast());
        // (a page left open by an earlier test of this class may post its own record too)
        assertTrue(App.waitFor(() -> server.records.stream().anyMatch(
                r -> r.contains("\"activationCode\":\"A1B2C3\"") && r.contains("\"batSN\":\"BT240001\""))));
    }

    @Test
    public void theBatteryRefusesAWrongCode() throws InterruptedException {
        openControlPage();
        App.idle(6000);
        // The battery rejects ZZZZZZ, so after the same imitated success it stays unactivated and
        // the page reports activation_fail.
        refusedByTheServer("ZZZZZZ");
        controlFragment().handlerCheckResult("SUCCESS");
        App.idle(10);
        assertEquals(false, battery.activated);
        assertEquals(activity.getString(R.string.activation_fail), ShadowToast.getTextOfLatestToast());
    }
}
