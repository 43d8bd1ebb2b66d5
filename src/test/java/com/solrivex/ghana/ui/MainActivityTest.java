/*
 * Robolectric tests for MainActivity, a WebView host that also serves as the page's "js_android"
 * script bridge. start() builds a fresh activity before each test and keeps its web view. Tests
 * then act as the page would: they call the clients that the shadow web view recorded, or the
 * bridge object it registered. The file chooser tests share the received list, which collects
 * every answer given to a page callback. That lets them check both the value passed and how many
 * times the page was answered.
 */
package com.solrivex.ghana.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import c.d.a.b.SpUtil;

import com.solrivex.ghana.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Every value handed to a file chooser callback is appended here, nulls included, so a test
     * can count how often the page was answered and with what.
     */
    private final List<Object> received = new ArrayList<>();
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final Uri IMAGE = Uri.parse("content://media/external/images/1");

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
        // At start the portal address is loaded, the status bar gets its colour, the bridge is
        // registered and file access is turned off.
        assertEquals("http://www.portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ContextCompat.getColor(activity, R.color.status_bar), activity.getWindow().getStatusBarColor());
        assertNotNull(shadowOf(webView).getJavascriptInterface("js_android"));
        assertFalse(webView.getSettings().getAllowFileAccess());
    }

    private MainActivity page() {
        // The registered bridge object is the activity itself, so calling its methods here
        // reproduces what page script would trigger.
        return (MainActivity) shadowOf(webView).getJavascriptInterface("js_android");
    }

    private WebView restart() {
        // A second activity built within the same test reads whatever the first one stored, which
        // is how a saved URL becomes visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web_view);
    }

    @Test
    public void savedUrlOpensOnTheNextStartUntilDeleted() {
        // saveUrl reports success and the next start opens the saved address; after deleteUrl the
        // next start falls back to the portal.
        assertTrue(page().saveUrl("http://saved.example/"));
        assertEquals("http://saved.example/", shadowOf(restart()).getLastLoadedUrl());
        assertTrue(page().deleteUrl());
        assertEquals("http://www.portal.example/", shadowOf(restart()).getLastLoadedUrl());
    }

    @Test
    public void linkOpensInTheSameWebView() {
        // Both links return true, so neither is left to the WebView's default handling: the portal
        // link is loaded by the activity itself, as the changed last URL shows.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.portal.example/a"));
        assertEquals("http://www.portal.example/a", shadowOf(webView).getLastLoadedUrl());
        // a third-party page gets no js_android: it opens in the browser
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("http://www.portal.example/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void pressBack() {
        // A full press, down then up, goes through dispatchKeyEvent, so the test passes whichever
        // of the two events the activity reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseLeaves() {
        // With two history entries, canGoBack is true and the first press calls goBack, which
        // leaves one entry; the second press finds nothing to go back to, so the count stays 1 and
        // the activity finishes.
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
        // Idling the main looper runs any work the bridge posted there before the last loaded URL
        // is checked.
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
        // The chooser wraps a plain-text SEND intent that carries the URL as both its text and its
        // subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://news.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://news.example/", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void whatsAppLinkOpensInWhatsApp() {
        page().contactWithWhatsApp("https://wa.example/233");
        // With no activity checks, the shadow records the intent without resolving it, so the
        // WhatsApp-targeted intent is the one started.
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
        // With checkActivities on, an intent that nothing resolves throws
        // ActivityNotFoundException. The com.whatsapp attempt therefore fails, the activity shows
        // a toast and starts the same URL with no package, which the registered https browser
        // resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        page().contactWithWhatsApp("https://wa.example/233");
        assertEquals("Not install WhatsApp", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getPackage());
        assertEquals("https://wa.example/233", intent.getDataString());
    }

    private boolean chooseFile() {
        // received::add serves as the ValueCallback<Uri[]>, and the result of onShowFileChooser is
        // returned so a test can assert that the request was taken.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    private void assertImageChooser() {
        // The chooser is started for result with request code 100, the code later fed to
        // onActivityResult, and it wraps a GET_CONTENT request for images.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void fileInputWithPermissionGivesThePickedImageToThePage() {
        grant();
        assertTrue(chooseFile());
        assertImageChooser();
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(IMAGE));
        // A picked image reaches the page as a one-element Uri array.
        assertArrayEquals(new Uri[]{IMAGE}, (Uri[]) received.get(0));
    }

    @Test
    public void cancelOrNoDataGivesThePageNullOnce() {
        grant();
        chooseFile();
        // A cancel answers null, and so does an OK result without data. The third result finds no
        // pending callback, so three results leave exactly two entries: each callback is answered
        // once and then dropped.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, new Intent());
        chooseFile();
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(null, null), received);
    }

    @Test
    public void olderFileInputGetsTheSingleUri() throws Exception {
        grant();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        ValueCallback<Uri> callback = received::add;
        // The older single-Uri entry point is not declared on the current WebChromeClient, so it
        // is looked up and invoked by reflection.
        client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(client, callback, "image/*", "");
        assertImageChooser();
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(IMAGE));
        // This path answers with the bare Uri, not an array.
        assertEquals(Collections.singletonList(IMAGE), received);
    }

    @Test
    public void withoutPermissionAsksAndTheGrantOpensTheChooser() {
        chooseFile();
        // Without the storage permission no chooser opens: the activity requests the permission
        // with code 12 and shows a toast, and the chooser opens only once the grant arrives.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Please Grant permissions", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(12, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertImageChooser();
    }

    @Test
    public void permanentRefusalOpensTheAppSettingsDialog() {
        chooseFile();
        // When no rationale is flagged, a denial counts as permanent. The page is still answered
        // with null, and the settings dialog holder is started with the request code checked
        // below.
        activity.onRequestPermissionsResult(12, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(null), received);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(16061, started.requestCode);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building the holder activity shows the dialog, whose title, message and button texts are
        // then read back.
        Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, started.intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Permissions Required", title.getText().toString());
        assertEquals(activity.getString(R.string.rationale_ask_again), message.getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void refusalWhereAndroidShowsTheRationaleAsksWithItAndOpensNoSettings() {
        // Flagging a rationale for the storage permission makes the request show the rationale
        // dialog first, and idling the looper lets it appear.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        chooseFile();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("I need permissions", message.getText().toString());
        activity.onRequestPermissionsResult(12, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial here still answers the page once with null but starts no settings screen.
        assertEquals(Collections.singletonList(null), received);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
