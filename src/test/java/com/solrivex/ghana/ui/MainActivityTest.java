package com.solrivex.ghana.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import c.d.a.b.SpUtil;

import com.solrivex.ghana.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // a new process has no SpUtil yet
        SpUtil.instance = null;
        SpUtil.sharedPreferences = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
    }

    @Test
    public void startShowsThePortalWithTheBridge() {
        assertEquals("http://www.portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ContextCompat.getColor(activity, R.color.status_bar), activity.getWindow().getStatusBarColor());
        assertNotNull(shadowOf(webView).getJavascriptInterface("js_android"));
    }
}
