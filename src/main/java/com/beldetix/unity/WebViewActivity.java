/*
 * Shows the plugin's single WebView full screen, reusing the FrameLayout and saved state that the
 * plugin keeps across activity instances. On creation it registers for message, close-display and
 * resume-display broadcasts, records itself on the plugin and on UnityWebViewInterface, attaches
 * the WebView and loads any "url" extra. Broadcasts with a JSON payload open a browser or a store
 * page, and other broadcasts reload the launch URL. The page state is saved into the plugin's
 * bundle on resume, pause and destroy.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.beldetix.unity.Utils.ConstHelper;
import com.google.gson.Gson;

public class WebViewActivity extends Activity {

    private FrameLayout frameLayout = null;

    private WebView webView = null;

    private Bundle webViewBundle;

    private boolean NeedsInit = false;

    private WebViewPlugin pluginInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ConstHelper.WEBVIEW_ONMESSAGE_INTENT);
        filter.addAction(ConstHelper.WEBVIEW_CLOSEDISPLAY_INTENT);
        filter.addAction(ConstHelper.WEBVIEW_RESUMEDISPLAY_INTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is registered as not exported, so only broadcasts from
            // this app reach it; onDestroy unregisters it.
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
        pluginInstance = UnityWebViewInterface.getInstance().webviewInstance;
        pluginInstance.webviewActivity = this;
        overridePendingTransition(0, 0);
        // True only for the first activity instance, since the static field is set right after and
        // never cleared here.
        if (UnityWebViewInterface.webViewActivity == null) NeedsInit = true;
        UnityWebViewInterface.webViewActivity = this;
        webView = pluginInstance.webView;
        // The plugin owns the WebView and its state bundle, so a new activity instance resumes the
        // same page.
        webViewBundle = pluginInstance.webViewState;
        /* Load previous state */
        if (pluginInstance.webViewState != null) webView.restoreState(webViewBundle);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

        frameLayout = pluginInstance.frameLayout;

        // The first instance builds the container and stores it on the plugin; later instances
        // reuse it.
        if (frameLayout == null) {
            frameLayout = new FrameLayout(this);
            frameLayout.setFocusable(true);
            frameLayout.setFocusableInTouchMode(true);

            try {
                frameLayout.removeView(webView);
            } catch (Exception ignored) {
            }

            frameLayout.addView(webView, frameLayoutParams);
            pluginInstance.frameLayout = frameLayout;
        } else {
            ViewGroup parentViewGroup = (ViewGroup) frameLayout.getParent();
            // A view can have only one parent, so the reused container is detached from the
            // previous activity before setContentView.
            parentViewGroup.removeView(frameLayout);
        }
        setContentView(frameLayout, frameLayoutParams);
        // The launch intent may name a page to open at once.
        if (getIntent().hasExtra("url")) {
            String openUrl = getIntent().getStringExtra("url");
            webView.loadUrl(openUrl);
        }

        hideSystemUI();
        frameLayout.requestFocus();
        webView.requestFocus();
    }

    /**
     * Back presses are swallowed without calling super, so the activity never closes through the
     * back button.
     */
    @Override
    public void onBackPressed() {

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("JsonPayload")) {
                String jsonPayload = intent.getStringExtra("JsonPayload");
                UrlAdAction urlAdAction = new Gson().fromJson(jsonPayload, UrlAdAction.class);
                if (urlAdAction.action.equals("browser")) {
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAdAction.url));
                    startActivity(openUrlIntent);
                } else if (urlAdAction.action.toLowerCase().equals("market")) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + urlAdAction.app_id));
                    startActivity(marketIntent);
                }
            } else if (getIntent().hasExtra("url")) {
                // A message without JSON reloads the URL this activity was started with, if any.
                String openUrl = getIntent().getStringExtra("url");
                webView.loadUrl(openUrl);
            }
        }
    };

    /**
     * On Activity resume, save page state.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The state is written into the plugin's bundle so it outlives this activity instance.
        webView.saveState(pluginInstance.webViewState);
        frameLayout.requestFocus();
        webView.requestFocus();
        hideSystemUI();
    }

    /**
     * On Activity pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        webView.saveState(pluginInstance.webViewState);
    }


    /**
     * Save page state and unregister the message receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.saveState(pluginInstance.webViewState);
        // Unregistration pairs with the registration in onCreate; a receiver left registered would
        // leak the activity.
        unregisterReceiver(messageReceiver);
    }

    private void prepareWindow() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    private static Intent getIntent(Context context, Class<?> t) {
        Intent intent = new Intent(context, t);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    void hideSystemUI() {
        // Sticky immersive mode hides the status and navigation bars; onCreate and onResume
        // reapply it after the activity regains the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
