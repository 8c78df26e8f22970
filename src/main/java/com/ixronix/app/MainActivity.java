/*
 * Wraps a remote web app in a full-screen WebView and switches between three containers: the
 * WebView itself, a loading overlay and an error page. MainWebViewClient drives those containers
 * from page events and routes each clicked URL: image links go to startDownload, tel, mailto and
 * other-host links go to external apps, and same-host pages load in place. Page scripts reach
 * native code through JavascriptBridge. Its setWallpaper call stores pendingImageUrl and opens a
 * choice dialog; the chosen button starts a background thread that fetches, decodes and applies
 * the image while a modal progress dialog stays up, then posts the result back to the UI thread.
 * All view changes go through small Runnable classes passed to runOnUiThread, because WebView and
 * bridge callbacks do not all arrive on the main thread.
 */
package com.ixronix.app;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends Activity {
    
    /**
     * Request code sent with the storage permission prompt in onCreate.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Tags the picker launched by onShowFileChooser, so that onActivityResult can pick out its
     * result and deliver it to filePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1234;
    
    /**
     * These views are bound in onCreate from R.layout.main. ShowLoadingRunnable,
     * ShowErrorPageRunnable and HideErrorPageRunnable toggle webView, loadingLayout and
     * errorLayout, so that one of them fills the screen.
     */
    private WebView webView;
    private LinearLayout loadingLayout;
    private ProgressBar loadingProgress;
    private TextView loadingText;
    private LinearLayout errorLayout;
    private TextView errorTitle;
    private TextView errorMessage;
    private Button errorRetryBtn;
    /**
     * Holds a value only while the progress dialog built by WallpaperLoadingDialogRunnable exists.
     * A second show request reuses it, and it is reset to null when the dialog is dismissed.
     */
    private AlertDialog wallpaperLoadingDialog;
    
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its delayed runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Callback the page supplied when it asked for a file. onActivityResult answers it with one
     * onReceiveValue call (null when the user cancels) and then clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    
    /**
     * Start page, loaded on launch and on retry. Its host also decides in shouldOverrideUrlLoading
     * which links stay inside the WebView.
     */
    private String MAIN_URL = "https://s1.example/api/app/v1/";
    /**
     * Written by the bridge's setWallpaper just before the choice dialog opens, and read when one
     * of that dialog's buttons is pressed. Each new bridge call overwrites it.
     */
    private String pendingImageUrl = "";
    /**
     * Written only by ShowLoadingRunnable on the UI thread. While it is false, onProgressChanged
     * leaves the progress bar alone, so late progress events do not move a hidden bar.
     */
    private boolean isLoading = false;
    
    /**
     * Binds the views, asks for storage access on API 23 and later when write access is missing,
     * and configures the WebView. It then either starts the first load behind the loading overlay
     * or goes straight to the no-network error page. The retry button's listener is the only way
     * out of that error page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        webView = (WebView) findViewById(R.id.webView);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
        loadingText = (TextView) findViewById(R.id.loadingText);
        errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
        errorTitle = (TextView) findViewById(R.id.errorTitle);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        errorRetryBtn = (Button) findViewById(R.id.errorRetryBtn);
        
        // Runtime permission checks exist from API 23 on. Below that, the permissions in the
        // manifest apply at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
        
        // Must run before the first loadUrl, so that the clients, the download listener and the
        // bridge are already in place for the first page.
        setupWebView();
        
        // With no connected active network the start page is never requested, and the retry button
        // becomes the way to try again.
        if (isNetworkAvailable()) {
            showLoading(true);
            webView.loadUrl(MAIN_URL);
        } else {
            showErrorPage("خطای شبکه", "لطفاً اتصال اینترنت خود را بررسی کنید.");
        }
        
        errorRetryBtn.setOnClickListener(new RetryClickListener());
    }
    
    /**
     * Turns on JavaScript and DOM storage for the page, and pinch zoom without on-screen buttons.
     * Wide viewport with overview mode makes wide pages fit the screen width. It then installs the
     * clients and exposes JavascriptBridge to page scripts under the global name Android.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        
        // Each client is a fresh inner instance, so its callbacks share this activity's fields and
        // views.
        webView.setWebViewClient(new MainWebViewClient());
        webView.setWebChromeClient(new MainWebChromeClient());
        webView.setDownloadListener(new MainDownloadListener());
        
        webView.addJavascriptInterface(new JavascriptBridge(), "Android");
    }
    
    /**
     * Turns page lifecycle events into overlay changes and decides where every clicked URL goes.
     */
    private class MainWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When offline, a page start leaves the overlays as they are, so an error page that is
            // already shown stays visible.
            if (isNetworkAvailable()) {
                showLoading(true);
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the overlay 500 ms after the page finishes. The handler runs the runnable on
            // the UI thread.
            handler.postDelayed(new HidePageLoadingRunnable(), 500);
        }
        
        class HidePageLoadingRunnable implements Runnable {
            @Override
            public void run() {
                // Skipped while the error page is showing, because ShowLoadingRunnable(false)
                // would make the WebView visible again without hiding errorLayout.
                if (errorLayout.getVisibility() != View.VISIBLE) {
                    showLoading(false);
                }
            }
        }
        
        /**
         * The platform calls this overload from API 23 on, so the version check always passes
         * here. Only main-frame failures replace the page with the error layout; a failed image or
         * script inside the page is ignored. Because super is not called, the legacy overload
         * below is not reached on those versions.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (request.isForMainFrame()) {
                    showLoading(false);
                    showErrorPage("خطا در بارگذاری", "مشکلی در بارگذاری صفحه به وجود آمده است.");
                }
            }
        }
        
        /**
         * Reached on WebView versions that report errors through the older signature. Any failure
         * reported here switches to the error page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoading(false);
            showErrorPage("خطا در بارگذاری", "مشکلی در بارگذاری صفحه به وجود آمده است.");
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
            // Every certificate error aborts the load without a prompt. The page then either stays
            // blank or gets reported through onReceivedError.
            handler.cancel();
        }
        
        /**
         * Always returns true, so the WebView never navigates on its own and every URL is routed
         * here. For example, a link ending in .PNG is lowercased, matches the image list and is
         * downloaded. A link to another host opens through ACTION_VIEW. A same-host link is loaded
         * here with the overlay shown. A null or empty URL is swallowed and nothing happens.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.isEmpty()) {
                String lowerUrl = url.toLowerCase();
                // The match works on the whole URL, so a query string defeats it: photo.jpg?w=800
                // does not end with .jpg and falls through to the host check.
                if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".png") || lowerUrl.endsWith(".webp") || lowerUrl.endsWith(".gif") || lowerUrl.endsWith(".bmp")) {
                    startDownload(url);
                } else if (url.startsWith("tel:") || url.startsWith("mailto:") || !Uri.parse(MAIN_URL).getHost().equals(Uri.parse(url).getHost())) {
                    // If no installed app handles the intent, the exception is swallowed and the
                    // click does nothing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {}
                } else {
                    // The overlay is shown before loadUrl, so the old page is hidden during the
                    // wait. onPageStarted will show it again anyway.
                    showLoading(true);
                    view.loadUrl(url);
                }
            }
            return true;
        }
    }
    
    /**
     * Feeds page progress into the loading bar and opens the system picker when the page asks for
     * a file.
     */
    private class MainWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress events keep coming after the overlay has been hidden; the isLoading gate
            // keeps them away from the bar then.
            if (loadingProgress != null && isLoading) {
                loadingProgress.setProgress(newProgress);
            }
        }
        
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Stored before the picker starts, because the answer arrives later in
            // onActivityResult, not in this method. Returning true tells WebView that the callback
            // will be answered.
            MainActivity.this.filePathCallback = filePathCallback;
            // The intent is built from the page's file input, including its accepted types.
            Intent intent = fileChooserParams.createIntent();
            MainActivity.this.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            return true;
        }
        
        class SslProceedListener implements android.content.DialogInterface.OnClickListener {
            private final SslErrorHandler handler;
            
            SslProceedListener(SslErrorHandler handler) {
                this.handler = handler;
            }
            
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                handler.proceed();
            }
        }
        
        class SslCancelListener implements android.content.DialogInterface.OnClickListener {
            private final SslErrorHandler handler;
            
            SslCancelListener(SslErrorHandler handler) {
                this.handler = handler;
            }
            
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                handler.cancel();
            }
        }
    }
    
    private class MainDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            startDownload(url);
        }
        
        class HideLoadingRunnable implements Runnable {
            @Override
            public void run() {
                showLoading(false);
            }
        }
        
        class SslProceedListener implements android.content.DialogInterface.OnClickListener {
            private final SslErrorHandler handler;
            
            SslProceedListener(SslErrorHandler handler) {
                this.handler = handler;
            }
            
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                handler.proceed();
            }
        }
        
        class SslCancelListener implements android.content.DialogInterface.OnClickListener {
            private final SslErrorHandler handler;
            
            SslCancelListener(SslErrorHandler handler) {
                this.handler = handler;
            }
            
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                handler.cancel();
            }
        }
    }
    
    /**
     * Hides the error page, then loads again if online. When nothing was ever loaded, getUrl is
     * null and the start page is requested; otherwise the current page reloads. When still
     * offline, the error page comes straight back. On the UI thread runOnUiThread runs at once, so
     * the hide and show keep their order.
     */
    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideErrorPage();
            if (isNetworkAvailable()) {
                showLoading(true);
                if (webView.getUrl() == null) {
                    webView.loadUrl(MAIN_URL);
                } else {
                    webView.reload();
                }
            } else {
                showErrorPage("خطای شبکه", "لطفاً اتصال اینترنت خود را بررسی کنید.");
            }
        }
    }
    
    private class JavascriptBridge {
        @JavascriptInterface
        public void download(String url) {
            startDownload(url);
        }
        
        @JavascriptInterface
        public void openLink(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        
        @JavascriptInterface
        public void setWallpaper(String imageUrl) {
            // Stored before the dialog is posted, so the buttons of the dialog it opens read the
            // URL from this call.
            pendingImageUrl = imageUrl;
            runOnUiThread(new ShowStyledDialogRunnable());
        }
        
        @JavascriptInterface
        public void addToFavorites() {
            runOnUiThread(new ShowFavoritesWarningRunnable());
        }
        
        class ShowStyledDialogRunnable implements Runnable {
            @Override
            public void run() {
                showStyledWallpaperDialog();
            }
        }
        
        class ShowFavoritesWarningRunnable implements Runnable {
            @Override
            public void run() {
                showFavoritesWarning();
            }
        }
    }
    
    /**
     * Shows a rounded dark message box and closes it by itself after 2000 ms. The user may cancel
     * it earlier; the timed dismiss then finds it not showing and does nothing.
     */
    private void showFavoritesWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding and corner radius are raw pixels, not dp, so they look smaller on dense screens.
        mainLayout.setPadding(50, 40, 50, 40);
        
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#1a1a1a"));
        background.setCornerRadius(20);
        mainLayout.setBackground(background);
        
        TextView warningText = new TextView(this);
        warningText.setText("برای اضافه کردن به علاقه مندی ها ابتدا باید وارد حساب کاربری شوید");
        warningText.setTextColor(Color.WHITE);
        warningText.setTextSize(16);
        warningText.setGravity(4);
        mainLayout.addView(warningText);
        
        builder.setView(mainLayout);
        builder.setCancelable(true);
        
        AlertDialog dialog = builder.create();
        // A transparent window background lets only the rounded GradientDrawable show, not the
        // default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        
        // This method runs on the UI thread, so the new Handler is bound to the main looper and
        // the dismiss also happens there.
        new Handler().postDelayed(new DismissFavoritesDialogRunnable(dialog), 2000);
    }
    
    /**
     * Holds the dialog to close. The isShowing check makes it harmless when the user has already
     * closed the dialog.
     */
    class DismissFavoritesDialogRunnable implements Runnable {
        private final AlertDialog dialog;
        
        DismissFavoritesDialogRunnable(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void run() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
    
    /**
     * Queues a DownloadManager request whose target is an app folder under the public Downloads
     * directory. The system then downloads in the background and posts a notification when done.
     * This method only enqueues and shows a toast; it does not wait for the file.
     */
    private void startDownload(String url) {
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appDir = new File(downloadDir, "ixronix");
            
            if (!appDir.exists()) {
                // Created first, because the destination URI points straight into this folder.
                appDir.mkdirs();
            }
            
            // guessFileName is given no Content-Disposition and no mime type, so it works from the
            // URL alone.
            String fileName = URLUtil.guessFileName(url, null, null);
            
            // A name with no dot has no extension and is replaced by image_ plus the current
            // milliseconds plus .jpg.
            if (fileName == null || fileName.isEmpty() || !fileName.contains(".")) {
                fileName = "image_" + System.currentTimeMillis() + ".jpg";
            }
            
            // Every character outside letters, digits, dot, underscore and hyphen becomes one
            // underscore. For example, my photo (1).png becomes my_photo__1_.png. Non-Latin names
            // turn into runs of underscores.
            fileName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
            
            File outputFile = new File(appDir, fileName);
            Uri destinationUri = Uri.fromFile(outputFile);
            
            // DownloadManager.Request accepts only http and https URIs and throws on anything
            // else, which lands in the catch below.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationUri(destinationUri);
            request.setTitle(fileName);
            request.setDescription("در حال دانلود تصویر");
            // The notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("image/*");
            
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            
            Toast.makeText(this, "دانلود شروع شد: " + fileName, Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            // Any failure, whether an invalid scheme, an unusable destination or a missing
            // service, ends in a short error toast instead of a crash.
            Toast.makeText(this, "خطا در دانلود", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Called from WebView callbacks, the bridge path and the retry button. runOnUiThread runs the
     * change at once on the UI thread and queues it from any other thread.
     */
    private void showLoading(boolean show) {
        runOnUiThread(new ShowLoadingRunnable(show));
    }
    
    /**
     * Showing hides both the WebView and the error layout, then resets the bar to 0 and the
     * caption. Hiding shows the WebView but leaves errorLayout as it is, so callers that might
     * hide over an error page must check errorLayout first.
     */
    class ShowLoadingRunnable implements Runnable {
        private final boolean show;
        
        ShowLoadingRunnable(boolean show) {
            this.show = show;
        }
        
        @Override
        public void run() {
            // Updated before the views, so that onProgressChanged events handled after this
            // runnable see the new state.
            isLoading = show;
            if (show) {
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                if (loadingProgress != null) {
                    loadingProgress.setProgress(0);
                }
                if (loadingText != null) {
                    loadingText.setText("در حال بارگذاری...");
                }
            } else {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                webView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Same threading rule as showLoading: it is safe to call from the wallpaper worker thread
     * because the work is posted to the UI thread.
     */
    private void showWallpaperLoading(boolean show, String message) {
        runOnUiThread(new WallpaperLoadingDialogRunnable(show, message));
    }
    
    /**
     * A show with a live dialog only updates its text. A show without one builds a new
     * non-cancelable dialog with a spinner and a caption. A hide dismisses the dialog and drops
     * the reference.
     */
    class WallpaperLoadingDialogRunnable implements Runnable {
        private final boolean show;
        private final String message;
        
        WallpaperLoadingDialogRunnable(boolean show, String message) {
            this.show = show;
            this.message = message;
        }
        
        @Override
        public void run() {
            if (show) {
                if (wallpaperLoadingDialog != null && wallpaperLoadingDialog.isShowing()) {
                    // Dialog already visible: only update its message text
                    LinearLayout layout = (LinearLayout) wallpaperLoadingDialog.findViewById(android.R.id.custom);
                    if (layout != null && layout.getChildCount() > 1) {
                        TextView messageView = (TextView) layout.getChildAt(1);
                        if (messageView != null) {
                            messageView.setText(message);
                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    
                    LinearLayout mainLayout = new LinearLayout(MainActivity.this);
                    mainLayout.setOrientation(LinearLayout.VERTICAL);
                    // Unlike the other dialogs, spacing here goes through dpToPx. For example, 40
                    // dp at density 2.0 is 80 px of padding.
                    mainLayout.setPadding(dpToPx(40), dpToPx(40), dpToPx(40), dpToPx(40));
                    mainLayout.setGravity(Gravity.CENTER);
                    
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.parseColor("#1A1A1A"));
                    background.setCornerRadius(dpToPx(20));
                    // The outline is 1 dp wide, so it stays visible but thin at every density.
                    background.setStroke(dpToPx(1), Color.parseColor("#a855f7"));
                    mainLayout.setBackground(background);
                    
                    ProgressBar progressBar = new ProgressBar(MainActivity.this);
                    progressBar.setIndeterminate(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#a855f7")));
                    }
                    // A fixed 60 dp square keeps the spinner the same size whatever the dialog's
                    // width.
                    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                        dpToPx(60), dpToPx(60));
                    progressParams.gravity = Gravity.CENTER;
                    progressBar.setLayoutParams(progressParams);
                    
                    TextView messageText = new TextView(MainActivity.this);
                    messageText.setText(message);
                    messageText.setTextColor(Color.WHITE);
                    messageText.setTextSize(16);
                    messageText.setGravity(Gravity.CENTER);
                    messageText.setPadding(0, dpToPx(20), 0, 0);
                    
                    mainLayout.addView(progressBar);
                    mainLayout.addView(messageText);
                    
                    builder.setView(mainLayout);
                    // The user cannot close the dialog while the worker thread runs. Only the
                    // result runnables close it, through showWallpaperLoading(false, "").
                    builder.setCancelable(false);
                    
                    wallpaperLoadingDialog = builder.create();
                    if (wallpaperLoadingDialog.getWindow() != null) {
                        wallpaperLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    wallpaperLoadingDialog.show();
                }
            } else {
                if (wallpaperLoadingDialog != null && wallpaperLoadingDialog.isShowing()) {
                    wallpaperLoadingDialog.dismiss();
                    // Reset so that the next show builds a new dialog instead of updating a
                    // dismissed one.
                    wallpaperLoadingDialog = null;
                }
            }
        }
    }
    
    /**
     * Scales by the display density and drops the fraction. For example, 20 dp at density 2.625 is
     * 52.5, returned as 52.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    
    /**
     * Hides the WebView and the loading overlay, then fills the error title and message. Safe to
     * call from any thread, for the same reason as showLoading.
     */
    private void showErrorPage(String title, String message) {
        runOnUiThread(new ShowErrorPageRunnable(title, message));
    }
    
    class ShowErrorPageRunnable implements Runnable {
        private final String title;
        private final String message;
        
        ShowErrorPageRunnable(String title, String message) {
            this.title = title;
            this.message = message;
        }
        
        @Override
        public void run() {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTitle.setText(title);
            errorMessage.setText(message);
        }
    }
    
    /**
     * Only hides errorLayout. The caller must show something else afterwards, as
     * RetryClickListener does with either the loading overlay or the error page.
     */
    private void hideErrorPage() {
        runOnUiThread(new HideErrorPageRunnable());
    }
    
    class HideErrorPageRunnable implements Runnable {
        @Override
        public void run() {
            errorLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reports only whether the active network is connected, not whether the start page is
     * reachable. getActiveNetworkInfo returns null when there is no active network, and any
     * exception also counts as offline.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Built in code as a column of three purple option buttons and an outlined cancel button. Back
     * or an outside tap also closes it, since cancelable is left at its default, and then nothing
     * is applied. Each button's listener gets the dialog, so it can close it before acting.
     */
    private void showStyledWallpaperDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(30, 30, 30, 30);
        
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#1a1a1a"));
        background.setCornerRadius(20);
        mainLayout.setBackground(background);
        
        TextView titleText = new TextView(this);
        titleText.setText("تنظیم تصویر زمینه");
        titleText.setTextColor(Color.parseColor("#a855f7"));
        titleText.setTextSize(22);
        titleText.setPadding(0, 0, 0, 30);
        titleText.setGravity(4);
        mainLayout.addView(titleText);
        
        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        
        Button homeBtn = createStyledButton("صفحه اصلی");
        Button lockBtn = createStyledButton("صفحه قفل");
        Button bothBtn = createStyledButton("هر دو صفحه");
        Button cancelBtn = createStyledButtonCancel("انصراف");
        
        buttonsLayout.addView(homeBtn);
        buttonsLayout.addView(lockBtn);
        buttonsLayout.addView(bothBtn);
        buttonsLayout.addView(cancelBtn);
        
        mainLayout.addView(buttonsLayout);
        
        builder.setView(mainLayout);
        
        // The listeners are attached after create(), because each one needs the finished dialog to
        // dismiss it.
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        homeBtn.setOnClickListener(new ApplyHomeWallpaperClickListener(dialog));
        lockBtn.setOnClickListener(new ApplyLockWallpaperClickListener(dialog));
        bothBtn.setOnClickListener(new ApplyBothWallpaperClickListener(dialog));
        cancelBtn.setOnClickListener(new CancelDialogClickListener(dialog));
        
        dialog.show();
    }
    
    /**
     * Home screen option, which passes type 1 on every API level.
     */
    class ApplyHomeWallpaperClickListener implements View.OnClickListener {
        private final AlertDialog dialog;
        
        ApplyHomeWallpaperClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            applyWallpaperWithLoading(pendingImageUrl, 1);
        }
    }
    
    /**
     * On API levels below 24 the lock screen cannot be targeted on its own, so only a toast is
     * shown and no thread starts.
     */
    class ApplyLockWallpaperClickListener implements View.OnClickListener {
        private final AlertDialog dialog;
        
        ApplyLockWallpaperClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applyWallpaperWithLoading(pendingImageUrl, 2);
            } else {
                Toast.makeText(MainActivity.this, "این قابلیت نیاز به اندروید 7 به بالا دارد!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Below API 24 this falls back to type 1, so only the home screen changes.
     */
    class ApplyBothWallpaperClickListener implements View.OnClickListener {
        private final AlertDialog dialog;
        
        ApplyBothWallpaperClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applyWallpaperWithLoading(pendingImageUrl, 3);
            } else {
                applyWallpaperWithLoading(pendingImageUrl, 1);
            }
        }
    }
    
    /**
     * Only closes the dialog. pendingImageUrl stays set until the next bridge call replaces it.
     */
    class CancelDialogClickListener implements View.OnClickListener {
        private final AlertDialog dialog;
        
        CancelDialogClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }
    
    /**
     * Full-width purple button 120 raw pixels tall with pixel margins. These sizes do not scale
     * with screen density.
     */
    private Button createStyledButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#a855f7"));
        gd.setCornerRadius(12);
        btn.setBackground(gd);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 120);
        params.setMargins(20, 10, 20, 10);
        btn.setLayoutParams(params);
        
        return btn;
    }
    
    /**
     * Same size and margins as createStyledButton, but with a dark fill and a purple outline and
     * text, to set cancel apart.
     */
    private Button createStyledButtonCancel(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.parseColor("#a855f7"));
        btn.setTextSize(16);
        
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#333333"));
        gd.setCornerRadius(12);
        gd.setStroke(2, Color.parseColor("#a855f7"));
        btn.setBackground(gd);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 120);
        params.setMargins(20, 10, 20, 10);
        btn.setLayoutParams(params);
        
        return btn;
    }
    
    /**
     * The progress dialog is shown first; called from a click on the UI thread, it appears at
     * once. The download runs on a new thread because network access on the main thread is refused
     * by Android.
     */
    private void applyWallpaperWithLoading(String imageUrl, int type) {
        showWallpaperLoading(true, "در حال تنظیم تصویر زمینه...");
        new Thread(new ApplyWallpaperWithLoadingRunnable(imageUrl, type)).start();
    }
    
    // wallpaperType: 1 = home screen, 2 = lock screen, 3 = both
    class ApplyWallpaperWithLoadingRunnable implements Runnable {
        /**
         * URL captured when the button was pressed, so a later setWallpaper call does not change a
         * job that is already running.
         */
        private final String imageUrl;
        private final int wallpaperType;
        
        ApplyWallpaperWithLoadingRunnable(String imageUrl, int wallpaperType) {
            this.imageUrl = imageUrl;
            this.wallpaperType = wallpaperType;
        }
        
        /**
         * Fetches with 15 s connect and read timeouts and decodes the whole stream into one
         * Bitmap, then applies it according to wallpaperType. It always reports back on the UI
         * thread through exactly one of three runnables, each of which closes the progress dialog
         * first. The connection is released in finally on every path.
         */
        @Override
        public void run() {
            java.net.HttpURLConnection connection = null;
            try {
                // A URL whose connection is not an HttpURLConnection, such as file:, throws
                // ClassCastException here. It is caught below and shown as an error toast.
                connection = (java.net.HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                
                // An HTTP error status makes getInputStream throw, so a 404 ends in the exception
                // toast rather than the invalid-image one.
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the body is not an image it can decode, for
                // example an HTML error page. That case takes the invalid-image branch.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                
                if (bitmap != null) {
                    WallpaperManager wm = WallpaperManager.getInstance(MainActivity.this);
                    boolean success = false;
                    String message = "";
                    
                    // Any value other than 1, 2 or 3 sets nothing and reports failure with an
                    // empty message.
                    if (wallpaperType == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Passing null as the crop hint uses the whole image. FLAG_SYSTEM
                            // targets only the home screen; the single-argument form is used
                            // before API 24.
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        } else {
                            wm.setBitmap(bitmap);
                        }
                        message = "✓ تصویر زمینه صفحه اصلی تغییر کرد!";
                        success = true;
                    } else if (wallpaperType == 2) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                            message = "✓ تصویر زمینه صفحه قفل تغییر کرد!";
                            success = true;
                        } else {
                            // Below API 24 the lock screen cannot be set on its own, so this is
                            // reported as a failure.
                            message = "این قابلیت نیاز به اندروید 7 به بالا دارد!";
                            success = false;
                        }
                    } else if (wallpaperType == 3) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            // Two separate writes. If the second throws, the home screen has
                            // already changed while the catch still reports an error.
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                            message = "✓ تصویر زمینه صفحه اصلی و قفل تغییر کرد!";
                            success = true;
                        } else {
                            wm.setBitmap(bitmap);
                            message = "✓ تصویر زمینه صفحه اصلی تغییر کرد!";
                            success = true;
                        }
                    }
                    
                    input.close();
                    // Recycled only after every setBitmap call has returned, so the wallpaper has
                    // already been written when the pixels are freed.
                    bitmap.recycle();
                    runOnUiThread(new ShowResultToastRunnable(success, message));
                } else {
                    runOnUiThread(new InvalidImageToastRunnable());
                }
            } catch (Exception e) {
                runOnUiThread(new ExceptionToastRunnable(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        
        /**
         * Closes the progress dialog, then shows a long toast on success, or a short toast with
         * the cross prefix on failure.
         */
        class ShowResultToastRunnable implements Runnable {
            private final boolean success;
            private final String message;
            
            ShowResultToastRunnable(boolean success, String message) {
                this.success = success;
                this.message = message;
            }
            
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                if (success) {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "✗ " + message, Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        /**
         * Used when the download succeeded but the body could not be decoded as an image.
         */
        class InvalidImageToastRunnable implements Runnable {
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✗ خطا: تصویر معتبر نیست!", Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * The exception's message goes straight into the toast. When getMessage returns null,
         * string concatenation prints the word null after the prefix.
         */
        class ExceptionToastRunnable implements Runnable {
            private final Exception e;
            
            ExceptionToastRunnable(Exception e) {
                this.e = e;
            }
            
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✗ خطا: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class ApplyWallpaperSimpleRunnable implements Runnable {
        private final String imageUrl;
        private final int wallpaperType;
        
        ApplyWallpaperSimpleRunnable(String imageUrl, int wallpaperType) {
            this.imageUrl = imageUrl;
            this.wallpaperType = wallpaperType;
        }
        
        @Override
        public void run() {
            java.net.HttpURLConnection connection = null;
            try {
                connection = (java.net.HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                
                if (bitmap != null) {
                    WallpaperManager wm = WallpaperManager.getInstance(MainActivity.this);
                    
                    if (wallpaperType == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        } else {
                            wm.setBitmap(bitmap);
                        }
                        runOnUiThread(new HomeSuccessRunnable());
                    } else if (wallpaperType == 2) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                            runOnUiThread(new LockSuccessRunnable());
                        }
                    } else if (wallpaperType == 3) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                            runOnUiThread(new BothSuccessRunnable());
                        } else {
                            wm.setBitmap(bitmap);
                            runOnUiThread(new HomeSuccessCompatRunnable());
                        }
                    }
                    
                    input.close();
                    bitmap.recycle();
                } else {
                    runOnUiThread(new InvalidImageRunnable());
                }
            } catch (Exception e) {
                runOnUiThread(new ExceptionRunnable(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        
        class HomeSuccessRunnable implements Runnable {
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✓ تصویر زمینه صفحه اصلی تغییر کرد!", Toast.LENGTH_LONG).show();
            }
        }
        
        class LockSuccessRunnable implements Runnable {
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✓ تصویر زمینه صفحه قفل تغییر کرد!", Toast.LENGTH_LONG).show();
            }
        }
        
        class BothSuccessRunnable implements Runnable {
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✓ تصویر زمینه صفحه اصلی و قفل تغییر کرد!", Toast.LENGTH_LONG).show();
            }
        }
        
        class HomeSuccessCompatRunnable implements Runnable {
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✓ تصویر زمینه صفحه اصلی تغییر کرد!", Toast.LENGTH_LONG).show();
            }
        }
        
        class InvalidImageRunnable implements Runnable {
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✗ خطا: تصویر معتبر نیست!", Toast.LENGTH_SHORT).show();
            }
        }
        
        class ExceptionRunnable implements Runnable {
            private final Exception e;
            
            ExceptionRunnable(Exception e) {
                this.e = e;
            }
            
            @Override
            public void run() {
                showWallpaperLoading(false, "");
                Toast.makeText(MainActivity.this, "✗ خطا: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class ShowToastRunnable implements Runnable {
        private final String message;
        
        ShowToastRunnable(String message) {
            this.message = message;
        }
        
        @Override
        public void run() {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Handles only the file chooser result. RESULT_OK with a data string gives a one-element
     * array. Cancelling, or a result without a data string, gives null, which WebView takes as no
     * file chosen. A multi-file selection that arrives only as ClipData therefore also gives null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // No callback is pending, for example after an earlier result already cleared it, so
            // there is nothing to answer.
            if (filePathCallback == null) {
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so that a later result cannot reach a callback that has already been
            // answered.
            filePathCallback = null;
        }
    }
    
    /**
     * Back first steps through the WebView's history and leaves the activity only when there is no
     * earlier page.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    private static class MyHostnameVerifier implements javax.net.ssl.HostnameVerifier {
        @Override
        public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
        
        public MyHostnameVerifier() {}
    }
}
