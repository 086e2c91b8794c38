/*
 * Shows one push message as a dialog-style activity over a transparent window. onCreate binds the
 * views, builds a PushMessage from the intent extras and passes it to renderPush. renderPush puts
 * non-empty H and L content into a WebView; for other types it fills a native card with title,
 * body, optional image and up to two buttons styled from PushConfig. Any web navigation other than
 * the close URL, or the second button, sends a dismiss broadcast carrying the original extras to
 * the receiver class named in PushConfig, then finishes. onPause and onResume pause and resume the
 * web view's timers, and onDestroy releases it.
 */
package kr.co.zenneza.zenneza;

import common.PushConfig;
import common.HtmlUtils;

import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.ImageLoader;

import cache.ImageCache;

import common.Logger;

import network.NetworkManager;

import message.PushMessage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tms.sdk.view.RoundedImageView;
import com.tms.sdk.view.RoundedLinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public class PushPopupActivity extends AppCompatActivity {
    /**
     * Set in onCreate and nulled in onDestroy. onPause, onResume and renderPush dereference it
     * without a check, so they rely on running between those two.
     */
    private WebView webView;
    private RelativeLayout overlayLayout;
    private LinearLayout container;
    /**
     * Custom view that rounds its corners when drawing; renderPush gives it the configured dialog
     * color and a corner-style background.
     */
    private RoundedLinearLayout roundedContainer;
    private TextView bodyView;
    private TextView titleView;
    private Button firstButton, secondButton;
    private RoundedImageView imageView;
    private RelativeLayout imageContainer;
    private ProgressBar progressBar;

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that this exit animation replaces the default one. The
        // close paths in this class all go through finish.
        this.overridePendingTransition(R.anim.tms_fadein_circle, R.anim.tms_fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Window features must be requested before setContentView, which runs further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.overridePendingTransition(R.anim.tms_fade_in, R.anim.tms_fadein_circle);

        // The framework and AppCompat action bars are separate objects, so each is hidden if
        // present.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // In full-screen mode the popup also shows over the lock screen, dismisses the keyguard
        // and keeps the screen on. renderPush reads the same setting to pick the overlay tint.
        if (PushConfig.isFullScreen(getApplicationContext())) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The layout must be inflated before the lookups below, which would otherwise return null.
        setContentView(R.layout.m_default_dialog);

        webView = findViewById(R.id.tms_webview);
        overlayLayout = findViewById(R.id.layer);
        container = findViewById(R.id.tms_container);
        roundedContainer = findViewById(R.id.tms_linear_rounded_layer);
        imageContainer = findViewById(R.id.tms_header_layer);
        titleView = findViewById(R.id.tms_title);
        bodyView = findViewById(R.id.tms_body);
        firstButton = findViewById(R.id.tms_btn_main);
        secondButton = findViewById(R.id.tms_btn_second);
        imageView = findViewById(R.id.tms_image);
        progressBar = findViewById(R.id.tms_progress_bar);

        Bundle bundle = getIntent().getExtras();
        PushMessage pushMsg = new PushMessage(bundle);
        Logger.trace("onCreate) DefaultDialog Payloads " + pushMsg);
        renderPush(pushMsg);

        // Cookies are accepted, including third-party cookies for this web view; onPageFinished
        // flushes them to storage.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy webview to release memory
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearView();
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.trace("onNewIntent)");
        // The running popup is closed and a new instance is started with the new intent's extras,
        // so a newer push replaces the one on screen instead of being delivered to it.
        finish();
        Intent i = new Intent(getApplicationContext(), PushPopupActivity.class);
        i.putExtras(intent);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        Logger.trace("onResume)");
        super.onResume();
        try {
            // WebView.onResume is invoked through reflection. If that fails, the error is only
            // logged and the timers are still resumed.
            WebView.class.getMethod("onResume").invoke(webView);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Logger.error(e.toString());
        }
        webView.resumeTimers();
    }

    /**
     * Sends the dismiss action with this popup's extras to the configured receiver class, then closes the popup.
     */
    private void sendDismissBroadcast() {
        String action = PushConfig.getDismissAction(getApplicationContext());
        String className = PushConfig.getReceiverClassName(getApplicationContext());
        try {
            // The receiver class is resolved by name. If it is not found, nothing is broadcast,
            // but the popup still finishes.
            Class cls = Class.forName(className);
            // The explicit component limits delivery to that class, and the popup's extras are
            // forwarded unchanged. With no extras, requireNonNull throws before finish is reached.
            Intent intent = new Intent(getApplicationContext(), cls).putExtras(Objects.requireNonNull(getIntent().getExtras()));
            intent.setAction(action);
            sendBroadcast(intent);
        } catch (ClassNotFoundException e) {
            Logger.error(e.getMessage());
        }
        finish();
    }

    /**
     * Closes the popup when the first button is clicked.
     */
    private void onCloseClicked(View view) {
        // Unlike the second button, this closes the popup without sending the dismiss broadcast.
        finish();
    }

    /**
     * Registered on the card when outside-touch dismissal is on, so taps on the card are consumed
     * there instead of reaching the overlay behind it.
     */
    private static void ignoreClick(View view) {
        // ignore clicks on the popup itself
    }

    private static void onOverlayClicked(View view) {
        // consumes clicks outside of the popup
    }

    /**
     * Triggers when the second button is clicked.
     */
    private void onActionClicked(View view) {
        sendDismissBroadcast();
    }

    /**
     * Types H and L take the web view path and return early. Every other type, such as P, gets the
     * native card, whose buttons, colors, corner style and image come from PushConfig and the
     * message.
     */
    private void renderPush(PushMessage pushMsg) {

        String msgType = pushMsg.type;
        if ("H".equals(msgType) || "L".equals(msgType)) {

            // Null or empty content leaves only the native container visible, and title and body
            // are not filled from the message on this path.
            if (!TextUtils.isEmpty(pushMsg.content)) {
                container.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
                webView.clearView();
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptEnabled(false);
                webView.getSettings().setTextZoom(100);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setGeolocationEnabled(true);
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                // setSafeBrowsingEnabled exists from API 26 (O), hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    webView.getSettings().setSafeBrowsingEnabled(true);
                }

                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.setWebViewClient(new WebViewClient() {
                    // Shared reveal step that hides the progress bar and shows the web view. The
                    // WebChromeClient below has an identical copy, triggered by progress reaching
                    // 100.
                    private void showWebView() {
                        getProgressBar().setVisibility(View.GONE);
                        getWebView().setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Logger.debug("webview onPageFinished()" + " ");
                        runOnUiThread(() -> showWebView());
                        // flush writes the accepted cookies to persistent storage once the page
                        // has loaded.
                        CookieManager.getInstance().flush();
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                        super.onReceivedError(view, request, error);
                        Logger.debug("webView onReceivedError()");

                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        Logger.debug("webView onReceivedHttpError()");
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger.debug("webview shouldOverrideUrlLoading()" + " url : " + url);

                        if ("exampleapp://close.example".equals(url)) {
                            finish();
                        } else {
                            dismiss(PushPopupActivity.this);
                        }
                        return true;

                    }
                });

                webView.setWebChromeClient(new WebChromeClient() {
                    private void showWebView() {
                        getProgressBar().setVisibility(View.GONE);
                        getWebView().setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        if (newProgress >= 100) {
                            runOnUiThread(() -> showWebView());
                        }
                    }
                });

                // Only L content starting with "http" (which includes https) is loaded as a URL. H
                // content, or L content such as "<p>Hi</p>", is rendered as inline HTML.
                if ("L".equals(msgType) && pushMsg.content.startsWith("http")) {
                    String url = pushMsg.content;
                    webView.loadUrl(url);
                } else {
                    titleView.setVisibility(View.GONE);
                    bodyView.setVisibility(View.GONE);
                    String content = pushMsg.content;
                    content = stripDensityDpi(content);
                    // Inline HTML is given a fixed base URL, against which relative links resolve.
                    webView.loadDataWithBaseURL("tms://pms.example/", content, "text/html", "utf-8", null);
                }
            } else {
                // no content to show in the web view
                container.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
            }
            // This return keeps web-view messages out of the native styling below.
            return;
        }

        container.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // The progress bar stays up until the image response arrives; it is hidden further down
        // when there is no image URL.
        progressBar.setVisibility(View.VISIBLE);

        // TextView.setTextSize(float) interprets the value in sp.
        titleView.setTextSize(PushConfig.getTitleTextSize(getApplicationContext()));
        titleView.setTextColor(PushConfig.getTitleTextColor(getApplicationContext()));
        bodyView.setTextSize(PushConfig.getMessageTextSize(getApplicationContext()));
        bodyView.setTextColor(PushConfig.getMessageTextColor(getApplicationContext()));

        // An empty or missing label hides the button. The first button only closes, while the
        // second sends the dismiss broadcast.
        if (TextUtils.isEmpty(PushConfig.getLeftButtonText(getApplicationContext()))) {
            firstButton.setVisibility(View.GONE);
        } else {
            firstButton.setVisibility(View.VISIBLE);
            firstButton.setText(PushConfig.getLeftButtonText(getApplicationContext()));
            firstButton.setTextColor(PushConfig.getLeftButtonTextColor(getApplicationContext()));
            // MULTIPLY tints the button's existing background with the configured color instead of
            // replacing it.
            firstButton.getBackground().setColorFilter(PushConfig.getLeftButtonBackgroundColor(getApplicationContext()), PorterDuff.Mode.MULTIPLY);
            firstButton.setOnClickListener(this::onCloseClicked);
        }

        if (TextUtils.isEmpty(PushConfig.getRightButtonText(getApplicationContext()))) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setVisibility(View.VISIBLE);
            secondButton.setText(PushConfig.getRightButtonText(getApplicationContext()));
            secondButton.setTextColor(PushConfig.getRightButtonTextColor(getApplicationContext()));
            secondButton.getBackground().setColorFilter(PushConfig.getRightButtonBackgroundColor(getApplicationContext()), PorterDuff.Mode.MULTIPLY);
            secondButton.setOnClickListener(this::onActionClicked);
        }

        // When outside-touch dismissal is off, the overlay's listener is removed. When it is on,
        // the card consumes its own taps, so only taps outside it reach onOverlayClicked.
        if (PushConfig.isDismissOnOutsideTouch(getApplicationContext())) {
            container.setOnClickListener(PushPopupActivity::ignoreClick);
            overlayLayout.setOnClickListener(PushPopupActivity::onOverlayClicked);
        } else {
            overlayLayout.setOnClickListener(null);
        }

        // Full-screen mode tints the overlay black at alpha 0x20 (32 of 255, about 13%); otherwise
        // window dimming is turned off.
        if (PushConfig.isFullScreen(getApplicationContext())) {
            overlayLayout.setBackgroundColor(Color.parseColor("#20000000"));
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (PushConfig.useShadow(getApplicationContext())) {
            container.setTranslationZ(16f);
        }

        if (HtmlUtils.isHtml(pushMsg.title)) {
            // FROM_HTML_MODE_LEGACY needs API 24, but the check is strictly greater, so API 24
            // itself still uses the one-argument overload.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                titleView.setText(Html.fromHtml(pushMsg.title, Html.FROM_HTML_MODE_LEGACY));
            } else {
                titleView.setText(Html.fromHtml(pushMsg.title));
            }
        } else {
            titleView.setText(pushMsg.title);
        }

        if (HtmlUtils.isHtml(pushMsg.body)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                bodyView.setText(Html.fromHtml(pushMsg.body, Html.FROM_HTML_MODE_LEGACY));
            } else {
                bodyView.setText(Html.fromHtml(pushMsg.body));
            }
        } else {
            bodyView.setText(pushMsg.body);
        }

        roundedContainer.setBackgroundColor(PushConfig.getDialogBackgroundColor(getApplicationContext()));

        // Style 1 gives square corners and style 2 rounds them. Any other value logs and returns
        // before image loading, which leaves the progress bar visible.
        if (1 == PushConfig.getCornerStyle(getApplicationContext())) {
            container.setBackgroundResource(R.drawable.tms_shape_corner_square);
            GradientDrawable boxBackground = new GradientDrawable();
            GradientDrawable imageBackground = new GradientDrawable();
            boxBackground.setCornerRadius(0);
            imageBackground.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            roundedContainer.setBackground(boxBackground);
            imageView.setBackground(imageBackground);
        } else if (2 == PushConfig.getCornerStyle(getApplicationContext())) {
            container.setBackgroundResource(R.drawable.tms_shape_corner_round);
            GradientDrawable boxBackground = new GradientDrawable();
            GradientDrawable imageBackground = new GradientDrawable();
            // These radii are raw pixels, unlike the 16 dp default inside RoundedLinearLayout. The
            // image rounds only its top-left and top-right corners, since the first four array
            // values are those two corners' x and y radii.
            boxBackground.setCornerRadius(16);
            imageBackground.setCornerRadii(new float[]{16, 16, 16, 16, 0, 0, 0, 0});
            roundedContainer.setBackground(boxBackground);
            imageView.setBackground(imageBackground);
        } else {
            Logger.trace("unKnown CornerStyle..");
            return;
        }

        if (!TextUtils.isEmpty(pushMsg.imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            RequestQueue requestQueue = NetworkManager.getInstance().getRequestQueue();
            // Clears the whole cache of the shared request queue, not only this image's entry,
            // before a new ImageLoader with a fresh ImageCache fetches the image.
            requestQueue.getCache().clear();
            ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageCache());
            imageLoader.get(pushMsg.imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                    if (response == null) {
                        Logger.error("response is null");
                    }

                    if (response != null && response.getBitmap() != null) {
                        Logger.error("bitmap is  not null");
                        getImageView().setImageBitmap(response.getBitmap());
                    }
                    getImageView().setVisibility(View.VISIBLE);
                    getProgressBar().setVisibility(View.GONE);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the error is logged; the progress bar stays visible and the
                    // image view stays empty.
                    Logger.error("onErrorResponse:" + error.getMessage());
                }
            });
        } else {
            // Without an image URL the whole header, including the progress bar, is hidden.
            imageView.setVisibility(View.GONE);
            imageContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static entry point for the anonymous WebViewClient, which calls it with the enclosing
     * activity.
     */
    static void dismiss(PushPopupActivity act) {
        act.sendDismissBroadcast();
    }

    private WebView getWebView() {
        return webView;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private RoundedImageView getImageView() {
        return imageView;
    }

    private String stripDensityDpi(String message) {
        // Removes only the exact text ", target-densitydpi=device-dpi". For example,
        // "width=device-width, target-densitydpi=device-dpi" becomes "width=device-width", while
        // other spellings of the attribute pass through unchanged.
        if (message.indexOf("target-densitydpi") != -1) {
            message = message.replace(", target-densitydpi=device-dpi", "");
        }
        return message;
    }

}
