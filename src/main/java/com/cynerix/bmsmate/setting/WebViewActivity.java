/*
 * Displays one of three bundled HTML pages in a WebView, chosen by the string passed in the
 * launching intent's TYPE extra. It also gives the toolbar an up arrow that acts like Back.
 */
package com.cynerix.bmsmate.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynerix.bmsmate.R;

import java.util.Objects;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra key; its value should be GUIDE, TERMS or PRIVACY.
     */
    public static final String TYPE = "type";
    public static final String GUIDE = "guide";
    public static final String TERMS = "terms";
    public static final String PRIVACY = "privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String type = getIntent().getStringExtra(TYPE);
        String url;
        // A missing extra throws NullPointerException here, and the activity does not start its
        // page.
        switch (Objects.requireNonNull(type)) {
            case GUIDE:
                url = "file:///android_asset/guide_basic.html";
                break;
            case PRIVACY:
                url = "file:///android_asset/privacy.html";
                break;
            case TERMS:
            // Any unrecognised type falls through to the terms page.
            default:
                url = "file:///android_asset/terms.html";
                break;
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back, and the event is still passed on to super for its return
        // value.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
