/*
 * Unit tests of MainActivity under Robolectric, each building a fresh activity through start() and
 * reading state only through views and shadows. The tests cover the start-up permission request
 * and WebView setup, the offline and load-error panels with retry, and progress with the delayed
 * hiding of the loading panel. They also cover link routing, the file chooser result and back
 * handling. js() calls the page bridge by reflection and is shared with WallpaperTest, so its
 * lookup rules bind both files.
 */
package com.ixronix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected error titles: the first appears when there is no network at start, the second after
     * a main-frame load error.
     */
    private static final String NETWORK_ERROR = "خطای شبکه";
    private static final String LOAD_ERROR = "خطا در بارگذاری";

    /**
     * Set by start(); the view helpers below read from it and fail if a test has not called
     * start() first.
     */
    private Activity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The generic return lets callers assign to any View subtype without a cast; a wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private ShadowWebView web() {
        return shadowOf((WebView) view(R.id.webView));
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Calls the page's bridge as the WebView does: only methods marked for JavaScript. */
    static Object js(Activity activity, String name, Object... args) throws Exception {
        // The bridge is whatever object the activity registered under the name "Android".
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // getDeclaredMethods sees only methods declared on the bridge's own class, and the first
        // method with a matching name wins, so overloads are not told apart by their arguments.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Needed when the bridge class is not public, because invoke checks access to the
                // class as well as the method.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        // An unannotated method counts as missing, so a bridge method that loses its
        // @JavascriptInterface makes the test fail here.
        throw new NoSuchMethodException(name);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Static because it uses the application, not the activity, so it can be used before start(),
     * as in the offline test.
     */
    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void mainStartAsksPermissionsSetsUpWebViewAndLoadsSite() {
        start();
        // Only the last request is checked: both storage permissions must go in one request, in
        // this order.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        WebView webView = view(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(web().getJavascriptInterface("Android"));
        assertEquals("https://s1.example/api/app/v1/", web().getLastLoadedUrl());
        assertTrue(shown(R.id.loadingLayout));
        assertEquals("در حال بارگذاری...", text(R.id.loadingText));
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void grantedStoragePermissionIsNotAskedAgain() {
        // Only WRITE is granted, yet no request may follow, so the activity must decide on WRITE
        // alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void offlineStartShowsNetworkErrorAndRetryReloadsOnlyOnceOnline() {
        // The current network is kept so it can be restored later; setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start();
        assertTrue(shown(R.id.errorLayout));
        assertEquals(NETWORK_ERROR, text(R.id.errorTitle));
        assertEquals("لطفاً اتصال اینترنت خود را بررسی کنید.", text(R.id.errorMessage));
        // Nothing is loaded while offline.
        assertNull(web().getLastLoadedUrl());

        // Retrying while still offline keeps the error shown and neither loads nor reloads.
        view(R.id.errorRetryBtn).performClick();
        assertTrue(shown(R.id.errorLayout));
        assertEquals(0, web().getReloadInvocations());

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // Once online, retry loads the start address with loadUrl, not reload, because nothing has
        // been loaded yet.
        view(R.id.errorRetryBtn).performClick();
        assertFalse(shown(R.id.errorLayout));
        assertTrue(shown(R.id.loadingLayout));
        assertEquals("https://s1.example/api/app/v1/", web().getLastLoadedUrl());

        // After a main-frame error has been reported on the loaded page, retry must call reload
        // instead; the null error argument must be tolerated.
        web().getWebViewClient().onReceivedError(view(R.id.webView), request(true), null);
        view(R.id.errorRetryBtn).performClick();
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void pageLifeMovesAndHidesLoadingAndShowsErrors() {
        start();
        WebView webView = view(R.id.webView);
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(webView, "https://s1.example/", null);
        // Chrome-client progress is copied straight into the progress bar: 40 in, 40 shown.
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) view(R.id.loadingProgress)).getProgress());

        client.onPageFinished(webView, "https://s1.example/");
        // The loading panel hides 500 ms after onPageFinished: at 499 ms it still shows, and at
        // 500 ms it is gone and the WebView is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(shown(R.id.loadingLayout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(shown(R.id.loadingLayout));
        assertTrue(shown(R.id.webView));

        // Errors for subresources (isForMainFrame false) are ignored; only a main-frame error
        // shows the panel with the load-error title.
        client.onReceivedError(webView, request(false), null);
        assertFalse(shown(R.id.errorLayout));
        client.onReceivedError(webView, request(true), null);
        assertTrue(shown(R.id.errorLayout));
        assertEquals(LOAD_ERROR, text(R.id.errorTitle));

        boolean[] cancelled = {false};
        // Only cancel is overridden to record the call, so the client must reject SSL errors
        // through cancel; the error itself is passed as null.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Every call on the proxy returns the same Boolean, so the client must use only isForMainFrame
     * on it; a method returning another type would fail its cast.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void linksRouteToDownloadViewIntentOrWebView() {
        start();
        WebView webView = view(R.id.webView);
        WebViewClient client = web().getWebViewClient();
        // A file on the site with an upper-case .JPG ending is downloaded instead of opened, and
        // the call reports it as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://s1.example/w/Sea.JPG"));
        assertEquals(1, downloads().getRequestCount());

        // Phone and mail links go to ACTION_VIEW intents with the URL unchanged. So does a foreign
        // host whose path contains the site's host, which shows the site is matched by host, not
        // by substring.
        for (String url : new String[] {"tel:+982100000", "mailto:info@s1.example", "https://other.example/s1.example/2"}) {
            client.shouldOverrideUrlLoading(webView, url);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }

        // A page on the site stays in the WebView, and the download count stays at 1.
        client.shouldOverrideUrlLoading(webView, "https://s1.example/category/2");
        assertEquals("https://s1.example/category/2", web().getLastLoadedUrl());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void downloadEnqueuesCleanedFileAndRefusedUrlGivesError() throws Exception {
        start();
        // The file name in the URL has '+', '(' and ')' each replaced by '_': "sea+sky(2).jpg"
        // becomes "sea_sky_2_.jpg". The file is saved under an ixronix folder in the public
        // Downloads directory.
        js(activity, "download", "https://s1.example/w/sea+sky(2).jpg");
        DownloadManager.Request request = downloads().getRequest(0);
        File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "ixronix/sea_sky_2_.jpg");
        assertEquals(Uri.fromFile(expected), shadowOf(request).getDestination());
        assertEquals("sea_sky_2_.jpg", shadowOf(request).getTitle().toString());
        assertEquals("image/*", shadowOf(request).getMimeType().toString());
        assertEquals("دانلود شروع شد: sea_sky_2_.jpg", ShadowToast.getTextOfLatestToast());

        // Downloads started by the WebView's own listener take the same path and add a second
        // request.
        web().getDownloadListener().onDownloadStart("https://s1.example/w/a.png", "", "", "image/png", 10);
        assertEquals(2, downloads().getRequestCount());

        // A non-http scheme is refused: only an error toast appears, and the request count stays
        // at 2.
        js(activity, "download", "ftp://s1.example/w/b.png");
        assertEquals("خطا در دانلود", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void openLinkStartsViewIntent() throws Exception {
        start();
        js(activity, "openLink", "https://s1.example/about");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://s1.example/about"), intent.getData());
    }

    @Test
    public void favoritesWarningClosesItselfAfterTwoSeconds() throws Exception {
        start();
        js(activity, "addToFavorites");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The warning is a custom view, and its first child holds the text.
        TextView warning = (TextView) ((ViewGroup) shadowOf((AlertDialog) dialog).getView()).getChildAt(0);
        assertEquals("برای اضافه کردن به علاقه مندی ها ابتدا باید وارد حساب کاربری شوید", warning.getText().toString());
        // The dialog closes itself exactly 2000 ms after it is shown: still open at 1999 ms,
        // closed at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fileChooserHandsChosenUriOrNullToPage() {
        start();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The activity must start this very intent, so the chooser comes from the page's
            // params and not from one the activity builds.
            @Override public Intent createIntent() { return chooser; }
        };
        WebView webView = view(R.id.webView);
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(web().getWebChromeClient().onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The result is routed back by request code 1234.
        assertEquals(1234, started.requestCode);
        assertEquals(chooser, started.intent);
        Uri chosen = Uri.parse("content://media/external/images/7");
        // A RESULT_OK result with data reaches the page as a one-element array holding that URI.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[] {chosen}, received[0]);

        web().getWebChromeClient().onShowFileChooser(webView, callback, params);
        // Preset to a non-null value, so the null below proves the callback ran with null on
        // cancel instead of never running.
        received[0] = new Uri[0];
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        start();
        // With history, back calls goBack once and the activity stays; without it, back finishes
        // the activity and calls goBack no more.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
