/*
 * Hosts the portal website in a WebView above three buttons that open other screens, and keeps the
 * page inside that site: navigations, popups and downloads that leave the portal go through
 * external, which opens only https, mailto and sms links. Camera/microphone, geolocation and
 * file-chooser requests from the page are parked in fields while a dialog, runtime permission
 * request or picker activity runs. finishMediaPermission, finishLocation and finishFile each
 * answer their pending request once and then clear it. onRequestPermissionsResult and
 * onActivityResult route results back by request code. Each resume also runs a rate-limited
 * release check on a background executor that may offer a download dialog, and onDestroy refuses
 * every pending request.
 */
package com.norbelio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base URL for every page and API call; isPortal hard-codes the same host, so changing one
     * means changing the other.
     */
    private static final String SITE = "https://www.portal.example";
    private WebView web;
    /**
     * The page's pending file-chooser callback; it is non-null from onShowFileChooser until
     * finishFile answers it, and it must be answered exactly once.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The origin is kept with the callback so that a replaced or refused prompt is answered for
     * the origin that asked.
     */
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    /**
     * Camera/microphone request waiting on the dialog or on runtime permissions;
     * onPermissionRequestCanceled matches it by identity.
     */
    private PermissionRequest mediaPermission;
    /**
     * Capture intent held while the CAMERA permission request (code 105) is outstanding.
     */
    private Intent pendingCameraIntent;
    /**
     * grantMediaOnResume defers a media grant that arrives while paused; resumed mirrors
     * onResume/onPause; updateDialogVisible stops overlapping update prompts.
     */
    private boolean grantMediaOnResume, resumed, updateDialogVisible;
    /**
     * elapsedRealtime of the last update check in milliseconds; 0 means no check has run yet.
     */
    private long lastUpdateCheck;
    /**
     * A single worker runs update requests one at a time, off the UI thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService updates = Executors.newSingleThreadExecutor();
    /**
     * Content Uri handed to the camera app with read/write grants; while it is non-null,
     * onActivityResult treats the result as a capture.
     */
    private Uri cameraOutput;

    /**
     * A URL matches only with https, the portal host in any letter case, the default port and no
     * user info. An explicit :443 still matches, but port 8443 or a user@ part fails, and
     * Uri.parse("") fails because its scheme is null.
     */
    private boolean isPortal(Uri uri) {
        return "https".equals(uri.getScheme()) && "www.portal.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    /**
     * Portal paths starting with /download are sent out of the app so the system handles the file;
     * a null path stays in the app.
     */
    private boolean staysInApp(Uri uri) {
        return isPortal(uri) && (uri.getPath() == null || !uri.getPath().startsWith("/download"));
    }

    /**
     * Other schemes, including http, javascript and intent, are dropped silently; with no handling
     * app, only a toast is shown.
     */
    private void external(Uri uri) {
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"mailto".equals(scheme) && !"sms".equals(scheme)) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "No app is available to open that link.", Toast.LENGTH_LONG).show(); }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        web.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT; a height of 0 with weight 1 makes the WebView fill whatever space
        // the buttons below leave.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        Button nearby = new Button(this);
        nearby.setText("Nearby devices — offline chat");
        AppUi.menuButton(nearby);
        nearby.setOnClickListener(view -> startActivity(new Intent(this, NearbyActivity.class)));
        root.addView(nearby);
        Button safety = new Button(this);
        safety.setText("Safety monitoring");
        AppUi.menuButton(safety);
        safety.setOnClickListener(view -> startActivity(new Intent(this, SafetyActivity.class)));
        root.addView(safety);
        Button compass = new Button(this);
        compass.setText("Compass — offline directions");
        AppUi.menuButton(compass);
        compass.setOnClickListener(view -> startActivity(new Intent(this, CompassActivity.class)));
        root.addView(compass);
        setContentView(root);
        // Pads the WebView by the system window insets and returns them consumed, so they are not
        // dispatched any further.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        WebSettings s = web.getSettings();
        // Keeps the default user agent and appends an app token with its version.
        s.setUserAgentString(s.getUserAgentString() + " NorbeLioAndroid/1.7.4");
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // The page cannot load file: or content: URLs directly; files reach it only through the
        // checked chooser path.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        // With multiple windows on, window.open and target=_blank go to onCreateWindow instead of
        // replacing the current page.
        s.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept; third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false lets the WebView load portal pages itself; every other URL
                // returns true below and is never loaded here.
                if (staysInApp(uri)) return false;
                boolean checkout = "https".equals(uri.getScheme()) && "checkout.stripe.com".equalsIgnoreCase(uri.getHost());
                // Leaving the portal needs a user gesture, except for checkout redirects.
                if (request.isForMainFrame() && (request.hasGesture() || checkout)) external(uri);
                // Subframe navigations and main-frame ones without a gesture (other than checkout)
                // are blocked and not opened anywhere.
                return true;
            }
        });
        // Downloads are never fetched in the WebView; external passes only https, mailto and sms
        // on to other apps.
        web.setDownloadListener((url, userAgent, disposition, mime, length) -> external(Uri.parse(url)));
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Posts to the UI thread, where the dialog and web.getUrl must run.
                runOnUiThread(() -> {
                    // Camera and microphone are only offered to portal pages under /media.
                    if (!isPortal(request.getOrigin()) || web.getUrl() == null
                            || !Uri.parse(web.getUrl()).getPath().startsWith("/media")) { request.deny(); return; }
                    // Any resource other than audio or video capture, such as protected media IDs,
                    // denies the whole request.
                    for (String resource : request.getResources()) {
                        if (!resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                && !resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) { request.deny(); return; }
                    }
                    // A new request replaces any earlier pending one, which is denied first so
                    // that it still gets an answer.
                    finishMediaPermission(false);
                    mediaPermission = request;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Allow selected camera/microphone sharing?")
                            .setMessage("Allow the resources you selected for this private call or recording. Selected participants can receive your media after accepting. Leave or stop recording to turn capture off.")
                            .setPositiveButton("Allow selected resources", (d, which) -> {
                                ArrayList<String> ask = new ArrayList<>();
                                for (String resource : request.getResources()) {
                                    // Audio maps to RECORD_AUDIO and everything else (only video
                                    // after the check above) maps to CAMERA. If nothing is missing
                                    // the request is granted now; otherwise code 104 continues in
                                    // onRequestPermissionsResult.
                                    String permission = resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                            ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
                                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) ask.add(permission);
                                }
                                if (ask.isEmpty()) finishMediaPermission(true);
                                else requestPermissions(ask.toArray(new String[0]), 104);
                            })
                            .setNegativeButton("Deny", (d, which) -> finishMediaPermission(false))
                            .setOnCancelListener(d -> finishMediaPermission(false))
                            .show();
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // The identity check keeps a cancel for an older, already answered request from
                // denying the current one.
                if (mediaPermission == request) finishMediaPermission(false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open is answered with null first, so every callback gets
                // exactly one answer.
                if (fileCallback != null) finishFile(null);
                // Only single-file open mode on a portal page is served; anything else gets null
                // (cancel) at once, and true is returned because the callback was already used.
                if (!isPortal(Uri.parse(view.getUrl() == null ? "" : view.getUrl())) || params.getMode() != FileChooserParams.MODE_OPEN) {
                    callback.onReceiveValue(null); return true;
                }
                fileCallback = callback;
                try {
                    Intent picker;
                    if (params.isCaptureEnabled()) {
                        // The ClipData and grant flags give the camera app read/write access to
                        // the new Uri; finishFile revokes them.
                        cameraOutput = CaptureProvider.create(MainActivity.this);
                        picker = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
                        picker.setClipData(ClipData.newRawUri("Item picture", cameraOutput));
                        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        // On /media pages the allowed list is audio and video, elsewhere images;
                        // setType is broad and EXTRA_MIME_TYPES narrows it.
                        boolean media = Uri.parse(view.getUrl()).getPath().startsWith("/media");
                        picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(media ? "*/*" : "image/*");
                        picker.putExtra(Intent.EXTRA_MIME_TYPES, media ? new String[]{"video/webm", "video/mp4", "audio/webm", "audio/mp4", "audio/ogg", "audio/mpeg"}
                                : new String[]{"image/jpeg", "image/png", "image/webp", "image/heic", "image/heif"});
                    }
                    // Without CAMERA the intent is parked under code 105; otherwise the picker
                    // starts under code 102.
                    if (params.isCaptureEnabled() && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        pendingCameraIntent = picker;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 105);
                    } else startActivityForResult(picker, 102);
                } catch (Exception e) {
                    // Any failure, such as no matching activity or a provider error, cancels the
                    // chooser and shows a toast.
                    finishFile(null);
                    Toast.makeText(MainActivity.this, "Camera or photo picker unavailable. Try Choose photo in your browser.", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView parent, boolean dialog, boolean gesture, Message resultMsg) {
                // Returning false without a user gesture refuses the popup.
                if (!gesture) return false;
                // The popup only forwards its first navigation and is then destroyed.
                WebView popup = new WebView(MainActivity.this);
                // The popup gets the same file, content and mixed-content limits as the main
                // WebView.
                popup.getSettings().setAllowFileAccess(false); popup.getSettings().setAllowContentAccess(false);
                popup.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                        Uri u = request.getUrl();
                        // The first main-frame navigation loads in the main WebView if it stays in
                        // the app, or goes to external otherwise. The popup is destroyed either
                        // way, including for subframe navigations.
                        if (request.isForMainFrame() && staysInApp(u)) web.loadUrl(u.toString());
                        else if (request.isForMainFrame()) external(u);
                        v.destroy(); return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                // The popup is handed to the parent through the transport, and sending the message
                // binds the new window.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Non-portal origins are refused without a prompt; retain is false, so nothing is
                // remembered.
                if (!isPortal(Uri.parse(origin))) { callback.invoke(origin, false, false); return; }
                // An older pending prompt is refused before it is replaced.
                if (locationCallback != null) locationCallback.invoke(locationOrigin, false, false);
                locationCallback = callback; locationOrigin = origin;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Share approximate location?")
                        .setMessage("Location sharing is optional. Search centers are not saved to your profile. Submitted report pins follow the post’s audience. On Nearby users, coordinates are rounded and shared with verified members only after you explicitly save visibility for 24 hours. You can enter an approximate public location instead.")
                        .setPositiveButton("Allow", (d, which) -> {
                            // Only coarse location is asked for; code 101 completes in
                            // onRequestPermissionsResult.
                            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) finishLocation(true);
                            else requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                        })
                        .setNegativeButton("Not now", (d, which) -> finishLocation(false))
                        .setOnCancelListener(d -> finishLocation(false))
                        .show();
            }
        });
        if (getIntent().getBooleanExtra("open_safety", false)) web.loadUrl(SITE + "/safety");
        else web.loadUrl(SITE + "/");
    }

    /**
     * The grant only holds if the main WebView is still on a portal page when the answer is given.
     * With retain false, the WebView asks again next time.
     */
    private void finishLocation(boolean granted) {
        if (locationCallback != null) {
            locationCallback.invoke(locationOrigin, granted && isPortal(Uri.parse(web.getUrl() == null ? "" : web.getUrl())), false);
            locationCallback = null; locationOrigin = null;
        }
    }

    /**
     * Set on the UI thread before the task is submitted and cleared on the UI thread when it
     * reports back, so at most one check is in flight.
     */
    private boolean updateCheckRunning;

    // Checks for a newer release at most once every 15 seconds.
    private void checkForUpdate() {
        if (updateCheckRunning || updateDialogVisible) return;
        long now = SystemClock.elapsedRealtime();
        // A first check (lastUpdateCheck 0) always runs. With the last check at 100000 ms and now
        // at 110000, the gap is 10000, which is under 15000, so the check is skipped.
        if (now - lastUpdateCheck < 15_000 && lastUpdateCheck != 0) return;
        // The stamp is taken before the request, so a failed check also waits out the interval.
        lastUpdateCheck = SystemClock.elapsedRealtime();
        updateCheckRunning = true;
        updates.execute(() -> {
            int versionCode = 0; String versionName = "";
            HttpsURLConnection connection = null;
            try {
                // Redirects are off and only 200 is accepted. Every failure leaves versionCode 0,
                // which the UI step drops for any installed code of 0 or more.
                connection = (HttpsURLConnection) new URL(SITE + "/api/v1/app-release").openConnection();
                connection.setConnectTimeout(5000); connection.setReadTimeout(8000);
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (connection.getResponseCode() != 200) throw new IOException("Release unavailable");
                try (InputStream in = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The check runs before each write: at 15000 bytes, a 2048-byte read gives
                        // 17048 > 16384 and aborts the check.
                        if (body.size() + read > 16384) throw new IOException("Release too large");
                        body.write(buffer, 0, read);
                    }
                    // Expects an "android" object with an int "version_code" and a string
                    // "version"; a missing key throws and ends as code 0.
                    JSONObject release = new JSONObject(body.toString("UTF-8")).getJSONObject("android");
                    versionCode = release.getInt("version_code");
                    versionName = release.getString("version");
                    // The name must be three dot-separated groups of 1–5 digits, such as 2.10.3;
                    // any other form zeroes the code, so the dialog title only ever shows that
                    // form.
                    if (!versionName.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) versionCode = 0;
                }
            } catch (Exception e) {
                versionCode = 0;
            } finally { if (connection != null) connection.disconnect(); }
            final int latest = versionCode; final String name = versionName;
            // The flag is cleared first, so a later resume can check again even when this result
            // shows nothing.
            runOnUiThread(() -> {
                updateCheckRunning = false;
                if (!resumed || isFinishing() || isDestroyed() || updateDialogVisible) return;
                try {
                    // Only a release code strictly above the installed versionCode continues.
                    if (latest <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) return;
                } catch (PackageManager.NameNotFoundException ignore) { return; }
                // "Later" stores the release code and time. The same code at 23 hours is still
                // suppressed, at 25 hours it shows again, and a higher code shows at once.
                SharedPreferences memory = getSharedPreferences("app-updates", MODE_PRIVATE);
                // A dismissed release stays quiet for a day.
                if (memory.getInt("dismissed_code", 0) == latest && System.currentTimeMillis()
                        - memory.getLong("dismissed_at", 0) < 86_400_000L) return;
                // Set before show and cleared by the dismiss listener, which runs after either
                // button and after a cancel.
                updateDialogVisible = true;
                new AlertDialog.Builder(this)
                        .setTitle("NorbeLio " + name + " is available")
                        .setMessage("Website features update automatically when you reopen the app. This release also updates Android features. Download it and open the APK to update your existing app—do not uninstall. Android will ask you to confirm installation; your app data stays in place.")
                        .setPositiveButton("Download update", (d, which) -> external(Uri.parse(SITE + "/download/app")))
                        .setNegativeButton("Later", (d, which) -> memory.edit().putInt("dismissed_code", latest)
                                .putLong("dismissed_at", System.currentTimeMillis()).apply())
                        .setOnDismissListener(d -> updateDialogVisible = false)
                        .show();
            });
        });
    }

    /**
     * Camera grants are revoked however the chooser ends. The field is cleared before the callback
     * runs, so a re-entrant call cannot answer twice; null is passed on as cancel.
     */
    private void finishFile(Uri result) {
        if (cameraOutput != null) revokeUriPermission(cameraOutput, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraOutput = null;
        if (fileCallback != null) { ValueCallback<Uri[]> callback = fileCallback; fileCallback = null; callback.onReceiveValue(result == null ? null : new Uri[]{result}); }
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Only picker results with a waiting callback are handled; other request codes are ignored
        // here.
        if (request != 102 || fileCallback == null) return;
        Uri result = null;
        try {
            // In capture mode a successful result uses the Uri created earlier, whatever data
            // holds; a pick uses data.getData(); anything else yields null.
            Uri candidate = code == RESULT_OK && cameraOutput != null ? cameraOutput
                    : (code == RESULT_OK && data != null ? data.getData() : null);
            // Only content Uris are accepted, and only while the WebView is still on a portal
            // page.
            if (candidate == null || !isPortal(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))
                    || !"content".equals(candidate.getScheme())) { finishFile(null); return; }
            // A Uri under the capture authority is accepted only if it is exactly the current
            // capture target.
            if ("com.norbelio.app.capture".equals(candidate.getAuthority()) && !candidate.equals(cameraOutput)) { finishFile(null); return; }
            // The type comes from the ContentResolver, not from the file name.
            String type = getContentResolver().getType(candidate);
            boolean media = cameraOutput == null && Uri.parse(web.getUrl()).getPath().startsWith("/media");
            // The type must match the request. Picks on /media pages take audio or video; camera
            // captures and picks on other pages take images.
            if (type == null || !(media ? (type.startsWith("audio/") || type.startsWith("video/")) : type.startsWith("image/"))) { finishFile(null); return; }
            // Opened read-only just to read its size; an unknown size reports -1 and is rejected.
            try (ParcelFileDescriptor file = getContentResolver().openFileDescriptor(candidate, "r")) {
                // The file must report a size of 1 to 25,000,000 bytes.
                if (file != null && file.getStatSize() <= 25_000_000 && file.getStatSize() > 0) result = candidate; else { finishFile(null); return; }
            }
            finishFile(result);
        } catch (Exception e) { finishFile(null); }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Code 101 is the coarse-location request from the geolocation prompt.
        if (request == 101) finishLocation(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        if (request == 104) {
            // An empty results array, as after an interrupted request, counts as denied; every
            // permission must be granted.
            boolean allowed = results.length > 0;
            for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) allowed = false;
            if (!allowed) finishMediaPermission(false);
            else if (resumed) finishMediaPermission(true);
            else grantMediaOnResume = true;
        }
        if (request == 105) {
            // The parked intent is taken and cleared; denial or a missing intent cancels the
            // chooser.
            Intent picker = pendingCameraIntent; pendingCameraIntent = null;
            if (picker == null || results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) finishFile(null);
            else try {
                startActivityForResult(picker, 102);
            } catch (Exception e) { finishFile(null); }
        }
    }

    /**
     * The deferred flag and the field are cleared first, so each request is answered once. The
     * request is denied if refused, if the activity is finishing, or if the WebView left a portal
     * /media page. Runtime permissions are checked again before the exact requested resources are
     * granted.
     */
    private void finishMediaPermission(boolean granted) {
        grantMediaOnResume = false;
        PermissionRequest request = mediaPermission; mediaPermission = null;
        if (request == null) return;
        if (!granted || isFinishing() || web == null || web.getUrl() == null
                || !isPortal(Uri.parse(web.getUrl())) || !Uri.parse(web.getUrl()).getPath().startsWith("/media")) {
            request.deny();
            return;
        }
        for (String resource : request.getResources()) {
            String permission = resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { request.deny(); return; }
        }
        request.grant(request.getResources());
    }

    /**
     * Back walks the WebView history before leaving the activity.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onPause() {
        resumed = false;
        super.onPause();
        // Skipped while a media request is pending, because the runtime permission dialog also
        // pauses the activity.
        if (mediaPermission == null) web.evaluateJavascript("window.dispatchEvent(new Event('norbelio-hide'))", null);
        web.onPause();
        // Writes cookies to persistent storage whenever the activity pauses.
        CookieManager.getInstance().flush();
    }
    @Override protected void onResume() {
        // A deferred media grant completes only after resumed is true again.
        super.onResume(); resumed = true; if (grantMediaOnResume) finishMediaPermission(true);
        if (web != null) {
            web.onResume();
            // The resume event is only sent to portal pages.
            if (isPortal(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) web.evaluateJavascript("document.dispatchEvent(new Event('norbelio:resume'))", null);
        }
        // Runs on every resume; checkForUpdate applies the rate limit itself.
        checkForUpdate();
    }
    @Override protected void onDestroy() {
        resumed = false;
        // A check already running may still post its result, and the isDestroyed test then drops
        // it.
        updates.shutdownNow();
        // Pending location, media and file requests are all answered negatively before the WebView
        // is destroyed.
        finishLocation(false); finishMediaPermission(false); finishFile(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
