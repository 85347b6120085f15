/*
 * Hosts a single WebView that loads a fixed site, shows a progress dialog while pages load, sends
 * main-frame load failures to a bundled offline page and hands file downloads to the system
 * DownloadManager. Before each download the listener asks PermissionManager for storage write
 * permission; when it is missing the request is started and that download is dropped, so the user
 * must tap it again once onRequestPermissionsResult has reported the outcome. The back key walks
 * the WebView history before closing the activity. Pages can read fixed version values through a
 * JavaScript bridge named "version".
 */
package com.dorvarel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Links the request made in hasPermission to the check in onRequestPermissionsResult; both
     * must use the same value or denials are never reported.
     */
    private static final int FILE_PERMISSION_CODE = 4000;
    private static final String myWebSite = "https://subtitles.example";
    WebView webView;
    /**
     * Shared by onCreate and myWebViewClient: it is shown at every page start and dismissed when a
     * page finishes or the main frame fails.
     */
    ProgressDialog progressDialog;


    /**
     * Called by the WebView instead of navigating when a link leads to a file to download.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Check permission first and return if not allowed
            if (!(new PermissionManager().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, FILE_PERMISSION_CODE))) {
                return;
            }

            // Each call builds a new request, so tapping the same link twice queues two downloads.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
            request.setMimeType(mimetype);
            // The WebView's cookies for this URL go on the request, so the download manager
            // fetches the file with the same session the page used.
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            // The name is guessed from the URL, the Content-Disposition header and the MIME type.
            // It is used both as the notification title and as the file name in the public
            // Downloads folder.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), "Download Started", Toast.LENGTH_LONG).show();

            // A download does not navigate the WebView, so it goes back only when it shows the
            // download's own URL; a missing permission returns earlier and leaves the page as it is.
            if (url.equals(webView.getUrl())) {
                webView.goBack();
            }
        }
    };


    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        webView = findViewById(R.id.webView);

        webView.canGoBackOrForward(99);
        webView.setWebViewClient(new myWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new VersionJSInterface(), "version"); // version.getVersionCode() & version.getVersionName()
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Reads the default user agent from a fresh WebView and sets it on the shown one, so pages
        // get the stock string.
        String userAgent = new WebView(this).getSettings().getUserAgentString();
        webSettings.setUserAgentString(userAgent);
        webView.setDownloadListener(downloadListener);
        webView.loadUrl(myWebSite);
    }

    /**
     * Provide runtime file permission
     * */
    public class PermissionManager {
        /**
         * Returns true only if the permission is already granted. Otherwise it starts an
         * asynchronous request and returns false at once, before the user answers.
         */
        public boolean hasPermission(String permission, int permRequestCode) {

            int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, permission);

            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, permRequestCode);
                return false;
            }
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only handles results for FILE_PERMISSION_CODE. It shows one toast for each permission in
        // the result that was not granted.
        if (requestCode == FILE_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                // check permission is granted or not
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "You can't download subtitle without file permission. Please allow it.", Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Custom WebViewClient
     * */
    class myWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown again on every navigation, including the offline page loaded after an error;
            // onPageFinished hides it.
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or other subresource leaves the page that loaded
            if (!request.isForMainFrame()) {
                return;
            }
            // Redirect to the no internet page
            webView.loadUrl("file:///android_asset/no_internet.html");
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Internet issue", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Steps back through the pages visited in the WebView, and closes the activity only when
        // there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Exposes Version Name & Code
     * */
    public static class VersionJSInterface {
        /**
         * Returns a fixed string; pages call it as version.getVersionName().
         */
        @JavascriptInterface
        public String getVersionName() {
            return "0.1.0";
        }
        @JavascriptInterface
        public int getVersionCode() {
            return 1;
        }
    }
}
