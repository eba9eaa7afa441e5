/*
 * Builds WebViewActivity with a type extra, takes the URL its WebView last loaded from
 * Robolectric's shadow, strips the asset prefix and opens that asset to prove it exists and holds
 * an h2 heading. The test then maps each type to the file name shown.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cynerix.bmsmate.setting.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Each page type shows its bundled asset; an unknown type shows the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static String shown(String type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.TYPE, type);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        try (InputStream in = activity.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>"));
        }
        return asset;
    }

    @Test
    public void eachTypeShowsItsPage() throws Exception {
        assertEquals("guide_basic.html", shown(WebViewActivity.GUIDE));
        assertEquals("privacy.html", shown(WebViewActivity.PRIVACY));
        assertEquals("terms.html", shown(WebViewActivity.TERMS));
        // Any other type falls back to the terms page.
        assertEquals("terms.html", shown("other"));
    }
}
