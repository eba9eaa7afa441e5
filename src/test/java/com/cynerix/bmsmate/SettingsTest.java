/*
 * Drives the settings screen as a user reaches it: the list activity starts it, and
 * SettingActivity is built from the intent that start recorded. Tests then tap rows, the switch
 * and the version label, and check what ends up in PreferenceHelper, the clipboard, toasts,
 * dialogs and started intents. The tap helper spaces clicks with App.idle, and that spacing
 * decides whether a run of taps counts as quick.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.cynerix.bmsmate.setting.WebViewActivity;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The settings page, opened from the launcher's toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SettingActivity settings;

    @Before
    public void openSettings() {
        // The phone ID is put into secure settings before any screen is built, so the dialog text
        // and the clipboard below can be compared with this same string.
        app = App.agreed();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // Robolectric records the started intent instead of launching it; building SettingActivity
        // from that intent passes on whatever extras the list added.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.startSettingsActivity(null);
        Intent started = shadowOf(list).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    /**
     * Clicks the view the given number of times with App.idle(gap) after each click; in these
     * tests a gap of 100 counts as quick and 400 does not, as the filter test shows.
     */
    private void tap(int id, int times, long gap) {
        for (int i = 0; i < times; i++) {
            settings.findViewById(id).performClick();
            App.idle(gap);
        }
    }

    @Test
    public void fiveQuickTapsOnTheVersionOpenTheActivationPasswordDialog() {
        assertEquals("Version 1.7.3", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        tap(R.id.version, 4, 100);
        // Four taps are one short of five, so no dialog may exist yet; the fifth opens it.
        assertNull(ShadowDialog.getLatestDialog());
        tap(R.id.version, 1, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Phone ID: 5e1f0c2a9b7d3e41", ((TextView) dialog.findViewById(R.id.phone_serial)).getText().toString());
        ((EditText) dialog.findViewById(R.id.input_activation_pwd)).setText("pw1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(10);
        assertEquals("pw1234", PreferenceHelper.getString("extra_activation_code", ""));

        // After five more taps, the latest dialog's neutral button copies the phone ID itself, not
        // the activation code, to the clipboard.
        tap(R.id.version, 5, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle(10);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("5e1f0c2a9b7d3e41", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fiveTapsOnTheFilterLabelToggleTheNameFilterOnlyWhenQuick() {
        tap(R.id.filter_text, 5, 400);
        assertFalse((Boolean) PreferenceHelper.getValue("show_name_filter", false));
        // The slow run must not toggle; the 2000 ms sleep moves the clock on so that none of its
        // taps join the quick run that follows.
        SystemClock.sleep(2000);
        tap(R.id.filter_text, 5, 100);
        assertTrue((Boolean) PreferenceHelper.getValue("show_name_filter", false));
        // A second quick run turns the flag off again, so five quick taps toggle it rather than
        // set it.
        tap(R.id.filter_text, 5, 100);
        assertFalse((Boolean) PreferenceHelper.getValue("show_name_filter", false));
    }

    @Test
    public void theSwitchKeepsOnlyMewAndClearCacheForgetsIt() {
        SwitchCompat onlyMew = settings.findViewById(R.id.filter);
        assertFalse(onlyMew.isChecked());
        onlyMew.performClick();
        assertTrue((Boolean) PreferenceHelper.getValue("show_only_mew", false));
        // A newly built SettingActivity shows the switch on, so the state is read back from
        // preferences, not held by the first instance.
        assertTrue(Robolectric.buildActivity(SettingActivity.class).setup().get().<SwitchCompat>findViewById(R.id.filter).isChecked());

        settings.findViewById(R.id.clear_cache).performClick();
        App.idle(10);
        assertEquals(settings.getString(R.string.clear_cache), ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) PreferenceHelper.getValue("show_only_mew", false));
    }

    @Test
    public void termsPrivacyAndGuideOpenTheirPages() {
        String[] types = new String[3];
        int[] rows = {R.id.term_of_service, R.id.privacy_policy, R.id.app_guide};
        for (int i = 0; i < rows.length; i++) {
            View row = settings.findViewById(rows[i]);
            row.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // page its own row started.
            Intent page = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            types[i] = page.getStringExtra(WebViewActivity.TYPE);
        }
        assertEquals("terms privacy guide", String.join(" ", types));
    }
}
