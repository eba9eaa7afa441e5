/*
 * Checks the terms dialog shown on the first start of the device list against the stub host that
 * `startHost` starts before each test. One test follows both links in the guide text to the web
 * page activity, then agrees and checks the saved flag and the two folders that are created. The
 * other quits and checks that the activity finishes and nothing is saved.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.cynerix.bmsmate.setting.WebViewActivity;
import com.cynerix.bmsmate.stubs.Host;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The first start asks for the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @Test
    public void firstStartShowsTermsWhoseLinksOpenThePagesAndAgreeIsKept() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView guide = dialog.findViewById(R.id.guide);
        Spanned text = (Spanned) guide.getText();
        // The guide text must carry exactly two clickable spans, the terms link first and the
        // privacy link second.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        links[0].onClick(guide);
        assertEquals("terms", shadowOf(activity).getNextStartedActivity().getStringExtra(WebViewActivity.TYPE));
        links[1].onClick(guide);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("privacy", privacy.getStringExtra(WebViewActivity.TYPE));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The work behind the positive button is posted to the main looper, so it is idled before
        // the saved flag and folders are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) PreferenceHelper.getValue("policy_agreed", false));
        assertTrue(new File(FileHelper.apkPath()).isDirectory());
        assertTrue(new File(FileHelper.hexPath()).isDirectory());
    }

    @Test
    public void quitClosesTheApp() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the posted finish run before `isFinishing` is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(false, PreferenceHelper.getValue("policy_agreed", false));
    }
}
