/*
 * Runs the device-list scan against stub advertisers. `list` finds the result list and `row`
 * builds a fresh view for one position, so each read shows the adapter's current data. The tests
 * cover signal ordering and icons, stopping the scan, the "only MEW" and name filters, Bluetooth
 * being off, the first location explanation, and naming a battery with a long press.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.bmsmate.stubs.Battery;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The scan lists named batteries with their signal, and a long-press names one.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static ListView list(DeviceListActivity activity) {
        return activity.findViewById(R.id.avail_list);
    }

    private static View row(ListView list, int position) {
        // Passing a null convert view makes the adapter build a new row, so a change such as a new
        // alias shows at once.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void scanListsNamedBatteriesWithTheirSignalAndTheButtonStopsIt() {
        App.agreed();
        App.battery();
        // The stub battery advertises at −60. This second one is weaker at −90, so it is listed
        // after it.
        Battery.advertise("MEW-BMS-02", "AA:BB:CC:DD:EE:02", -90);
        ListView list = list(App.scan());
        assertEquals(2, list.getAdapter().getCount());
        View strong = row(list, 0);
        assertEquals("MEW-BMS-01", ((TextView) strong.findViewById(R.id.name)).getText().toString());
        assertEquals(App.MAC, ((TextView) strong.findViewById(R.id.mac)).getText().toString());
        assertEquals("-60", ((TextView) strong.findViewById(R.id.rssi)).getText().toString());
        // −60 uses the full-signal icon and −90 uses the lowest one.
        assertEquals(R.drawable.ic_rssi, shadowOf(((ImageView) strong.findViewById(R.id.rssi_indicator)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_rssi_1, shadowOf(((ImageView) row(list, 1).findViewById(R.id.rssi_indicator)).getDrawable()).getCreatedFromResId());

        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // A running scan holds exactly one callback, and the floating button removes it.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        ((View) list.getParent()).getRootView().findViewById(R.id.fab).performClick();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void onlyMewAndTheNameFilterHideOtherBatteries() {
        App.agreed();
        PreferenceHelper.commitKeyValue("show_only_mew", true);
        App.battery();
        Battery.advertise("OTHER-01", "AA:BB:CC:DD:EE:03", -60);
        // With "only MEW" set, the advertiser whose name does not start that way is left out.
        assertEquals(1, list(App.scan()).getAdapter().getCount());

        PreferenceHelper.commitKeyValue("show_only_mew", false);
        PreferenceHelper.commitKeyValue("show_name_filter", true);
        DeviceListActivity activity = App.scan();
        EditText filter = activity.findViewById(R.id.device_list_filter_edit);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // Lowercase "other" still matches "OTHER-01".
        filter.setText("other");
        // The first click stops the scan that opening the page started. The second click starts a
        // new scan that uses the filter.
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab).performClick();
        // 1.5 s gives the new scan time to report its results before the list is read.
        App.idle(1500);
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("OTHER-01", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void bluetoothOffGivesAToastAndTheFirstScanExplainsLocation() {
        shadowOf(App.agreed()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Resetting the flag makes this scan the first one, so the location explanation is shown.
        PreferenceHelper.commitKeyValue("location_permission_showed", false);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        DeviceListActivity activity = App.scan();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        activity.findViewById(R.id.fab).performClick();
        App.idle(10);
        // With the adapter off, the button only shows a toast and no dialog.
        assertEquals(activity.getString(R.string.bt_not_on), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        activity.findViewById(R.id.fab).performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(explanation);
        assertEquals(activity.getString(R.string.request_location), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(10);
        // Agreeing records that the explanation has been shown, so later scans skip it.
        assertTrue((Boolean) PreferenceHelper.getValue("location_permission_showed", false));
    }

    @Test
    public void longPressNamesTheBatteryAndTheListShowsTheAlias() {
        App.agreed();
        App.battery();
        ListView list = list(App.scan());
        // A long press on the first row opens the naming dialog for that battery.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Garage");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(10);
        assertEquals("Garage", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        // The alias replaces the name, but the MAC still shows the address.
        assertEquals(App.MAC, ((TextView) row(list, 0).findViewById(R.id.mac)).getText().toString());
    }
}
