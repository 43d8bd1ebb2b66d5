package com.solrivex.ghana.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import c.d.a.b.SpUtil;

import com.solrivex.ghana.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

    private MainActivity page() {
        return (MainActivity) shadowOf(webView).getJavascriptInterface("js_android");
    }

    private WebView restart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web_view);
    }

    @Test
    public void savedUrlOpensOnTheNextStartUntilDeleted() {
        assertTrue(page().saveUrl("http://saved.example/"));
        assertEquals("http://saved.example/", shadowOf(restart()).getLastLoadedUrl());
        assertTrue(page().deleteUrl());
        assertEquals("http://www.portal.example/", shadowOf(restart()).getLastLoadedUrl());
    }

    @Test
    public void linkOpensInTheSameWebView() {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.portal.example/a"));
        assertEquals("http://www.portal.example/a", shadowOf(webView).getLastLoadedUrl());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseLeaves() {
        shadowOf(webView).pushEntryToHistory("http://www.portal.example/");
        shadowOf(webView).pushEntryToHistory("http://www.portal.example/a");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showMsgShowsAToast() {
        page().showMsg("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadUrlLoadsInTheWebView() {
        page().loadUrl("http://www.portal.example/b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.portal.example/b", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void openBrowserViewsTheUrl() {
        page().openBrowser("https://news.example/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://news.example/", intent.getDataString());
    }

    @Test
    public void toShareLinkOffersTheUrlAsText() {
        page().toShareLink("https://news.example/");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://news.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://news.example/", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void whatsAppLinkOpensInWhatsApp() {
        page().contactWithWhatsApp("https://wa.example/233");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("https://wa.example/233", intent.getDataString());
    }

    @Test
    public void whatsAppLinkFallsBackToTheBrowser() {
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(activity.getApplication()).checkActivities(true);
        page().contactWithWhatsApp("https://wa.example/233");
        assertEquals("Not install WhatsApp", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getPackage());
        assertEquals("https://wa.example/233", intent.getDataString());
    }
}
