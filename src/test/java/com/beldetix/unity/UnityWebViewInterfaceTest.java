/*
 * Checks the plugin's jobs through the same calls a Unity script makes, and reads results from
 * Robolectric shadows. These are started activities and their request codes, the web view's last
 * URL or data, broadcast intents, and the "Unity" log lines the stub UnityPlayer writes for each
 * UnitySendMessage. The plugin instance, listener name, shown activity and message queue are
 * shared statics, so startUnity resets them before each test or they would leak from the one
 * before. Much of the plugin's work is posted to the main looper, so tests idle it before
 * asserting.
 */
package com.beldetix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.beldetix.unity.Utils.ConstHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

/* The plugin's jobs, called as Unity's scripts call them (../shared/jobs.md) */
@RunWith(RobolectricTestRunner.class)
public class UnityWebViewInterfaceTest {
    private static final String URL = "https://example.com/";

    private UnityPlayerActivity unity;
    private UnityWebViewInterface plugin;

    /**
     * A new stub activity per test also replaces UnityPlayer.currentActivity, and a new
     * WebViewPlugin drops the previous test's web view and schemes.
     */
    @Before
    public void startUnity() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        plugin = UnityWebViewInterface.getInstance();
        plugin.webviewInstance = new WebViewPlugin();
        UnityWebViewInterface.webViewActivity = null;
        // The result is ignored: one poll drains any leftover messages, since a drained queue
        // polls as an empty string.
        UnityWebViewInterface.PollMessages();
        UnityWebViewInterface.WarmUp();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView() {
        return plugin.webviewInstance.webView;
    }

    /**
     * Matches the stub's exact log text, so call must be gameObject.method(message) with no
     * spaces, e.g. Listener.OnInit(1).
     */
    private boolean unityReceived(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.equals("UnitySendMessage " + call)) return true;
        }
        return false;
    }

    /* Opens the WebViewActivity that the last Show asked for, as Android does */
    private WebViewActivity openShown(int requestCode) {
        // Runs the posted start first. The request code shows which Show path ran: 9 after
        // Show(url), 8 after Show() with no url.
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(requestCode, shown.requestCode);
        return Robolectric.buildActivity(WebViewActivity.class, shown.intent).setup().get();
    }

    private WebViewActivity initAndShow() {
        plugin.Init("Listener", 0, 0, 0, 0, false);
        plugin.Show(URL);
        return openShown(9);
    }

    /**
     * Calls the client as WebView would for a navigation. True means the plugin took the URL and
     * the page must not load it. The idle lets broadcasts and posted messages land.
     */
    private boolean followLink(String url) {
        boolean overridden = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        idle();
        return overridden;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /**
     * Plain Base64 of the UTF-8 bytes with no line breaks; encodeAndLoadHtml expects Encode to
     * give this plus a trailing newline.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void initCreatesWebViewWithBridgeAndClient() throws Exception {
        // Init runs on a background thread, as Unity scripts run off the UI thread.
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                plugin.Init("Listener", 0, 0, 0, 0, false);
            }
        });
        game.start();
        game.join();
        // Runs main-looper tasks one at a time, at most nine, and stops once OnInit(1) is logged,
        // so Show below runs right after OnInit and not after all posted work.
        for (int task = 0; task < 9 && !unityReceived("Listener.OnInit(1)"); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the game shows the web view as soon as OnInit arrives
        plugin.Show();
        openShown(8);
        // Init is expected to enable JavaScript, expose a JSWebViewInterface to pages as
        // UnityInterface, install UnityWebViewClient and add the unityweb scheme.
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView()).getJavascriptInterface("UnityInterface") instanceof JSWebViewInterface);
        assertTrue(shadowOf(webView()).getWebViewClient() instanceof UnityWebViewClient);
        assertEquals("Listener", UnityWebViewInterface.ListenerName);
        assertTrue(plugin.webviewInstance.getSchemes().contains("unityweb"));
        assertTrue(unityReceived("Listener.OnInit(1)"));
    }

    @Test
    public void showLoadsUrlAndReportsLoadComplete() {
        plugin.Init("Listener", 0, 0, 0, 0, false);
        // An empty url starts no activity.
        plugin.Show("");
        idle();
        assertNull(shadowOf(unity).getNextStartedActivity());

        plugin.Show(URL);
        openShown(9);
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());

        // about:blank and data: pages never give LoadComplete, even after a full second.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "about:blank");
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "data:text/html,x");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(unityReceived("Listener.LoadComplete(1)"));

        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), URL);
        // At 199 ms after onPageFinished LoadComplete(1) is not yet sent; one more millisecond
        // makes 200 and delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(unityReceived("Listener.LoadComplete(1)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(unityReceived("Listener.LoadComplete(1)"));
    }

    @Test
    public void showAgainHideAndMargins() {
        // Before Init, Show and Hide start nothing.
        plugin.Show();
        plugin.Hide();
        idle();
        assertNull(shadowOf(unity).getNextStartedActivity());

        initAndShow();
        FrameLayout frame = plugin.webviewInstance.frameLayout;
        // Showing again moves the same frame and web view into the new activity instead of
        // building new ones.
        plugin.Show();
        WebViewActivity again = openShown(8);
        ViewGroup content = again.findViewById(android.R.id.content);
        assertSame(frame, content.getChildAt(0));
        assertSame(webView(), frame.getChildAt(0));

        plugin.Hide();
        idle();
        // Hide returns to Unity by starting UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(unity).getNextStartedActivity().getComponent().getClassName());

        // Arguments are left, top, right, bottom, applied as the web view's margins.
        plugin.webviewInstance.SetMargins(1, 2, 3, 4);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView().getLayoutParams();
        assertEquals(1, margins.leftMargin);
        assertEquals(2, margins.topMargin);
        assertEquals(3, margins.rightMargin);
        assertEquals(4, margins.bottomMargin);
    }

    @Test
    public void loadUrlKeepsLastUrlAndClearLoadsBlank() {
        plugin.Init("Listener", 0, 0, 0, 0, false);
        plugin.LoadUrl(URL);
        // An empty url is ignored, so neither the web view nor LastUrl changes.
        plugin.LoadUrl("");
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(URL, plugin.webviewInstance.LastUrl);
        plugin.Clear();
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void encodeAndLoadHtml() {
        String html = "<p>Caf\u00e9</p>";
        // Encode of an empty string is empty, with no trailing newline.
        assertEquals(base64(html) + "\n", plugin.Encode(html));
        assertEquals("", plugin.Encode(""));

        plugin.Init("Listener", 0, 0, 0, 0, false);
        plugin.LoadHTML("");
        assertNull(shadowOf(webView()).getLastLoadData());
        plugin.LoadHTML(plugin.Encode(html));
        assertEquals(html, shadowOf(webView()).getLastLoadData().data);
        // Text that does not decode as Base64 leaves the last loaded data as it was.
        plugin.LoadHTML("<p style=\"color:red\">Hi</p>");
        assertEquals(html, shadowOf(webView()).getLastLoadData().data);
    }

    @Test
    public void setBGColorLoadsColouredPage() {
        initAndShow();
        // An empty colour loads nothing.
        plugin.SetBGColor("");
        idle();
        assertNull(shadowOf(webView()).getLastLoadData());
        plugin.SetBGColor("#00ff00");
        idle();
        assertEquals("<html><head></head><body bgcolor=#00ff00></body></html>",
                shadowOf(webView()).getLastLoadData().data);
    }

    @Test
    public void failedLoadShowsCustomErrorPage() {
        initAndShow();
        // Without a custom page, an error only reports LoadComplete(0) and loads no data.
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), -2, "host lookup", URL);
        assertTrue(unityReceived("Listener.LoadComplete(0)"));
        assertNull(shadowOf(webView()).getLastLoadData());

        // The custom page is given as Base64 and shown decoded on the next error.
        plugin.LoadCustomErrorMessage(base64("<h1>Offline</h1>"));
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), -2, "host lookup", URL);
        assertEquals("<h1>Offline</h1>", shadowOf(webView()).getLastLoadData().data);
    }

    @Test
    public void schemeLinksBecomeMessages() {
        WebViewActivity shown = initAndShow();
        plugin.AddUrlScheme("Listener", "game");
        // The empty scheme is not added, so two remain: unityweb from Init and game.
        plugin.AddUrlScheme("Listener", "");
        assertEquals(2, plugin.webviewInstance.getSchemes().size());

        String link = "game://shop?item=a&item=b";
        assertTrue(followLink(link));
        // Repeated item values are joined with commas: a,b.
        Intent message = broadcasts(ConstHelper.WEBVIEW_ONMESSAGE_INTENT).get(0);
        assertEquals("shop", message.getStringExtra("MessagePath"));
        assertEquals("a,b", ((Hashtable) message.getSerializableExtra("MessageParams")).get("item"));
        // Queued text is listener@MessageReceived@url. Polling empties the queue, so the next poll
        // gives "".
        assertEquals("Listener@MessageReceived@" + link, UnityWebViewInterface.PollMessages());
        assertEquals("", UnityWebViewInterface.PollMessages());
        assertTrue(unityReceived("UnityWebViewListener.OnViewMessage(Listener@MessageReceived@" + link + ")"));

        // with the window focused, Unity is not told
        shown.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // Focus is given by hand through the view root. While focused, the message is still queued
        // for PollMessages, as asserted below.
        idle();
        assertTrue(shown.hasWindowFocus());
        assertTrue(followLink("game://focused"));
        assertFalse(unityReceived("UnityWebViewListener.OnViewMessage(Listener@MessageReceived@game://focused)"));
        assertEquals("Listener@MessageReceived@game://focused", UnityWebViewInterface.PollMessages());

        plugin.RemoveUrlScheme("Listener", "game");
        // Once game is removed, neither its links nor ordinary URLs are overridden or broadcast,
        // so the count stays at the two earlier messages.
        assertFalse(followLink(link));
        assertFalse(followLink(URL));
        assertEquals(2, broadcasts(ConstHelper.WEBVIEW_ONMESSAGE_INTENT).size());
    }

    @Test
    public void closeLinkFinishesWebViewActivity() {
        WebViewActivity shown = initAndShow();
        // The close path finishes the shown activity.
        followLink("unityweb://close");
        assertTrue(shown.isFinishing());
    }

    @Test
    public void urlHandlerBroadcastsFirstActionForPath() {
        initAndShow();
        plugin.AddUrlHandler("shop", "com.game.OPEN_SHOP");
        // Only the first action registered for a path is broadcast, and a handled path sends no
        // ONMESSAGE broadcast.
        plugin.AddUrlHandler("shop", "com.game.OTHER");
        followLink("unityweb://shop");
        assertEquals(1, broadcasts("com.game.OPEN_SHOP").size());
        assertTrue(broadcasts("com.game.OTHER").isEmpty());
        assertTrue(broadcasts(ConstHelper.WEBVIEW_ONMESSAGE_INTENT).isEmpty());
    }

    private String adLink(String json) throws Exception {
        return "unityweb://" + URLEncoder.encode(base64(json), "UTF-8");
    }

    @Test
    public void adLinksOpenMarketOrBrowser() throws Exception {
        WebViewActivity shown = initAndShow();
        String market = "{\"action\":\"Market\",\"app_id\":\"com.game.sequel\",\"campaign_id\":7}";
        followLink(adLink(market));
        assertEquals(market, broadcasts(ConstHelper.WEBVIEW_ONMESSAGE_INTENT).get(0).getStringExtra("JsonPayload"));
        Intent opened = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.game.sequel", opened.getDataString());

        followLink(adLink("{\"action\":\"browser\",\"url\":\"https://example.com/offer\"}"));
        assertEquals("https://example.com/offer", shadowOf(shown).getNextStartedActivity().getDataString());
    }

    @Test
    public void jsonPayloadNeedsLongPathWithoutQueryHoldingJson() throws Exception {
        initAndShow();
        // Each link breaks one condition: a short path, a query after the path, decoded text that
        // is not JSON, and a long path that is not Base64 JSON. All four are still broadcast, none
        // with JsonPayload.
        followLink(adLink("{\"action\":\"market\"}"));
        followLink(adLink("{\"action\":\"browser\",\"url\":\"https://example.com/offer\"}") + "?k=v");
        followLink(adLink("not a json text, but long enough to pass fifty characters"));
        followLink("unityweb://" + "a".repeat(53));
        for (Intent message : broadcasts(ConstHelper.WEBVIEW_ONMESSAGE_INTENT)) {
            assertFalse(message.hasExtra("JsonPayload"));
        }
        assertEquals(4, broadcasts(ConstHelper.WEBVIEW_ONMESSAGE_INTENT).size());
    }

    @Test
    public void scriptBridgePushesMessages() throws Exception {
        initAndShow();
        final JSWebViewInterface bridge = (JSWebViewInterface) shadowOf(webView()).getJavascriptInterface("UnityInterface");
        // PushMessage runs off the main thread, as page script calls do. The timed join and the
        // isAlive check fail the test if the call blocks on the main looper.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                bridge.PushMessage("unityweb://level?n=3");
            }
        });
        page.start();
        page.join(3000);
        assertFalse(page.isAlive());

        String expected = "Listener@MessageReceived@unityweb://level?n=3";
        // The message reaches Unity through posted work, so the looper is idled every 10 ms for up
        // to 3 s until it is logged.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && !unityReceived("UnityWebViewListener.OnViewMessage(" + expected + ")"); Thread.sleep(10)) {
            idle();
        }
        assertEquals(expected, UnityWebViewInterface.PollMessages());
    }

    @Test
    public void sendMessageReachesUnityOnUiThread() throws Exception {
        plugin.Init("Listener", 0, 0, 0, 0, false);
        // Nothing reaches Unity until the main looper runs, which shows sendMessage posts to the
        // UI thread, addressed to the listener given to Init.
        Thread script = new Thread(new Runnable() {
            @Override
            public void run() {
                UnityWebViewInterface.sendMessage("OnScore", "42");
            }
        });
        script.start();
        script.join();
        assertFalse(unityReceived("Listener.OnScore(42)"));
        idle();
        assertTrue(unityReceived("Listener.OnScore(42)"));
    }

    @Test
    public void rootFrameLayoutAndJsonCheck() {
        ViewGroup content = unity.findViewById(android.R.id.content);
        // Expected to return the UnityPlayer the stub activity set as its content.
        UnityPlayer player = UnityWebViewInterface.getRootFramelayout();
        assertSame(content.getChildAt(0), player);

        assertTrue(UnityWebViewInterface.isJson("{\"a\":1}"));
        assertTrue(UnityWebViewInterface.isJson("[1,2]"));
        // Only objects and arrays count as JSON; a bare number does not.
        assertFalse(UnityWebViewInterface.isJson("42"));
        assertFalse(UnityWebViewInterface.isJson("plain text"));
    }
}
