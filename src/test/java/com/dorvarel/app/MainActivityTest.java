/*
 * Drives MainActivity under Robolectric to check its web shell: the loading dialog, the WebView
 * settings and JavaScript bridge, the offline fallback page, downloads gated on storage
 * permission, warnings from permission answers, and back navigation. Each test starts from a
 * freshly set-up activity built in launch. State is read back through shadows of the WebView,
 * activity, toasts and download manager. Because the shadow WebView loads no real pages, tests
 * call the WebViewClient and download listener by hand and use pushEntryToHistory to stand in for
 * navigation.
 */
package com.dorvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt by launch before every test, so no WebView history, dialog or queued download
     * carries over between tests.
     */
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so its WebView configuration
        // and first page load have already happened when any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void launchShowsLoadingAndOpensTheSiteWithItsSettings() {
        // The dialog must already be showing straight after setup, which means the activity opens
        // it before the first page has finished.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", ((ShadowProgressDialog) Shadow.extract(dialog)).getMessage());

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getAllowFileAccess());
        // File access is allowed, but scripts in file URLs get no extra reach; the offline page is
        // itself loaded from the assets through a file URL.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        // Compared by identity, so tests that call activity.downloadListener directly exercise the
        // same object the WebView would call.
        assertEquals(activity.downloadListener, shadowWebView.getDownloadListener());
        assertEquals("https://subtitles.example", shadowWebView.getLastLoadedUrl());

        // The cast fails if anything other than VersionJSInterface is registered under the name
        // version.
        MainActivity.VersionJSInterface version = (MainActivity.VersionJSInterface) shadowWebView.getJavascriptInterface("version");
        assertEquals("0.1.0", version.getVersionName());
        assertEquals(1, version.getVersionCode());
    }

    @Test
    public void pageLoadShowsTheDialogUntilItFinishes() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Setup left the dialog showing, so finishing the first load must hide it, and every later
        // page start must show it again until that page finishes.
        client.onPageFinished(webView, "https://subtitles.example");
        assertFalse(activity.progressDialog.isShowing());
        client.onPageStarted(webView, "https://subtitles.example/next", null);
        assertTrue(activity.progressDialog.isShowing());
        client.onPageFinished(webView, "https://subtitles.example/next");
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void loadErrorOpensTheOfflinePageFromTheAssets() throws Exception {
        WebViewClient client = shadowWebView.getWebViewClient();
        // A failure for a sub-resource, not the main frame, must be ignored: the last loaded URL
        // stays the site and no toast appears.
        client.onReceivedError(webView, request("https://subtitles.example/favicon.ico", false), hostLookupError());
        assertEquals("https://subtitles.example", shadowWebView.getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());

        client.onReceivedError(webView, request("https://subtitles.example", true), hostLookupError());

        assertEquals("file:///android_asset/no_internet.html", shadowWebView.getLastLoadedUrl());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Internet issue", ShadowToast.getTextOfLatestToast());
        // Reading the asset confirms the fallback page ships in the assets and carries the
        // expected text; try-with-resources closes the stream.
        try (InputStream page = activity.getAssets().open("no_internet.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("No internet connection"));
        }
    }

    @Test
    public void downloadWithoutPermissionAsksForItAndQueuesNothing() {
        // Two history entries let the test prove the download did not navigate: the current URL
        // must still be the second entry.
        shadowWebView.pushEntryToHistory("https://subtitles.example");
        shadowWebView.pushEntryToHistory("https://subtitles.example/movie");
        activity.downloadListener.onDownloadStart("https://subtitles.example/get/1", "agent", null, "application/zip", 10);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 4000 is the value the activity receives back in onRequestPermissionsResult, which
        // the permission-answer test replays.
        assertEquals(4000, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(0, downloadManager().getRequestCount());
        assertEquals("https://subtitles.example/movie", webView.getUrl());
    }

    @Test
    public void downloadWithPermissionQueuesEachFileWithTheCookieAndStaysOnThePage() {
        // Permission is granted before the downloads so nothing is requested, and the cookie is
        // set for the download URL so it can be sent with the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie("https://subtitles.example/get/1", "session=abc");

        shadowWebView.pushEntryToHistory("https://subtitles.example");
        shadowWebView.pushEntryToHistory("https://subtitles.example/movie");
        // The first file's name must come from the attachment header; the second call passes a
        // null disposition, so its name, show.zip, must come from the URL path.
        activity.downloadListener.onDownloadStart("https://subtitles.example/get/1", "agent",
                "attachment; filename=\"movie.en.srt\"", "application/x-subrip", 10);
        shadowWebView.pushEntryToHistory("https://subtitles.example/show");
        activity.downloadListener.onDownloadStart("https://subtitles.example/files/show.zip", "agent", null, "application/zip", 20);

        ShadowDownloadManager downloads = downloadManager();
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("https://subtitles.example/get/1"), first.getUri());
        assertEquals("movie.en.srt", first.getTitle());
        // Both files are saved in a Download directory under their own names.
        assertTrue(first.getDestination().getPath().endsWith("/Download/movie.en.srt"));
        assertEquals("application/x-subrip", first.getMimeType());
        assertTrue(first.getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
        ShadowDownloadManager.ShadowRequest second = shadowOf(downloads.getRequest(1));
        assertEquals("show.zip", second.getTitle());
        assertTrue(second.getDestination().getPath().endsWith("/Download/show.zip"));
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
        // No goBack call and the URL left on the last pushed entry show that starting a download
        // keeps the user on the page.
        assertEquals(0, shadowWebView.getGoBackInvocations());
        assertEquals("https://subtitles.example/show", webView.getUrl());
    }

    @Test
    public void permissionAnswerWarnsOnceForEachDeniedEntry() {
        // No permission is granted here, so the download asks for one and yields a real request
        // code to answer.
        activity.downloadListener.onDownloadStart("https://subtitles.example/get/1", "agent", null, "application/zip", 10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // A single granted entry raises no warning.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ShadowToast.shownToastCount());

        // Permissions and results are read pairwise; two of the three entries are denied, so two
        // toasts are expected, one per denied entry, whichever permission it names.
        activity.onRequestPermissionsResult(request.requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("You can't download subtitle without file permission. Please allow it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheWebViewHistoryThenFinishes() {
        shadowWebView.pushEntryToHistory("https://subtitles.example");
        shadowWebView.pushEntryToHistory("https://subtitles.example/movie");

        // With two history entries the first back press steps the WebView back; once no earlier
        // entry remains, the second press falls through to finishing the activity.
        activity.onBackPressed();
        assertEquals("https://subtitles.example", webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Shadow of the system download service, used to count and inspect the requests the activity
     * queued.
     */
    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Only the URL and main-frame flag vary; the other answers are fixed so the client sees a
     * plain GET with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Always reports ERROR_HOST_LOOKUP, the error WebView raises when a host name cannot be
     * resolved, as happens with no connection.
     */
    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
