/*
 * Watches page loads in the plugin's WebView and reports them to the Unity object named by
 * UnityWebViewInterface.ListenerName. A finished load of a real page sends LoadComplete "1" after
 * 200 ms, while a load error sends "0" and passes control to the plugin's error handling. A
 * navigation whose URL starts with a registered scheme followed by "://" is kept from loading and
 * is forwarded to the plugin as a message. The activity and the plugin are read once, when the
 * client is built, from UnityPlayer and the shared interface instance.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

public class UnityWebViewClient extends WebViewClient {
    private final String TAG = "[unitywebview][a]";
    /**
     * Captured at construction, so callbacks keep using this activity even if
     * UnityPlayer.currentActivity later points elsewhere.
     */
    private final Activity unityActivity = UnityPlayer.currentActivity;
    private final WebViewPlugin webViewPlugin = UnityWebViewInterface.getInstance().webviewInstance;

    public UnityWebViewClient() {
        super();
        Log.d(TAG, "UnityWebViewClient: Listener Name:" + UnityWebViewInterface.ListenerName);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /* Only call when not blank or a data url */
                if (!url.equals("about:blank") && !url.startsWith("data")) {
                    /* Notify the load has completed after an extra 200ms delay */
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(UnityWebViewInterface.ListenerName, "LoadComplete", "1");
                        }
                    }, 200);
                }
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UnityWebViewInterface.ListenerName, "LoadComplete", "0");
                webViewPlugin.OnPageError();
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (canResponseDefinedScheme(url)) {
            Log.d(TAG, "shouldOverrideUrlLoading: Forwarding message to unity " + url);
            webViewPlugin.onSendMessageReceived(url);
            // Returning true stops the WebView from loading the URL; returning false lets it load
            // normally.
            return true;
        }
        return false;
    }

    boolean canResponseDefinedScheme(String url) {
        Log.d(TAG, "canResponseDefinedScheme: Checking url scheme for a match");
        Iterator<String> iterator = webViewPlugin.getSchemes().iterator();
        while (iterator.hasNext()) {
            String scheme = iterator.next();
            if (url.startsWith(scheme + "://")) {
                Log.d(TAG, "Found url match scheme: " + url);
                return true;
            }
        }
        Log.d(TAG, "canResponseDefinedScheme: Couldn't locate a match");
        return false;
    }
}
