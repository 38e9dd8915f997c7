/*
 * Shows a guide bundled as app assets inside a dialog-hosted WebView, with a fixed base stylesheet
 * plus guide.css injected before the closing head tag. show() reads both assets, locks down the
 * WebView settings, and installs a client that answers every resource request with an empty body
 * and cancels every navigation. Only qualifying HTTPS link taps are handed to an external
 * activity. The dialog owns the WebView: dismissing it stops and destroys the view. Any exception
 * on the way destroys a half-built view and shows a plain fallback message instead.
 */
package com.norbelio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Displays the guide already bundled in the APK in a hardened in-process WebView.
 * It has no bridge, storage, file/content access or network loading. Only explicit
 * taps on an allowlisted HTTPS link are handed to an ordinary browser.
 */
final class OfflineGuide {
    /**
     * Reads the whole asset into memory in 4096-byte chunks until read() returns -1, then decodes
     * it as UTF-8. Both streams are closed by try-with-resources, and an IOException from a
     * missing asset reaches show()'s catch.
     */
    private static String asset(Activity context, String name) throws IOException {
        try (InputStream input = context.getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void show(Activity activity) {
        WebView view = null;
        try {
            // String.replace swaps every occurrence, so the style block lands before each closing
            // head tag, and a page without one gets no injected styles. guide.css comes after the
            // base rules, so its rules win over them at equal specificity.
            String html =
                    asset(activity, "guide.html")
                            .replace(
                                    "</head>",
                                    "<style>body{margin:0;font-family:sans-serif;"
                                            + "font-size:16px;line-height:1.55;background:#f6faf9}"
                                            + "header{display:none}"
                                            + asset(activity, "guide.css")
                                            + "</style></head>");
            view = new WebView(activity);
            WebSettings settings = view.getSettings();
            // Scripts, DOM storage, file and content URLs and network fetches are all off, so the
            // page can only render the injected HTML and CSS.
            settings.setJavaScriptEnabled(false);
            settings.setDomStorageEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(true);
            settings.setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            view.setBackgroundColor(Color.WHITE);
            view.setWebViewClient(
                    new WebViewClient() {
                        // Returning a response instead of null keeps the WebView from fetching the
                        // resource itself.
                        @Override
                        public WebResourceResponse shouldInterceptRequest(
                                WebView view, WebResourceRequest request) {
                            // Block every subresource with an empty response.
                            return new WebResourceResponse(
                                    "text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(
                                WebView view, WebResourceRequest request) {
                            // Every navigation reaches this point, and the return true below
                            // cancels it whether or not the link is opened externally, so the
                            // WebView never leaves the guide.
                            Uri uri = request.getUrl();
                            String host = uri.getHost();
                            // Hosts are compared by exact string equality, so an unlisted
                            // subdomain is refused.
                            boolean primary =
                                    "www.nps.gov".equals(host)
                                            || "www.noaa.gov".equals(host)
                                            || "www.ngdc.noaa.gov".equals(host)
                                            || "www.seikowatches.com".equals(host)
                                            || "www.usgs.gov".equals(host)
                                            || "pubs.usgs.gov".equals(host)
                                            || "geodesy.noaa.gov".equals(host);
                            // A link opens externally only when it is a main-frame tap on HTTPS
                            // with no user info and the default or 443 port. For example, a tap on
                            // an allowlisted host at port 8443, or a navigation without a gesture,
                            // is silently dropped.
                            if (request.isForMainFrame()
                                    && request.hasGesture()
                                    && primary
                                    && "https".equals(uri.getScheme())
                                    && uri.getUserInfo() == null
                                    && (uri.getPort() == -1 || uri.getPort() == 443)) {
                                try {
                                    activity.startActivity(
                                            new Intent(Intent.ACTION_VIEW, uri));
                                } catch (ActivityNotFoundException ignored) {
                                    // No compatible browser; the guide remains available.
                                }
                            }
                            return true;
                        }
                    });
            view.loadDataWithBaseURL(
                    "https://offline-guide.example/",
                    html,
                    "text/html",
                    "utf-8",
                    null);
            AlertDialog dialog =
                    new AlertDialog.Builder(activity)
                            .setTitle("Offline directions guide")
                            .setView(view)
                            .setPositiveButton("Close", null)
                            .create();
            // This copy is needed because view is assigned twice and so cannot be captured by the
            // lambda.
            WebView guide = view;
            // Dismissal frees the WebView, so nothing may use it after the dialog closes.
            dialog.setOnDismissListener(
                    ignored -> {
                        guide.stopLoading();
                        guide.destroy();
                    });
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Keep Close and links clear of the status and navigation bars.
            // The content frame's original padding is extended by the system bar and cutout insets.
            final View dialogFrame = dialog.findViewById(android.R.id.content);
            // The frame's padding is captured once, outside the listener, so each inset dispatch
            // recomputes from it instead of stacking. With 16 px top padding and a 63 px status
            // bar, every pass sets 79, not 79 and then 142.
            if (dialogFrame != null) {
                final int left = dialogFrame
                        .getPaddingLeft();
                final int top = dialogFrame
                        .getPaddingTop();
                final int right = dialogFrame
                        .getPaddingRight();
                final int bottom = dialogFrame
                        .getPaddingBottom();
                dialogFrame.setOnApplyWindowInsetsListener(
                        (frame, insets) -> {
                            final int systemLeft;
                            final int systemTop;
                            final int systemRight;
                            final int systemBottom;
                            // API 30 and later read system bars plus display cutout through
                            // WindowInsets.Type, and older releases fall back to the system window
                            // inset getters.
                            if (Build.VERSION.SDK_INT >= 30) {
                                final Insets bars =
                                        insets.getInsets(
                                                WindowInsets.Type.systemBars()
                                                        | WindowInsets.Type.displayCutout());
                                systemLeft = bars.left;
                                systemTop = bars.top;
                                systemRight = bars.right;
                                systemBottom = bars.bottom;
                            } else {
                                systemLeft = insets.getSystemWindowInsetLeft();
                                systemTop = insets.getSystemWindowInsetTop();
                                systemRight = insets.getSystemWindowInsetRight();
                                systemBottom = insets.getSystemWindowInsetBottom();
                            }
                            frame.setPadding(
                                    left + systemLeft,
                                    top + systemTop,
                                    right + systemRight,
                                    bottom + systemBottom);
                            // The insets are returned unconsumed so child views still receive
                            // them.
                            return insets;
                        });
                dialogFrame.requestApplyInsets();
            }
        } catch (Exception ignored) {
            // Failures from a missing asset or from WebView creation land here. A view that was
            // already built is destroyed before the fallback message appears.
            if (view != null) view.destroy();
            new AlertDialog.Builder(activity)
                    .setMessage(
                            "Directions guide could not be opened. Use a physical map and compass.")
                    .setPositiveButton("Close", null)
                    .show();
        }
    }
}
