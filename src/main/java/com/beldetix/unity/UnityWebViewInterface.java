/*
 * Serves as the Unity-facing entry point: one eagerly created instance forwards Unity's calls to a
 * single WebViewPlugin and skips calls that pass empty strings. Static fields hold state shared
 * with the client and the activity: the listener object name set by Init, the open
 * WebViewActivity, and the last view message. sendViewMessage parses a scheme URL into a
 * WebViewMessage and, on the UI thread, turns it into finishing the activity, a handler broadcast,
 * or a broadcast carrying the path, method, params and any JSON payload. Unity can read the last
 * message through PollMessages.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;

import com.beldetix.unity.Utils.ConstHelper;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityWebViewInterface {
    /**
     * Created during class initialization, so getInstance never returns null and its plugin exists
     * before any caller uses it.
     */
    private static UnityWebViewInterface webViewInterface = new UnityWebViewInterface();

    /**
     * Set by WebViewActivity.onCreate; sendViewMessage finishes it on a "close" path and checks
     * its window focus.
     */
    public static Activity webViewActivity;

    /**
     * Target object for every UnitySendMessage here and in UnityWebViewClient; it stays null until
     * Init runs.
     */
    public static String ListenerName;

    public static UnityPlayer unityPlayerEngine;

    public WebViewPlugin webviewInstance = null;

    /**
     * Holds the last formatted view message until PollMessages clears it.
     */
    public static String lastMessage;

    public static Activity _getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static UnityWebViewInterface getInstance() {
        return webViewInterface;
    }

    /*
    * Default Constructor
    * */
    public UnityWebViewInterface() {
        webviewInstance = new WebViewPlugin();
    }

    /*
    *   WarmUp, function.
    * */
    public static void WarmUp() {
        WebViewPlugin.WarmUp();
    }

    /*
     * Initialize the webViewBrowser.
     * Sets up the listener and passes the configuration to the plugin
     * */
    public void Init(String gameObject, int left, int top, int right, int bottom, boolean transparent) {
        if (webviewInstance != null) {
            // Stored before the plugin is initialised, so callbacks raised during plugin setup
            // already have a target.
            ListenerName = gameObject;
            webviewInstance.Init(gameObject, left, top, right, bottom, transparent);
        }
    }

    /*
     *  Show base webview
     * */
    public void Show() {
        if (webviewInstance != null) {
            webviewInstance.Show();
        }
    }

    /*
     *
     *  Show, overloaded function,
     *  Allow user to apply a url to be loaded as always.
     * */
    public void Show(String url) {
        if (webviewInstance != null && !url.isEmpty()) {
            webviewInstance.Show(url);
        }
    }

    /*
     *  Hide base webview
     * */
    public void Hide() {
        if (webviewInstance != null) {
            webviewInstance.Hide();
        }
    }

    /*
     *  Load a url request for the webView.
     * */
    public void LoadUrl(String url) {
        if (webviewInstance != null && !url.isEmpty()) {
            webviewInstance.LoadUrl(url);
        }
    }

    public void Clear() {
        if (webviewInstance != null) {
            // Clearing loads about:blank, which UnityWebViewClient deliberately excludes from
            // LoadComplete notifications.
            webviewInstance.LoadUrl("about:blank");
        }
    }

    /* Register custom URL scheme */
    public void AddUrlScheme(String gameObject, String scheme) {
        if (!scheme.isEmpty() && webviewInstance != null) {
            webviewInstance.AddUrlScheme(scheme);
        }
    }

    /* Remove custom URL scheme */
    public void RemoveUrlScheme(String gameObject, String scheme) {
        if (!scheme.isEmpty() && webviewInstance != null) {
            webviewInstance.RemoveUrlScheme(scheme);
        }
    }

    public void SetBGColor(String hexColor) {
        if (!hexColor.isEmpty() && webviewInstance != null) {
            webviewInstance.setBGColor(hexColor);
        }
    }

    public void LoadHTML(String htmlStringContent) {
        if (!htmlStringContent.isEmpty() && webviewInstance != null) {
            webviewInstance.LoadHTML(htmlStringContent);
        }
    }

    public void LoadCustomErrorMessage(String htmlStringContent) {
        if (!htmlStringContent.isEmpty() && webviewInstance != null) {
            webviewInstance.setErrorPageHtml(htmlStringContent);
        }
    }

    public String Encode(String msg) {
        if (!msg.isEmpty()) {
            try {
                byte[] bytePayload = msg.getBytes("UTF-8");
                // Base64.DEFAULT inserts line breaks and a trailing newline, so "hi" becomes
                // "aGk=\n".
                return Base64.encodeToString(bytePayload, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // An empty input or an encoding failure both yield an empty string.
        return "";
    }

    public void AddUrlHandler(String path, String action) {
        // The first action registered for a path wins; later calls with the same path are ignored.
        if (!webviewInstance.UrlHandlers.containsKey(path)) {
            webviewInstance.AddUrlHandler(path, action);
        }
    }

    public static void sendMessage(final String methodName, final String parameters) {
        Activity currentActivity = _getUnityActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread like the client's own sends; ListenerName must be set by
                // Init first.
                UnityPlayer.UnitySendMessage(UnityWebViewInterface.ListenerName, methodName, parameters);
            }
        });
    }

    public static void sendViewMessage(final String methodName, final String parameters) {
        try {
            Activity currentActivity = _getUnityActivity();
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String viewMessage = lastMessage = String.format("%s@%s@%s", ListenerName, methodName, parameters);
                    Intent intent = new Intent(ConstHelper.WEBVIEW_ONMESSAGE_INTENT);
                    WebViewPlugin webViewPlugin = UnityWebViewInterface.getInstance().webviewInstance;
                    WebViewMessage msg = new WebViewMessage(parameters);
                    Log.d(ConstHelper.TAG, "Message Parse: " + msg.Method + " " + msg.Path);
                    String payLoadData = "";
                    /* Check para count */
                    if (msg.Params.isEmpty() && msg.Path.length() > 50) {
                        try {
                            byte[] msgAsBase64Encoded = URLDecoder.decode(msg.Path).getBytes("UTF-8");
                            byte[] data = Base64.decode(msgAsBase64Encoded, Base64.DEFAULT);
                            payLoadData = new String(data, "UTF-8");
                            Log.d(ConstHelper.TAG, "WebViewMSGParse: " + payLoadData);
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure abandons the message without any broadcast.
                            return;
                        } catch (IllegalArgumentException e) {
                            /* not Base64 text: handled as a plain path */
                        }
                    }
                    // Only text that parses as a JSON object or array becomes the JsonPayload
                    // extra that WebViewActivity acts on.
                    boolean isJson = !payLoadData.isEmpty() && isJson(payLoadData);
                    if (isJson) {
                        intent.putExtra("JsonPayload", payLoadData);
                    }
                    intent.putExtra("MessagePath", msg.Path);
                    intent.putExtra("MessageMethod", msg.Method);
                    intent.putExtra("MessageParams", msg.Params);
                    /* Without a json body, handle the close path or a registered url handler */
                    if (!isJson) {
                        /* End Activity if close path found */
                        if (msg.Path.equals("close")) {
                            webViewActivity.finish();
                            return;
                        }
                        /* Route found for path, broadcast its handler action */
                        else if (webViewPlugin.UrlHandlers.containsKey(msg.Path)) {
                            String handlerAction = webViewPlugin.UrlHandlers.get(msg.Path);
                            Intent localIntent = new Intent(handlerAction);
                            // A registered path sends only the handler's action as a new
                            // broadcast; the message broadcast and the Unity notification are
                            // skipped.
                            _getUnityActivity().sendBroadcast(localIntent);
                            Log.d("UNITYLOGTEST", "run: " + msg.Path);
                            return;
                        }
                    }
                    _getUnityActivity().sendBroadcast(intent);
                    // Unity is also told directly, through a fixed object name, when the web view
                    // window lacks focus.
                    if (!webViewActivity.hasWindowFocus()) {
                        UnityPlayer.UnitySendMessage("UnityWebViewListener", "OnViewMessage", viewMessage);
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    public static String PollMessages() {
        // Returns null before any message is stored and "" once the message has been read, so each
        // message is returned once.
        String toSend = lastMessage;
        lastMessage = "";
        return toSend;
    }

    public static UnityPlayer getRootFramelayout() {
        FrameLayout content = _getUnityActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // Assumes the first child of the content view is the UnityPlayer; the cast fails
        // otherwise.
        return (UnityPlayer) content.getChildAt(0);
    }

    public static boolean isJson(String str) {
        try {
            // Tries an object first, then an array, so "[1]" fails as an object but passes as an
            // array.
            new JSONObject(str);
        } catch (JSONException jsonException) {
            try {
                new JSONArray(str);
            } catch (JSONException er) {
                return false;
            }
        }
        return true;
    }
}
