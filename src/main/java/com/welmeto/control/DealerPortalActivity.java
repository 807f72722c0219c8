/*
 * Hosts a WebView that is held to the dealer pages of one fixed HTTPS origin, under a native bar
 * with back, title and reload buttons and a notice banner that appears when the main page fails to
 * load. Navigation outside the dealer path is cancelled, and subresources outside a short
 * allowlist get an empty 403 reply. Two dealer paths are handled natively: one closes the
 * activity, and the other starts PortalCodeScanner and later hands its codes to the page's
 * BocoScanner object. Camera requests from the page wait in cameraRequest until the Android CAMERA
 * permission is held. They are denied when the activity pauses, stops or is destroyed.
 */
package com.welmeto.control;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native shell bound exclusively to the dealer mobile surface. */
public final class DealerPortalActivity extends Activity {
    private static final String BASE = "https://dealer-portal.example";
    private static final int LINE = 0xFFDCE6E2;
    private static final int PAPER = 0xFFF3FAF8;
    private static final int CARD = 0xFFFFFFFF;
    private static final int INK = 0xFF0C1626;
    private static final int TEAL_DARK = 0xFF0A524C;
    private static final int NOTICE_BG = 0xFFFFF4D6;
    private static final int NOTICE_INK = 0xFF714D00;
    /**
     * Request codes that tell camera-permission results and scanner results apart.
     */
    private static final int CAMERA_REQUEST = 0x1006;
    private static final int SCAN_REQUEST = 0x1008;
    /**
     * Returns whatever the page's shell back() returns, or 'noshell' when the shell is missing or
     * throws.
     */
    private static final String WEB_BACK = "(function(){try{return window.BocoShell?window.BocoShell.back():'noshell'}catch(e){return 'noshell'}})()";
    /**
     * Static, so it is shared by every instance in the process.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean SESSION_CLEANED = new java.util.concurrent.atomic.AtomicBoolean();
    private WebView web; private LinearLayout errorBanner; private PermissionRequest cameraRequest;
    /**
     * True while the system permission prompt is showing, so onPause (which the prompt triggers)
     * leaves the waiting camera request alone.
     */
    private boolean requestingCameraPermission;
    /**
     * loadFailed records a main-frame error during the current load; the banner shows it once the
     * page finishes.
     */
    private int language; private boolean loadFailed;

    /**
     * Accepts only https, no user-info, and the same host and port as BASE; null gives false. The
     * port is compared as parsed, so an explicit :443 does not match an absent port (-1).
     */
    static boolean trustedOrigin(Uri uri) {
        Uri base = Uri.parse(BASE);
        return uri != null && "https".equals(uri.getScheme()) && uri.getUserInfo() == null &&
                base.getHost().equals(uri.getHost()) && base.getPort() == uri.getPort();
    }
    /**
     * Allows /dealer, anything under /dealer/ (not /dealerx), and four fixed admin scripts, all on
     * the trusted origin.
     */
    static boolean permittedResource(Uri uri) {
        if (!trustedOrigin(uri)) return false;
        String path = uri.getPath();
        return "/dealer".equals(path) || (path != null && path.startsWith("/dealer/")) ||
                "/admin/theme.js".equals(path) || "/admin/i18n-catalog.js".equals(path) ||
                "/admin/i18n-zh-hant.js".equals(path) || "/admin/i18n.js".equals(path);
    }
    private String tr(String zh) { return AppText.translate(zh, language); }
    /**
     * Any language value other than English, Japanese or Traditional maps to zh-CN.
     */
    private String portalUrl() { return BASE + "/dealer?lang=" + (language == AppLanguage.ENGLISH ? "en" : language == AppLanguage.JAPANESE ? "ja" : language == AppLanguage.TRADITIONAL ? "zh-Hant" : "zh-CN") + "&app=android&scan=native"; }
    /**
     * id must be 1 to 40 ASCII letters or digits; mode must be single or carton.
     */
    static boolean validScanRequest(String id, String mode) { return id != null && id.matches("[A-Za-z0-9]{1,40}") && ("single".equals(mode) || "carton".equals(mode)); }
    /**
     * id and error are quoted as JSON strings and codes become a JSON array, so page text cannot
     * break out of the call. A null list gives [] and a null error gives "". For example: id a1,
     * codes [X], not cancelled gives
     * window.BocoScanner&&window.BocoScanner.deliver("a1",["X"],false,"").
     */
    static String scanResultScript(String id, java.util.List<String> codes, boolean cancelled, String error) {
        JSONArray values = new JSONArray(); if (codes != null) for (String code : codes) values.put(code);
        return "window.BocoScanner&&window.BocoScanner.deliver(" + JSONObject.quote(id) + "," + values + "," + cancelled + "," + JSONObject.quote(error == null ? "" : error) + ")";
    }
    private void startNativeScan(Uri uri) {
        String id = uri.getQueryParameter("id"); String mode = uri.getQueryParameter("mode");
        // Only one scan runs at a time. A second or invalid request is dropped without telling the
        // page.
        if (pendingScanId != null || !validScanRequest(id, mode)) return;
        pendingScanId = id;
        startActivityForResult(new Intent(this, PortalCodeScanner.class).putExtra("mode", mode), SCAN_REQUEST);
    }
    /**
     * Set when the scanner starts and cleared when its result arrives.
     */
    private String pendingScanId;

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != SCAN_REQUEST) return;
        // Cleared before the checks, so each scanner result is used once even when it is not
        // delivered.
        String id = pendingScanId; pendingScanId = null;
        if (id == null || web == null || !trustedOrigin(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
        java.util.ArrayList<String> codes = data == null ? null : data.getStringArrayListExtra("codes");
        String error = data == null ? null : data.getStringExtra("error");
        // Any result other than RESULT_OK is reported to the page as cancelled.
        web.evaluateJavascript(scanResultScript(id, codes, result != RESULT_OK, error), null);
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Makes a 48dp square icon button with a borderless ripple when the theme provides one, and no
     * background otherwise.
     */
    private ImageButton barButton(int icon, String label) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon); button.setImageTintList(ColorStateList.valueOf(TEAL_DARK));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE); int pad = dp(11); button.setPadding(pad, pad, pad, pad);
        TypedValue ripple = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) button.setBackgroundResource(ripple.resourceId);
        else button.setBackground(null);
        button.setContentDescription(label); button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    private void goBack() {
        if (web == null) { finish(); return; }
        // evaluateJavascript passes back a JSON-encoded value, so strings arrive with quotes.
        // "handled" means the page dealt with it; "noshell" falls back to WebView history; any
        // other value closes the activity.
        web.evaluateJavascript(WEB_BACK, result -> {
            if ("\"handled\"".equals(result)) return;
            if ("\"noshell\"".equals(result) && web != null && web.canGoBack()) web.goBack();
            else finish();
        });
    }

    private void showLoadFailure(boolean visible) {
        loadFailed = visible;
        if (errorBanner != null) errorBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override public void onBackPressed() { goBack(); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Language comes from the app_ui preferences and is normalized before use.
        language = AppLanguage.normalize(getSharedPreferences("app_ui", MODE_PRIVATE).getInt("language", AppLanguage.DEFAULT));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CARD);
        // Pads the root by the system insets so the bar and page stay clear of the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(CARD); bar.setPadding(dp(4), 0, dp(4), 0);
        ImageButton back = barButton(R.drawable.ic_arrow_back, tr("返回")); back.setOnClickListener(v -> goBack());
        TextView title = new TextView(this); title.setText(tr("代理商服务")); title.setTextColor(INK); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); title.setTypeface(Typeface.DEFAULT_BOLD); title.setSingleLine(true); title.setPadding(dp(4), 0, dp(4), 0);
        // Reload always opens the portal start URL, not the current page.
        ImageButton refresh = barButton(R.drawable.app2_refresh, tr("重新加载")); refresh.setOnClickListener(v -> { showLoadFailure(false); web.loadUrl(portalUrl()); });
        bar.addView(back);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(refresh);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        View line = new View(this); line.setBackgroundColor(LINE);
        // Hairline of half a dp, but never less than one pixel.
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2)));

        errorBanner = new LinearLayout(this); errorBanner.setOrientation(LinearLayout.HORIZONTAL); errorBanner.setGravity(Gravity.CENTER_VERTICAL);
        errorBanner.setBackgroundColor(NOTICE_BG); errorBanner.setPadding(dp(14), dp(6), dp(6), dp(6));
        TextView errorText = new TextView(this); errorText.setText(tr("连接失败，请检查网络后重新加载")); errorText.setTextColor(NOTICE_INK); errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Button retry = new Button(this); retry.setText(tr("重新加载")); retry.setAllCaps(false); retry.setBackground(null); retry.setTextColor(TEAL_DARK); retry.setTypeface(Typeface.DEFAULT_BOLD);
        retry.setOnClickListener(v -> { showLoadFailure(false); web.loadUrl(portalUrl()); });
        errorBanner.addView(errorText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        errorBanner.addView(retry);
        errorBanner.setVisibility(View.GONE);
        root.addView(errorBanner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        web = new WebView(this); web.setBackgroundColor(PAPER);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        // Third-party cookies are refused; first-party cookies are kept for the portal session.
        cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Returning true cancels the WebView's own navigation; both special paths are
                // handled here and never loaded.
                if (trustedOrigin(uri) && "/dealer/back-to-app".equals(uri.getPath())) { finish(); return true; }
                if (trustedOrigin(uri) && "/dealer/native-scan".equals(uri.getPath())) { startNativeScan(uri); return true; }
                // Dealer pages load in place; every other URL is cancelled and not opened anywhere
                // else.
                return !trustedOrigin(uri) || !("/dealer".equals(uri.getPath()) || (uri.getPath() != null && uri.getPath().startsWith("/dealer/")));
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Returning null lets the WebView fetch the resource as usual.
                if (permittedResource(req.getUrl())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                        java.util.Collections.emptyMap(), new java.io.ByteArrayInputStream(new byte[0]));
            }
            // Clears the flag at the start of each load so an earlier error does not carry over.
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) { loadFailed = false; }
            // Shows or hides the banner by errors seen during this load, then writes cookies to
            // storage.
            @Override public void onPageFinished(WebView view, String url) { showLoadFailure(loadFailed); cookies.flush(); }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                // Errors on subresources are ignored; only a main-frame failure shows the banner.
                if (req.isForMainFrame()) showLoadFailure(true);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread, where cameraRequest and the lifecycle methods also
                // run. Anything but a single video-capture resource from the trusted origin is
                // denied.
                runOnUiThread(() -> {
                    if (isFinishing() ||
                            !trustedOrigin(request.getOrigin()) ||
                            request.getResources().length != 1 ||
                            !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(request.getResources()[0])) {
                        request.deny();
                        return;
                    }
                    // A newer request supersedes a request still waiting for
                    // the Android permission prompt.
                    if (cameraRequest != null) cameraRequest.deny();
                    cameraRequest = request;
                    // Grants at once when CAMERA is already held; otherwise asks the system and
                    // waits for onRequestPermissionsResult.
                    if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) grantCamera();
                    else { requestingCameraPermission = true; requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, CAMERA_REQUEST); }
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Ignores cancellation of a request that is no longer the waiting one.
                if (cameraRequest == request) cameraRequest = null;
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Session cookies are cleared once per process before the first load.
        if (SESSION_CLEANED.compareAndSet(false, true)) cookies.removeSessionCookies(removed -> { if (!isFinishing() && !isDestroyed()) web.loadUrl(portalUrl()); });
        else web.loadUrl(portalUrl());
    }

    /**
     * Takes the waiting request and clears the field, so each request is answered only once. It
     * denies if the page has left the trusted origin or CAMERA is not held.
     */
    private void grantCamera() {
        PermissionRequest request = cameraRequest; cameraRequest = null;
        if (request == null) return;
        if (isFinishing() || web == null || !trustedOrigin(Uri.parse(web.getUrl() == null ? "" : web.getUrl())) ||
                checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { request.deny(); return; }
        request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
    }

    /**
     * The results array is not read; grantCamera() checks the permission itself, so a refusal ends
     * in deny().
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == CAMERA_REQUEST) {
            requestingCameraPermission = false;
            // Re-checks web origin and permission before granting.
            grantCamera();
        }
    }

    /**
     * Stops the page's live camera tracks, pauses the WebView and flushes cookies. A waiting
     * request is denied unless the permission prompt caused this pause.
     */
    @Override protected void onPause() {
        if (!requestingCameraPermission && cameraRequest != null) {
            cameraRequest.deny(); cameraRequest = null;
        }
        if (web != null) { web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>{if(v.srcObject)v.srcObject.getTracks().forEach(t=>t.stop());})", null); web.onPause(); }
        android.webkit.CookieManager.getInstance().flush();
        super.onPause();
    }
    @Override protected void onStop() {
        // Denies any waiting request, even one waiting on the permission prompt.
        if (cameraRequest != null) { cameraRequest.deny(); cameraRequest = null; }
        requestingCameraPermission = false;
        super.onStop();
    }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onDestroy() {
        if (cameraRequest != null) { cameraRequest.deny(); cameraRequest = null; }
        // web is set to null, so later goBack, refresh and scan-result paths see no WebView.
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
