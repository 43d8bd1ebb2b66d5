/*
 * Hosts a single WebView that opens a saved start URL or a default portal, and exposes this
 * activity to page script as js_android. Script calls can share links, open WhatsApp, Telegram or
 * the browser, show toasts, navigate, and save or delete the start URL in the SharedPreferences
 * held statically by SpUtil. When the page asks for a file, the WebChromeClient stores its
 * callback, storage read permission is checked through EasyPermissions, and an image chooser
 * starts with request code 100. onActivityResult answers the stored callback with the chosen Uri
 * or null and clears it, and a permission denial answers it with null. onCreate must set up the
 * preferences before initView reads the saved URL.
 */
package com.solrivex.ghana.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AppCompatActivity;

import c.d.a.b.SpUtil;

import com.solrivex.ghana.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Overwritten with the picked Uri in onActivityResult before routing, then handed to the media
     * scanner and used as the fallback result when a chooser result carries no data.
     */
    private Uri imageUri = Uri.parse("");
    private static final String TAG = "MainActivity";
    private SpUtil mSpUtil;
    private WebView mWebView;
    /**
     * Pending answer for the single-Uri chooser hook; set when the page asks for a file and
     * cleared once answered, so it is answered at most once.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Pending answer for onShowFileChooser; follows the same set-then-clear rule as
     * mUploadCallbackBelow.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Checked before the chooser opens; every request for it uses request code 12.
     */
    private final String[] permStorage = {Manifest.permission.READ_EXTERNAL_STORAGE,};

    /**
     * Opens a chooser over openable image content rather than a camera; onActivityResult matches
     * request code 100 to route the picked Uri back to the page.
     */
    private void takePhoto() {
        Log.i(TAG, "takePhoto: ");
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 100);
    }

    /**
     * Runs after a successful pick, asking the media scanner to index whatever imageUri currently
     * holds.
     */
    private void updatePhotos() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    /**
     * Callable from page script; the URL goes out as both text and subject of a plain-text send,
     * and any failure becomes a toast instead of reaching the script.
     */
    @JavascriptInterface
    public void toShareLink(String url) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, "Share");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, url);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.this.startActivity(Intent.createChooser(sendIntent, "Please Choose"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Failed:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The argument is parsed as a full Uri, so the page must pass a URI string, not a bare number;
     * setPackage limits handling to the WhatsApp app, and when nothing can handle it the same
     * string is opened in the browser.
     */
    @JavascriptInterface
    public void contactWithWhatsApp(String phone) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
            sendIntent.setPackage("com.whatsapp");
            MainActivity.this.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Not install WhatsApp", Toast.LENGTH_SHORT).show();
            openBrowser(phone);
        }
    }

    /**
     * Same as the WhatsApp path but with no package restriction, so any app that handles the URI
     * may open it; the browser is the fallback.
     */
    @JavascriptInterface
    public void contactWithTelegram(String phone) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
            MainActivity.this.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Not install Telegram", Toast.LENGTH_SHORT).show();
            openBrowser(phone);
        }
    }

    /**
     * Also used internally by takePhotoPermissions to prompt for a grant.
     */
    @JavascriptInterface
    public void showMsg(String msg) {

        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns the saved start URL, or an empty string when none is stored; requires onCreate to
     * have set SpUtil.sharedPreferences first.
     */
    public String getLocalUrl() {

        return SpUtil.sharedPreferences.getString("url","");
    }

    /**
     * Bridge methods run on a WebView background thread, so the load is posted to the WebView's
     * own thread.
     */
    @JavascriptInterface
    public void loadUrl(String url) {
        mWebView.post(() -> mWebView.loadUrl(url));
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        MainActivity.this.startActivity(intent);
    }

    /**
     * commit writes synchronously and reports success; once the key is gone, the next initView
     * falls back to the default portal.
     */
    @JavascriptInterface
    public boolean deleteUrl( ) {

        return   SpUtil.sharedPreferences.edit().remove("url").commit();
    }

    /**
     * The stored URL becomes the start page the next time initView runs.
     */
    @JavascriptInterface
    public boolean saveUrl(String url) {

        return  SpUtil.sharedPreferences.edit().putString("url",url).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the status bar colour from resources before the layout is inflated.
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (SpUtil.instance == null) {
            SpUtil.instance = new SpUtil();
        }
        // The preferences handle is static, so the first activity instance creates it and later
        // ones reuse it; it must exist before initView calls getLocalUrl.
        if (SpUtil.sharedPreferences == null) {
            SpUtil.sharedPreferences = getSharedPreferences("data_url", MODE_PRIVATE);
        }
        mSpUtil = SpUtil.instance;
        initView();

    }

    /**
     * Opens the chooser at once when storage read is granted; otherwise requests it under code 12,
     * and the answer returns through onRequestPermissionsResult to onPermissionsGranted or
     * onPermissionsDenied.
     */
    private void takePhotoPermissions() {
        if (EasyPermissions.hasPermissions(this, permStorage)) {
            takePhoto();
        } else {
            PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
            // Asks with a rationale dialog if any permission needs one, otherwise goes straight to
            // the system request.
            if (!EasyPermissions.hasPermissions(helper.getContext(),permStorage)) {
                int length = permStorage.length;
                boolean shouldShowAnyRationale = false;
                for (int i = 0; i < length; ++i) {
                    String perm = permStorage[i];
                    if (helper.shouldShowRequestPermissionRationale(perm)) {
                        shouldShowAnyRationale = true;
                        break;
                    }
                }

                if (shouldShowAnyRationale) {
                    helper.showRequestPermissionRationale("I need permissions", "ok", "cancel", 0, 12, permStorage);
                } else {
                    helper.directRequestPermissions(12, permStorage);
                }
            } else {
                Object subscriber = helper.getHost();
                int[] grantResults = new int[permStorage.length];

                for(int i = 0; i < permStorage.length; ++i) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }

                EasyPermissions.onRequestPermissionsResult(12, permStorage, grantResults, subscriber);
            }
          // Shown on every path where the permission was not held at the first check.
          showMsg("Please Grant permissions");
        }
    }

    /**
     * A denied permission that no longer needs a rationale has been refused permanently, so the
     * user is sent to a settings dialog; the pending file request is answered with no file in
     * every case.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsDenied: ");
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);

        boolean somePermissionPermanentlyDenied = false;

        Iterator<String> iterator = perms.iterator();

        while (iterator.hasNext()) {
            String perm = iterator.next();
            if (!helper.shouldShowRequestPermissionRationale(perm)) {
                somePermissionPermanentlyDenied = true;
                break;
            }
        }

        if (somePermissionPermanentlyDenied) {
            String rationale = getString(R.string.rationale_ask_again);
            String title = getString(R.string.title_settings_dialog);
            String positiveText = getString(android.R.string.ok);
            String negativeText = getString(android.R.string.cancel);
            AppSettingsDialog dialog = new AppSettingsDialog.Builder(this).setThemeResId(-1).setRationale(rationale).setTitle(title)
                    .setPositiveButton(positiveText).setNegativeButton(negativeText)
                    .setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE).build();
            // open the app settings dialog from the dialog's host
            Intent intent = new Intent(this, AppSettingsDialogHolderActivity.class);
            intent.putExtra("extra_app_settings", dialog);
            startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
        }

        // Runs even after the settings dialog is started, so the page is never left waiting for a
        // file.
        selectNull();
    }

    /**
     * Answers both callback kinds with null, which means no file was chosen, and clears them so
     * the next file request starts fresh.
     */
    private void selectNull() {
        if (null != mUploadCallbackBelow) {
            mUploadCallbackBelow.onReceiveValue(null);
            mUploadCallbackBelow = null;
        }

        if (null != mUploadCallbackAboveL) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initView() {
        // JavaScript and DOM storage are turned on for the page, file access is turned off, and
        // every @JavascriptInterface method of this activity is exposed under js_android.
        mWebView = findViewById(R.id.web_view);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.addJavascriptInterface(MainActivity.this, "js_android");

        mWebView.setWebViewClient(new WebViewClient() {

            // Compares hosts: with the current page on a.example, a link to a.example/y loads
            // here, while a mailto: link has no host and goes to openBrowser; returning true stops
            // the WebView from also loading the URL itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links to other hosts open in the browser, out of reach of js_android
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                    view.loadUrl(url);
                } else {
                    openBrowser(url);
                }
                return true;
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.i(TAG, "onShowFileChooser: ");
                mUploadCallbackAboveL = filePathCallback;
                takePhotoPermissions();

                return true;
            }

            // Single-Uri chooser hook with no @Override; it fills mUploadCallbackBelow, which
            // onActivityResult checks before the array callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.i(TAG, "openFileChooser: ");
                mUploadCallbackBelow = uploadMsg;
                takePhotoPermissions();
            }

        });

        // Uses the saved URL when one is stored, otherwise the default portal.
        mWebView.loadUrl(TextUtils.isEmpty(getLocalUrl()) ? "http://www.portal.example/" : getLocalUrl());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    mWebView.goBack();
                    return true;
                }

                return super.onKeyDown(keyCode, event);
            }

            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expects mUploadCallbackAboveL to be set. On success the returned Uri is wrapped in a
     * one-element array, a result with no data falls back to imageUri, and any other result code
     * answers null; the callback is always cleared afterwards.
     */
    private void chooseAbove(int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (null != data) {
                Uri result = data.getData();
                if (null != result) {
                    Uri[] results = new Uri[]{result};
                    mUploadCallbackAboveL.onReceiveValue(results);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }

            } else {
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }

        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }

        mUploadCallbackAboveL = null;
    }

    /**
     * Single-Uri twin of chooseAbove with the same branches and the same clearing of
     * mUploadCallbackBelow.
     */
    private void chooseBelow(int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (null != data) {
                Uri result = data.getData();
                if (null != result) {
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }

            } else {
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }

        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }

        mUploadCallbackBelow = null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: ");
        if (requestCode == 100) {
            if (data != null) {
                // Records the picked Uri before routing; if both callbacks are set, the single-Uri
                // one takes precedence.
                imageUri = data.getData();
                if (mUploadCallbackBelow != null) {
                    chooseBelow(resultCode, data);
                } else if (mUploadCallbackAboveL != null) {
                    chooseAbove(resultCode, data);
                } else {
                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A result with no data answers any pending callback with null.
                selectNull();
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.i(TAG, "onPermissionsGranted: ");
        takePhoto();
    }
}
