/*
 * Robolectric tests of MainActivity against PortalStandIn, which is started before each test and
 * reset after it. open builds the activity, finds its WebView and chrome client, and waits for the
 * release check. The helpers feed the activity link requests, permission prompts, file chooser
 * calls and activity results as the framework would, then read back what it loaded, evaluated or
 * started. Files serves another app's documents with chosen types and sizes. The tests cover link
 * routing, downloads, camera and microphone, location, file limits, pop-ups, release notices,
 * pause and back, and the screen buttons.
 */
package com.norbelio.app;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static android.webkit.PermissionRequest.*;
import static android.webkit.WebChromeClient.FileChooserParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.webkit.*;
import android.widget.Button;

import com.norbelio.portal.PortalStandIn;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * SITE is the portal origin the app treats as its own, and AWAY is a foreign one.
     */
    static final String SITE = "https://www.portal.example", AWAY = "https://away.example/";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    WebChromeClient chrome;
    /**
     * Grants, denials and geolocation answers are collected in the order they arrive.
     */
    List<Object> answers = new ArrayList<>();
    /**
     * Holds the file chooser result. It is reset to an empty array before each chooser, so a null
     * afterwards means the callback was given null.
     */
    Uri[] got;

    @Before public void start() throws Exception {
        PortalStandIn.start();
        // Registers Files under the test.files authority used by file.
        Robolectric.setupContentProvider(Files.class, "test.files");
        open(null);
    }

    @After public void stop() { PortalStandIn.reset(); }

    void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = CompassActivityTest.find(activity.getWindow().getDecorView(), WebView.class, null);
        chrome = shadowOf(web).getWebChromeClient();
        // Every activity built here waits for its first release check, so tests start from an
        // answered check.
        checked();
    }

    /** Waits for the release check started on resume to answer. */
    void checked() throws Exception {
        // waitFor polls until the activity's updateCheckRunning field reads false.
        TestSupport.waitFor(() -> !(boolean) ReflectionHelpers.getField(activity, "updateCheckRunning"));
    }

    void release() throws Exception {
        // Without this clock advance a resume shows no new notice, as newReleaseNotice checks, so
        // 15 seconds pass before the pause and resume.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        controller.pause().resume();
        checked();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has already been dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(Activity activity, String text) {
        return CompassActivityTest.find(activity.getWindow().getDecorView(), Button.class, text);
    }

    boolean sent(String event) {
        // Checks that the last script run in the page names the event in single quotes.
        return shadowOf(web).getLastEvaluatedJavascript().contains("'" + event + "'");
    }

    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The link the app opened outside. */
    String opened() {
        Intent intent = next();
        // Whatever was started must be a VIEW intent, and its data string is returned; null means
        // nothing was started.
        if (intent != null) assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent == null ? null : intent.getDataString();
    }

    boolean link(WebView view, String url, boolean main, boolean gesture) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            // A request without a tap is marked as a redirect, so the two flags are always
            // opposite here.
            public boolean isRedirect() { return !gesture; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /** Answers the permission request as Android does: by activity result. */
    String[] permit(Intent asking, int code, int... results) {
        // The names are read from the permission request intent. results are matched to them in
        // order, where 0 grants and -1 denies.
        String[] asked = asking.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request code tells which prompt asked, for example 104 for camera and microphone,
        // 101 for location and 105 for the photo capture.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).receiveResult(asking, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    void media(String origin, String... resources) {
        // Every grant or deny from the page's media request lands in answers.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add(Arrays.asList(granted)); }
            public void deny() { answers.add("denied"); }
        });
    }

    /** Opens the file chooser on the page; returns what the app started. */
    Intent choose(String page, int mode, boolean capture) {
        web.loadUrl(page);
        got = new Uri[0];
        chrome.onShowFileChooser(web, value -> got = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // Returns the intent the app started, or null when it answered the chooser without
        // starting anything.
        return next();
    }

    Uri[] answer(Intent picker, Uri data) {
        // Only the data URI is returned; the test reads got to see what the page received.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(data));
        return got;
    }

    /** A file of that size, as content://test.files/type/subtype/name. */
    Uri file(String type, long size) throws Exception {
        // setLength gives the file its size without writing any bytes. The type travels in the
        // first two path segments, which Files.getType joins back together.
        File file = File.createTempFile("file", null, activity.getCacheDir());
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(size); }
        return Uri.parse("content://test.files/" + type + "/" + file.getName());
    }

    /** Another app's files; with a query, a closed descriptor: no size (-1), as from a pipe. */
    public static class Files extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1); }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
            // A URI with any query gets an already closed descriptor, so its size cannot be read.
            try { if (uri.getQuery() != null) file.close(); } catch (IOException e) { throw new AssertionError(e); }
            return file;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Starts at the portal root. Then Safety and Choose friends hand a new MainActivity an intent
     * that loads the safety page.
     */
    @Test public void opensThePortal() throws Exception {
        assertEquals(SITE + "/", shadowOf(web).getLastLoadedUrl());
        button(activity, "Safety").performClick();
        SafetyActivity safety = Robolectric.buildActivity(SafetyActivity.class, next()).create().get();
        button(safety, "Choose friends").performClick();
        open(shadowOf(safety).getNextStartedActivity());
        assertEquals(SITE + "/safety", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void linksAndDownloads() {
        // A same-site link without a tap stays in the WebView. Download pages, foreign sites,
        // mailto and sms links that are tapped open outside.
        assertFalse(link(web, SITE + "/posts/1", true, false));
        for (String url : List.of(SITE + "/download/app", AWAY, "mailto:a@b.example", "sms:+1555")) {
            assertTrue(link(web, url, true, true));
            assertEquals(url, opened());
        }
        // A download started by the page is opened outside as a link.
        shadowOf(web).getDownloadListener().onDownloadStart(AWAY + "a.pdf", "", "", "application/pdf", 1);
        assertEquals(AWAY + "a.pdf", opened());
    }

    @Test public void linkFilterBranches() {
        // Look-alikes of the portal are foreign sites.
        for (String url : List.of("https://checkout.stripe.com/c/1", "https://www.portal.example:8443/", "https://x@www.portal.example/")) {
            assertTrue(link(web, url, true, !url.contains("checkout")));
            assertEquals(url, opened());
        }
        // The cases here are a foreign link without a tap, a tapped one outside the main frame, an
        // untapped checkout link outside the main frame, and plain http to the portal's host. Each
        // is handled by the app and none opens.
        Object[][] dropped = {{AWAY, true, false}, {AWAY, false, true}, {"https://checkout.stripe.com/c/1", false, false},
                {"http://www.portal.example/", true, true}};
        for (Object[] l : dropped) {
            assertTrue(link(web, (String) l[0], (boolean) l[1], (boolean) l[2]));
            assertNull(Arrays.toString(l), opened());
        }
    }

    @Test public void cameraAndMicrophone() {
        // The first request comes from the portal root, the second from a foreign origin, and the
        // third from the media page with an extra MIDI resource. All three are denied without a
        // dialog. On the media page a plain request raises a dialog; the first attempt is denied
        // when camera is refused, and the second is granted once both permissions are given.
        String[] both = {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        media(SITE, both);
        web.loadUrl(SITE + "/media/call");
        media(AWAY, both);
        media(SITE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX);
        assertNull(dialog());
        media(SITE, both);
        click(dialog(), BUTTON_POSITIVE);
        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA}, permit(next(), 104, 0, -1));
        media(SITE, both);
        click(dialog(), BUTTON_POSITIVE);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        permit(next(), 104, 0, 0);
        assertEquals(List.of("denied", "denied", "denied", "denied", List.of(both)), answers);
    }

    @Test public void attachesAFileOrPhoto() throws Exception {
        // On the profile page the picker asks for images only, and a 25,000,000-byte photo is
        // accepted. The media page asks for any type and takes a one-byte audio file.
        Intent picker = choose(SITE + "/profile", MODE_OPEN, false);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", picker.getAction() + " " + picker.getType());
        Uri photo = file("image/png", 25_000_000);
        assertArrayEquals(new Uri[]{photo}, answer(picker, photo));
        picker = choose(SITE + "/media/new", MODE_OPEN, false);
        assertEquals("*/*", picker.getType());
        Uri audio = file("audio/webm", 1);
        assertArrayEquals(new Uri[]{audio}, answer(picker, audio));
        // With capture on, each page first asks for permission 105 and then starts the camera with
        // an output URI. After one byte is written and the camera returns no data, that output URI
        // is what the page receives.
        for (String page : List.of("/profile", "/media/new")) {
            permit(choose(SITE + page, MODE_OPEN, true), 105, 0);
            Intent camera = next();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(1); }
            assertArrayEquals(page, new Uri[]{output}, answer(camera, null));
        }
    }

    @Test public void fileChooserChecks() throws Exception {
        // A capture file made and written outside any camera request is later offered as a pick,
        // and it must be refused.
        Uri old = CaptureProvider.create(activity);
        try (OutputStream out = activity.getContentResolver().openOutputStream(old)) { out.write(1); }
        assertNull(answer(choose(SITE + "/media/new", MODE_OPEN, false), file("image/png", 10)));
        // Each of these comes back null from the portal root: audio, 25,000,001 bytes (one over
        // the size accepted above), an empty file, a file of unknown size, the stray capture file
        // and a file URI.
        for (Uri pick : List.of(file("audio/webm", 10), file("image/png", 25_000_001), file("image/png", 0),
                Uri.parse(file("image/png", 10) + "?unsized"), old, Uri.parse("file:///sdcard/a.png"))) {
            assertNull(pick.toString(), answer(choose(SITE + "/", MODE_OPEN, false), pick));
        }
        // On a foreign page, or with multiple selection, nothing is started and the page gets null
        // at once.
        assertNull(choose(AWAY, MODE_OPEN, false));
        assertNull(got);
        assertNull(choose(SITE + "/", MODE_OPEN_MULTIPLE, false));
        assertNull(got);
    }

    @Test public void popUpsOpenedByATap() {
        // A pop-up without a user gesture is refused.
        assertFalse(chrome.onCreateWindow(web, false, false, Message.obtain()));
        for (String url : List.of(SITE + "/posts/2", AWAY)) {
            WebView.WebViewTransport transport = web.new WebViewTransport();
            assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
            // Links in a tapped pop-up go the same way as in the main view: the portal page loads
            // in the main WebView and the foreign one opens outside.
            assertTrue(link(transport.getWebView(), url, true, false));
        }
        assertEquals(SITE + "/posts/2", shadowOf(web).getLastLoadedUrl());
        assertEquals(AWAY, opened());
    }

    @Test public void approximateLocation() {
        // A foreign origin is denied without a dialog. The portal origin is allowed after the
        // dialog and the coarse location grant under code 101, and neither answer is retained.
        GeolocationPermissions.Callback callback = (o, allow, retain) -> answers.add(o + " " + allow + " " + retain);
        chrome.onGeolocationPermissionsShowPrompt(AWAY, callback);
        assertNull(dialog());
        chrome.onGeolocationPermissionsShowPrompt(SITE + "/", callback);
        click(dialog(), BUTTON_POSITIVE);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, permit(next(), 101, 0));
        assertEquals(List.of(AWAY + " false false", SITE + "/ true false"), answers);
    }

    @Test public void newReleaseNotice() throws Exception {
        assertNull(dialog());
        // Publishes a newer release. The first resume comes without the clock advance and shows
        // nothing. The next check shows the notice, and Download opens the app download page.
        // After Not now the notice stays away until the stored dismissal is a day old.
        PortalStandIn.versionCode = 10800;
        PortalStandIn.versionName = "1.8.0";
        controller.pause().resume();
        checked();
        assertNull(dialog());
        release();
        assertEquals("NorbeLio 1.8.0 is available", shadowOf(dialog()).getTitle().toString());
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(SITE + "/download/app", opened());
        release();
        click(dialog(), BUTTON_NEGATIVE);
        release();
        assertNull(dialog());
        // App code reads the real wall clock, so the dismissal is dated a day back.
        SharedPreferences memory = activity.getSharedPreferences("app-updates", 0);
        memory.edit().putLong("dismissed_at", memory.getLong("dismissed_at", 0) - 86_400_000L).commit();
        release();
        assertNotNull(dialog());
    }

    @Test public void releaseAnswerChecks() throws Exception {
        // A beta name, a padded answer and a 302 status each leave the notice unshown.
        PortalStandIn.versionCode = 10800;
        PortalStandIn.versionName = "1.8.0-beta";
        release();
        assertNull(dialog());
        PortalStandIn.versionName = "1.8.0";
        PortalStandIn.padding = 17_000;
        release();
        assertNull(dialog());
        PortalStandIn.padding = 0;
        PortalStandIn.statusFor.put("/api/v1/app-release", 302);
        release();
        assertNull(dialog());
    }

    /**
     * Pause sends norbelio-hide and resume sends norbelio:resume. On a foreign page the last
     * script after resume is still the hide event. Back moves through the WebView history and
     * finishes the activity once none is left.
     */
    @Test public void pauseResumeAndBack() {
        controller.pause();
        assertTrue(sent("norbelio-hide"));
        controller.resume();
        assertTrue(sent("norbelio:resume"));
        web.loadUrl(AWAY);
        controller.pause().resume();
        assertTrue(sent("norbelio-hide"));
        shadowOf(web).pushEntryToHistory(SITE + "/a");
        shadowOf(web).pushEntryToHistory(SITE + "/b");
        activity.onBackPressed();
        assertEquals(SITE + "/a", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void buttonsOpenTheScreens() {
        // Each menu button starts the activity named after it plus Activity in the app package.
        for (String screen : List.of("Nearby", "Safety", "Compass")) {
            button(activity, screen).performClick();
            assertEquals("com.norbelio.app." + screen + "Activity", next().getComponent().getClassName());
        }
    }
}
