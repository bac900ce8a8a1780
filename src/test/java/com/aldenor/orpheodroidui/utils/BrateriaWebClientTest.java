package com.aldenor.orpheodroidui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.stop.StopFactory;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrateriaWebClientTest {

    /**
     * Answers a fixed main-frame GET for any URL, enough for shouldOverrideUrlLoading to read
     * getUrl().
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webLinksLoadInPlaceOnlyWithInternalNavigation() {
        // A false return lets the WebView load the page itself; the WebView may be null since this
        // path needs none.
        assertFalse(new BrateriaWebClient(false, true).shouldOverrideUrlLoading(null, request("https://example.org/")));
        assertTrue(new BrateriaWebClient(false, false).shouldOverrideUrlLoading(null, request("https://example.org/")));
    }

    @Test
    public void aStopLinkOpensTheStopOfItsKeycode() {
        Activity home = AppRunner.start();
        // A stop link needs a WebView built on a started activity, because it opens the stop's
        // screen from that context; keycode 2 is cloister.
        assertTrue(new BrateriaWebClient().shouldOverrideUrlLoading(new WebView(home), request("stop://2")));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("cloister", opened.getStringExtra(StopFactory.EXTRA_STOP_ID));
    }
}
