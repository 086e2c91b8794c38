/*
 * Shows a push message as a dialog-styled activity over whatever is on screen. onCreate sets up a
 * transparent window with no title, looks up every view into fields, and builds a PushMessage from
 * the launching intent's extras. It hands that message to bindContent, which applies PushConfig
 * styling and picks one of three bodies: a WebView, a remote image, or text alone. A button click
 * sends a broadcast to a configured receiver class, carrying the same extras, and then closes the
 * activity. The lifecycle overrides pause, resume and tear down the WebView, and a new intent
 * replaces this instance with a fresh one.
 */
package com.tms.sdk;

import common.NotificationBuilders;
import common.PushConfig;
import common.Logger;

import com.android.volley.toolbox.ImageLoader;

import cache.ImageCache;

import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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

import resource.Anims;
import resource.Drawables;
import resource.Layouts;
import resource.ViewIds;

import network.Callbacks;
import network.NetworkManager;

import message.PushMessage;

/**
 * Each view field is assigned once in onCreate before bindContent runs, and the listeners set
 * there read those fields later on the UI thread.
 */
public class DefaultDialog extends AppCompatActivity {
    /**
     * Full-screen layer behind the panel; clicking it closes the dialog only when outside-touch
     * dismissal is configured.
     */
    private RelativeLayout overlay;
    private LinearLayout contentPanel;
    private RoundedLinearLayout dialogBox;

    private RelativeLayout imageContainer;
    private TextView titleView;
    private TextView messageView;
    private Button leftButton;
    private Button rightButton;

    /**
     * Used by the web branch of bindContent and by every lifecycle override below; onDestroy sets
     * it to null.
     */
    private WebView webView;

    private RoundedImageView imageView;
    /**
     * Shown while a page or image loads, and hidden by whichever load callback reports completion
     * or failure.
     */
    private ProgressBar progressBar;

    /**
     * Removes the exact substring ", target-densitydpi=device-dpi". For example,
     * "width=device-width, target-densitydpi=device-dpi" becomes "width=device-width". A
     * target-densitydpi entry written any other way is left in place, and content without it is
     * returned unchanged.
     */
    private String stripDensityParam(final String content) {
        String ret = content;
        if(content.indexOf("target-densitydpi") != -1) {
            ret = content.replace(", target-densitydpi=device-dpi", "");
        }
        return ret;
    }

    /**
     * Applies styling from PushConfig, then fills the views from the message. Every setting is
     * read from PushConfig again at each call rather than kept in a field.
     */
    private void bindContent(PushMessage message) {
        titleView.setTextSize(PushConfig.getTitleTextSize(getApplicationContext()));
        titleView.setTextColor(PushConfig.getTitleTextColor(getApplicationContext()));

        messageView.setTextSize(PushConfig.getMessageTextSize(getApplicationContext()));
        messageView.setTextColor(PushConfig.getMessageTextColor(getApplicationContext()));

        // Null or empty button text hides the button entirely, so no click listener is attached to
        // it.
        if(TextUtils.isEmpty(PushConfig.getLeftButtonText(getApplicationContext()))) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(PushConfig.getLeftButtonText(getApplicationContext()));
            leftButton.setTextColor(PushConfig.getLeftButtonTextColor(getApplicationContext()));
            leftButton.getBackground().setColorFilter(PushConfig.getLeftButtonBackgroundColor(getApplicationContext()), PorterDuff.Mode.MULTIPLY);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String action = PushConfig.getLeftButtonAction(getApplicationContext());
                    String broadcastReceivers = PushConfig.getLeftButtonReceiver(getApplicationContext());

                    // The receiver is loaded by class name and addressed explicitly. The broadcast
                    // carries this activity's launch extras and the configured action, and the
                    // dialog closes whether or not the class was found.
                    if(!TextUtils.isEmpty(broadcastReceivers)) {
                        try {
                            Class<?> clz = Class.forName(broadcastReceivers);
                            Intent intent = new Intent(getApplicationContext(), clz);
                            intent.putExtras(getIntent().getExtras());
                            intent.setAction(action);
                            sendBroadcast(intent);
                        } catch(ClassNotFoundException e) {
                            Logger.debug("DefaultDialg left button click listener is not set or cannot found (" + broadcastReceivers + ")");
                        }
                    }
                    finish();
                }
            });
        }

        if(TextUtils.isEmpty(PushConfig.getRightButtonText(getApplicationContext()))) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(PushConfig.getRightButtonText(getApplicationContext()));
            rightButton.setTextColor(PushConfig.getRightButtonTextColor(getApplicationContext()));
            rightButton.getBackground().setColorFilter(PushConfig.getRightButtonBackgroundColor(getApplicationContext()), PorterDuff.Mode.MULTIPLY);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the left button: an explicit broadcast with the launch extras and
                    // the configured action, then finish.
                    String action = PushConfig.getRightButtonAction(getApplicationContext());
                    String broadcastReceivers = PushConfig.getRightButtonReceiver(getApplicationContext());
                    try {
                        Class<?> clz = Class.forName(broadcastReceivers);
                        Intent intent = new Intent(getApplicationContext(), clz);
                        intent.putExtras(getIntent().getExtras());
                        intent.setAction(action);
                        sendBroadcast(intent);
                    } catch(ClassNotFoundException e) {
                        Logger.debug("DefaultDialg right button click listener is not set or cannot found (" + broadcastReceivers + ")");
                    }
                    finish();
                }
            });
        }

        // When enabled, a tap on the overlay finishes the activity; otherwise any overlay listener
        // is cleared.
        if(PushConfig.isDismissOnOutsideTouch(getApplicationContext())) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // consume clicks on the panel so they do not reach the overlay
            contentPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        } else {
            overlay.setOnClickListener(null);
        }

        // With dimming on, the overlay itself is painted a translucent black. With it off, the
        // window's dim flag is cleared so nothing behind the dialog is darkened.
        if(PushConfig.useDimBackground(getApplicationContext())) {
            overlay.setBackgroundColor(Color.parseColor("#20000000"));
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Raising the panel on the Z axis makes it draw a shadow.
        if(PushConfig.useShadow(getApplicationContext())) {
            contentPanel.setTranslationZ(16.0f);
        }

        // Title and body pass through the shared formatter before display, so the shown text can
        // differ from the raw message fields.
        titleView.setText(NotificationBuilders.getInstance().format(message.title));
        messageView.setText(NotificationBuilders.getInstance().format(message.body));
        dialogBox.setBackgroundColor(PushConfig.getDialogBackgroundColor(getApplicationContext()));

        // Style 1 gives square corners and style 2 a radius of 16 on the box and on the first two
        // image radii. Any other value logs and returns here, so the image and web areas stay as
        // the layout defines them.
        if(1 == PushConfig.getCornerStyle(getApplicationContext())) {
            contentPanel.setBackgroundResource(Drawables.dialogBackgroundRect);
            dialogBox.setRadius(getApplicationContext(), 0);
            imageView.setRadii(0f, 0f, 0f, 0f);
        } else if(2 == PushConfig.getCornerStyle(getApplicationContext())) {
            contentPanel.setBackgroundResource(Drawables.dialogBackgroundRound);
            dialogBox.setRadius(getApplicationContext(), 16.0f);
            imageView.setRadii(16.0f, 16.0f, 0f, 0f);
        } else {
            Logger.warn("unKnown CornerStyle..");
            return;
        }

        // WEBVIEW or IMAGE
        if("H".equals(message.type) || "L".equals(message.type)) {
            // Empty content hides the whole media area, leaving only the title, message and
            // buttons.
            if(TextUtils.isEmpty(message.content)) {
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // Clearing cache, history and form data before each load keeps nothing from
                // earlier content in this view.
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
                webView.clearView();

                // -------------------------------------------------------------------
                // 웹뷰 설정
                // -------------------------------------------------------------------
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);

                // window size optimization
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);

                // Scripts in the loaded content do not run.
                webView.getSettings().setJavaScriptEnabled(false);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

                // Together with the clearCache call above, this makes each display fetch the
                // content fresh.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);

                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setLoadsImagesAutomatically(true);

                webView.getSettings().setAppCacheEnabled(false);
                webView.getSettings().setDomStorageEnabled(true);

                webView.getSettings().setGeolocationEnabled(true);

                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                // The Safe Browsing setter exists only from API 26, hence the version check.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    webView.getSettings().setSafeBrowsingEnabled(true);
                }
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                            }
                        });

                        // Writes cookies to persistent storage once the page has loaded.
                        CookieManager.getInstance().flush();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        Logger.debug("webview shouldOverrideUrlLoading() url : " + url);
                        return true;
                    }

                    @Override
                    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(webView, request, errorResponse);
                        Logger.debug("webView onReceivedHttpError()");
                    }

                    @Override
                    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(webView, request, error);
                        Logger.debug("webView onReceivedError()");
                    }
                });

                webView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onProgressChanged(WebView view, final int progress) {
                        super.onProgressChanged(view, progress);
                        // Either this callback or onPageFinished can hide the spinner first. Both
                        // set the same state, so running twice is harmless.
                        if(progress >= 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    webView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });

                // "L" content starting with "http" (which also matches "https") is loaded as a
                // URL. Any other content, including "L" content without that prefix, is loaded as
                // inline HTML with a fixed base URL that relative links resolve against. Title and
                // message are hidden in both cases.
                if("L".equals(message.type) && message.content.startsWith("http")) {
                    titleView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    String url = message.content;
                    webView.loadUrl(url);
                } else {
                    titleView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    String html = stripDensityParam(message.content);
                    webView.loadDataWithBaseURL("tms://dialog.example/", html, "text/html", "utf-8", null);
                }
            }
        } else {
            // On the image path the spinner stays visible until a bitmap arrives or the request
            // fails.
            imageContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(message.imageUrl)) {
                imageView.setVisibility(View.VISIBLE);

                RequestQueue requestQueue = NetworkManager.getInstance().getRequestQueue();
                // Clearing the shared Volley cache makes the image come from the network again
                // instead of a stored copy.
                requestQueue.getCache().clear();
                ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageCache());
                imageLoader.get(message.imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, boolean immediate) {
                        // Volley's ImageLoader can call back at once with no bitmap when the image
                        // is not cached. Returning early keeps the spinner up until the real
                        // response arrives.
                        if(response == null || response.getBitmap() == null) {
                            return;
                        }
                        imageView.setImageBitmap(response.getBitmap());
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("onErrorResponse:" + Callbacks.getInstance(getApplicationContext()).getErrorMessage(error));
                        // On failure only the spinner is hidden; the image view stays visible but
                        // empty.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                // With no image URL the media area collapses, and only text and buttons remain.
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if(PushConfig.useTransitionAnimation(getApplicationContext())) {
            overridePendingTransition(Anims.dialogStay, Anims.dialogExit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which is why window setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(PushConfig.useTransitionAnimation(getApplicationContext())) {
            overridePendingTransition(Anims.dialogEnter, Anims.dialogStay);
        }

        if(getActionBar() != null) {
            getActionBar().hide();
        }

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // On the lock screen the window dismisses the keyguard, shows over it, and keeps the
        // screen on while visible.
        if(PushConfig.showOnLockScreen(getApplicationContext())) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Views must be looked up before bindContent, because it reads every view field.
        setContentView(Layouts.defaultDialog);

        overlay = findViewById(ViewIds.overlay);
        contentPanel = findViewById(ViewIds.contentPanel);
        dialogBox = findViewById(ViewIds.dialogBox);
        imageContainer = findViewById(ViewIds.imageContainer);

        titleView = findViewById(ViewIds.title);
        messageView = findViewById(ViewIds.message);
        leftButton = findViewById(ViewIds.leftButton);
        rightButton = findViewById(ViewIds.rightButton);

        webView = findViewById(ViewIds.webView);
        imageView = findViewById(ViewIds.imageView);
        progressBar = findViewById(ViewIds.progressBar);

        // The message is built from the launching intent's extras, and the button broadcasts later
        // forward those same extras.
        PushMessage message = new PushMessage(getIntent().getExtras());
        bindContent(message);

        // Cookie acceptance, including third-party cookies for this WebView, is configured after
        // bindContent has already started any load.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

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
        finish();

        Intent createIntent = new Intent(getApplicationContext(), DefaultDialog.class);
        createIntent.putExtras(intent);
        startActivity(createIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers acts on all WebViews in the process, not just this one; onResume resumes
        // them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // WebView.onResume is invoked reflectively
        try {
            WebView.class.getMethod("onResume").invoke(webView);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any reflection failure is printed and ignored, and the timers below are still
            // resumed.
            e.printStackTrace();
        }

        webView.resumeTimers();
    }
}
