/*
 * Wraps an Android WebView for a Unity game: Unity-side calls create, configure, navigate, animate
 * and show or hide the view, and page-script messages go back to Unity. WarmUp must run first,
 * because it sets the static unityActivity through which nearly every call posts its work to the
 * UI thread. Init then queues the view's creation and, after it, an OnInit notice, so Unity hears
 * of init only once webView exists. Showing and hiding switch activities rather than views: Show
 * starts WebViewActivity for a result, and Hide brings UnityPlayerActivity forward. HTML for pages
 * and error pages arrives Base64-encoded and is decoded by getHtmlString.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.beldetix.unity.Utils.ConstHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

public class WebViewPlugin
{

    private static final String TAG = "ContentValues";

    /**
     * Static and assigned only by WarmUp, so every instance shares it and it stays null until
     * WarmUp has run.
     */
    private static Activity unityActivity;
    private JSWebViewInterface jsWebViewInterface;
    private Point ViewSize;
    private Point Position;
    public String LastUrl;
    /**
     * Holds already-decoded HTML; an empty string means no custom error page, and setErrorPageHtml
     * never stores an empty value.
     */
    public String ErrorPageHtml;
    public FrameLayout frameLayout;
    public WebView webView;
    public Bundle webViewState;
    /**
     * True from the start of animatedShow until its delayed reset; Show() and Hide() return early
     * while it is set.
     */
    private boolean isAnimating;
    private boolean useSafeDisplay;
    /**
     * Created by Init with "unityweb" already in it, so AddUrlScheme and RemoveUrlScheme need Init
     * to have run first.
     */
    public HashSet<String> Schemes;
    /**
     * Maps a path to an action; AddUrlHandler keeps the first action registered for a path.
     */
    public Hashtable<String, String> UrlHandlers;

    /**
     * setBGColor posts its work to this activity, so it must be assigned before setBGColor is
     * called.
     */
    public WebViewActivity webviewActivity;

    public WebViewPlugin(){
        LastUrl = "";
        ErrorPageHtml = "";
        frameLayout = null;
        webView = null;
        webViewState = null;
        isAnimating = false;
        useSafeDisplay = false;
        Log.i(TAG, "Unity web view initialized.");
    }

    public boolean UseCustomError()
    {
        return !ErrorPageHtml.isEmpty();
    }

    boolean getIsAnimating()
    {
        return isAnimating;
    }
    public static void WarmUp(){
        // The latch lets the caller block until the UI thread has drained everything queued before
        // this empty runnable; if the wait is interrupted, the stack trace is printed and the
        // method returns without waiting.
        final CountDownLatch latch = new CountDownLatch(1);
        unityActivity = _getUnityActivity();
        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                latch.countDown();
            }
        });
        try
        {
            latch.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "UnityWebView plugin initialized.");
    }
    public void Init(String gameObjectName, int x, int y, int width, int height, boolean useSafeDisplay)
    {
        ViewSize = new Point(width,height);
        Position = new Point(x, y);
        Schemes = new HashSet<String>();
        Schemes.add("unityweb");
        this.useSafeDisplay = useSafeDisplay;
        UrlHandlers = new Hashtable<String, String>();
        // CreateWebView only posts a runnable, so webView is still null when Init returns;
        // anything touching it must also be posted to the UI thread.
        CreateWebView();

        // after CreateWebView's runnable, so that OnInit comes once the web view is there
        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                UnityPlayer.UnitySendMessage(UnityWebViewInterface.ListenerName, "OnInit", "1");
            }
        });
    }

    /**
     * Returns the first direct child of v that is a SurfaceView, or null if none is; v must be a
     * ViewGroup, or the cast throws ClassCastException.
     */
    private View getUnitySurfaceView(View v){
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if(child instanceof ViewGroup){
                getUnitySurfaceView(child);
            }
            Log.d("APPNAME", child.toString());
            if (child instanceof SurfaceView) {
                return child;
            }
        }

        return null;
    }

    private void SetupWebViewClient(){

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setGeolocationEnabled(true);
        settings.setDisplayZoomControls(false);
        jsWebViewInterface = new JSWebViewInterface();
        // hand each message that a page script pushes on, as a link to a registered scheme is
        final JSWebViewInterface bridge = jsWebViewInterface;
        // The thread blocks on take() until the page posts a message, so it uses no CPU while
        // idle; it ends only when interrupted.
        Thread bridgeThread = new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    while (true) {
                        onSendMessageReceived(bridge.mMessageQueue.take());
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "JavaScript bridge stopped - " + e.getMessage());
                }
            }
        });
        // As a daemon it does not keep the process alive, since nothing shown ever interrupts it.
        bridgeThread.setDaemon(true);
        bridgeThread.start();
        // expose the JavaScript bridge to page scripts
        webView.addJavascriptInterface( jsWebViewInterface, "UnityInterface");

        webView.setWebChromeClient(new WebChromeClient());
        // Navigation callbacks go to UnityWebViewClient, and WebChromeClient supplies the default
        // handling of page UI such as dialogs.
        webView.setWebViewClient(new UnityWebViewClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // These setters exist only from API 16 on, hence the version check above 15.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        // Mixed-content mode is only settable from API 21 (Lollipop); older versions keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
    public void SetMargins(int left, int top, int right, int bottom){

       // The params are built on the calling thread and applied on the UI thread; if Init ran
       // before, CreateWebView's runnable is already queued, so webView exists by then.
       final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        layoutParams.setMargins(left,top,right,bottom);
        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){

                webView.setLayoutParams(layoutParams);
            }
        });

    }
    private void CreateWebView()
    {
        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){

                // This anonymous subclass claims every touch for itself, so scrolling inside the
                // page is not stolen by container views.
                webView = new WebView(unityActivity) {

                    @Override
                    public boolean onTouchEvent(MotionEvent ev) {
                        // keep parent views from intercepting touches on the web view
                        requestDisallowInterceptTouchEvent(true);
                        return super.onTouchEvent(ev);
                    }
                };

                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                // Runs on the UI thread right after assignment, so webView is non-null inside
                // SetupWebViewClient.
                SetupWebViewClient();
            }
        });
    }
    /**
     * Starts WebViewActivity with the URL as the "url" extra and request code 9; the inner post
     * runs after the outer runnable returns.
     */
    public void Show(final String url)
    {

        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                final Activity _unityActivity = _getUnityActivity();
                final Intent intent = new Intent(_unityActivity, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                _unityActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // Zero transition resources, together with FLAG_ACTIVITY_NO_ANIMATION, make
                    // the switch instant.
                    _unityActivity.overridePendingTransition(0, 0);
                    UnityPlayer.currentActivity.startActivityForResult(intent, 9);
                }
                });
            }
        });

    }

    /**
     * Unlike Show(String), this passes no "url" extra and uses request code 8, and it is a no-op
     * before the web view exists or while an animation runs.
     */
    public void Show()
    {
        if (webView == null)
            return;

        if (isAnimating){
            return;
        }

        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                final Activity _unityActivity = _getUnityActivity();
                final Intent intent = new Intent(_unityActivity, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                _unityActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                    _unityActivity.overridePendingTransition(0, 0);
                    _unityActivity.startActivityForResult(intent, 8);
                    }
                });
            }
        });
    }
    /**
     * Hides by starting UnityPlayerActivity in front, under the same guards as Show().
     */
    public void Hide()
    {
        if (webView == null)
            return;

        if (isAnimating)
            return;

        unityActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){

                Intent intent = new Intent(unityActivity, UnityPlayerActivity.class);
                unityActivity.startActivity(intent);
                unityActivity.overridePendingTransition(0,0);

            }
        });
    }
    public void LoadUrl (final String url)
    {
        // An empty URL is dropped on the calling thread, before anything is posted.
        if(!"".equals(url))
        {
            unityActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // The null check happens on the UI thread because that is where webView is
                    // assigned; LastUrl changes only when a load was actually issued.
                    if (webView != null) {
                        webView.loadUrl(url);
                        LastUrl = url;
                    }
                }
            });
        }

    }

    public void AddUrlScheme (final String scheme)
    {
        // Adding a scheme that is already present leaves the set unchanged.
        Schemes.add(scheme);
    }
    public void RemoveUrlScheme(final String scheme)
    {
        Schemes.remove(scheme);
    }

    private Point displaySize(){
        Display display = unityActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The duration is in seconds: 0.25f becomes 250 ms, which is both the animation length and the
     * delay before isAnimating is cleared. An unknown animationType starts an empty AnimationSet
     * and still locks Show and Hide for that time.
     */
    private void animatedShow(boolean show, boolean keepAlpha, final int from,
                              float duration, final String animationType){
        isAnimating = true;
        AnimationSet showAnimation = new AnimationSet(false);

        final int millis = (int)(duration * 1000);

        Animation animation = null;
        if(animationType.equals("Slide")) {
            animation = moveAnimation(show, from, millis);
        }else if(animationType.equals("Scale")){
            animation = scaleAnimation(show,from,millis);
        }

        if(animation != null) {
            showAnimation.addAnimation(animation);
        }
        webView.startAnimation(showAnimation);

        // The Handler binds to the calling thread's Looper, so animatedShow must be called from a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
                webView.clearAnimation();
            }
        }, millis);
    }

    /**
     * Offsets are whole display sizes, in pixels. On a 1080x1920 display, EDGE_TOP gives fromY =
     * -1920, so showing slides from (0,-1920) to (0,0) and hiding runs the same path in reverse.
     * NONE or an unlisted edge returns null, and animatedShow then adds nothing.
     */
    private Animation moveAnimation(boolean show, int from, int duration){
        if (from == ConstHelper.ANIMATION_EDGE_NONE) {
            return null;
        }

        int fromX = 0;
        int toX = 0;
        int fromY = 0;
        int toY = 0;
        Point displaySize = displaySize();
        if (from == ConstHelper.ANIMATION_EDGE_TOP) {
            fromY = -displaySize.y;
        } else if (from == ConstHelper.ANIMATION_EDGE_LEFT) {
            fromX = -displaySize.x;
        } else if (from == ConstHelper.ANIMATION_EDGE_BOTTOM) {
            fromY = displaySize.y;
        } else if (from == ConstHelper.ANIMATION_EDGE_RIGHT) {
            fromX = displaySize.x;
        } else {
            return null;
        }

        if (show) {
            Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
            // Fill-after keeps the view at the end position, which for a hide is off screen, until
            // animatedShow's clearAnimation.
            animation.setFillAfter(true);
            animation.setDuration(duration);
            return animation;
        } else {
            Animation animation = new TranslateAnimation(toX, fromX, toY, fromY);
            animation.setFillAfter(true);
            animation.setDuration(duration);
            return animation;
        }
    }

    /**
     * The pivot is in absolute pixels taken from the display size. On 1080x1920, BOTTOM_RIGHT
     * pivots at (1080,1920), and CENTER at (540,960) through integer division. An unlisted edge
     * other than NONE falls through to (0,0), the same as TOP_LEFT.
     */
    private Animation scaleAnimation(boolean show, int from, int duration){
        if (from == ConstHelper.ANIMATION_EDGE_NONE) {
            return null;
        }
        float fromX,toX;
        // Showing grows both axes from 0 to 1; hiding shrinks them from 1 to 0.
        fromX = show ? 0.0f : 1.0f;
        toX = show ? 1.0f : 0.0f;
        float fromY, toY;
        fromY = show ? 0.0f : 1.0f;
        toY = show ? 1.0f : 0.0f;

        float xPivot = 0.0f;
        float yPivot = 0.0f;
        Point displaySize = displaySize();
        if (from == ConstHelper.ANIMATION_EDGE_TOP_RIGHT) {
            xPivot = displaySize.x;
        } else if (from == ConstHelper.ANIMATION_EDGE_TOP_LEFT) {
            // no op
        } else if (from == ConstHelper.ANIMATION_EDGE_BOTTOM_RIGHT) {
            xPivot = displaySize.x;
            yPivot = displaySize.y;
        } else if (from == ConstHelper.ANIMATION_EDGE_BOTTOM_LEFT) {
            yPivot = displaySize.y;
        } else if (from == ConstHelper.ANIMATION_EDGE_CENTER) {
            xPivot = displaySize.x / 2;
            yPivot = displaySize.y / 2;
        }

        Animation animation = new ScaleAnimation(fromX,toX,fromY,toY,xPivot,yPivot);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        return animation;
    }

    private static Activity _getUnityActivity(){
        return UnityPlayer.currentActivity;
    }

    public HashSet<String> getSchemes(){
        return Schemes;
    }

    /**
     * Runs on the bridge thread, not the UI thread, and drops empty messages rather than
     * forwarding them.
     */
    public void onSendMessageReceived(String message){
        if(!message.isEmpty()) {
            UnityWebViewInterface.sendViewMessage("MessageReceived", message);
        }
    }

    public void setBGColor(final String color){
        // The color is pasted into the attribute as given, so it must already be a value the
        // bgcolor attribute accepts.
        final String page = "<html><head></head><body bgcolor=" + color +"></body></html>";
        webviewActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){

                webView.loadData(page, "text/html", "utf-8");
            }
        });
    }

    public void AddUrlHandler (final String path, final String action)
    {
        // A later call for an existing path is ignored rather than replacing the action.
        if(!UrlHandlers.containsKey(path))
            UrlHandlers.put(path, action);
    }

    public String getErrorPageHtml() {
        return ErrorPageHtml;
    }
    public void setErrorPageHtml(String errorPageHtml) {
        // Empty input or HTML that cannot be decoded leaves the previous ErrorPageHtml in place.
        if(!errorPageHtml.isEmpty()) {
            final String decodedHtml = getHtmlString(errorPageHtml);
            if (!decodedHtml.isEmpty()) {
                ErrorPageHtml = decodedHtml;
            } else {
                Log.d(TAG, "setErrorPageHtml: Problem decoding the passed error message html");
            }
        }
    }

    public void LoadHTML(final String html) {

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                // Decoding happens on the UI thread; plain HTML normally fails Base64 decoding and
                // yields the empty string, which is logged instead of loaded.
                final String decodedHtml = getHtmlString(html);

                if(!decodedHtml.isEmpty()) {
                    webView.loadData(decodedHtml, "text/html", "utf-8");
                }else{
                    Log.d(TAG, "Load Html: Error loading format make sure your sending plain html not encoded.");
                }
            }
        });



    }

    @NonNull
    public String getHtmlString(String html) {
        String decodedHtml = "";
        try {

            byte[] bytes = html.getBytes("UTF-8");
            byte[] bytesData = Base64.decode(bytes, Base64.DEFAULT);
            decodedHtml = new String(bytesData, "UTF-8");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return decodedHtml;
    }

    /**
     * With no custom error page set, the WebView's own error display stays unchanged.
     */
    public void OnPageError(){
        if(UseCustomError()){
            webView.loadData(ErrorPageHtml, "text/html", "utf-8");
        }
    }
}
