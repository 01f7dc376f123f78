package com.beldetix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/*
 * Plays Unity's part, and no more: starts Unity's activity, calls the plugin as a game's C# script does,
 * and prints what Unity receives. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Sends Robolectric's captured log to standard output, so the stub UnityPlayer's
        // UnitySendMessage lines appear beside the printed result.
        ShadowLog.stream = System.out;
        // setup() runs onCreate, where the stub sets UnityPlayer.currentActivity, so this must
        // happen before any plugin call.
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        UnityWebViewInterface.WarmUp();
        UnityWebViewInterface plugin = UnityWebViewInterface.getInstance();
        plugin.Init("WebViewListener", 0, 0, 0, 0, false);
        plugin.Show("https://example.com/");
        // The start of the activity that Show asked for is posted, so it is recorded only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        // Android opens the WebViewActivity that Show asked for
        Intent shown = shadowOf(unity).getNextStartedActivity();
        Robolectric.buildActivity(WebViewActivity.class, shown).setup();

        // the web view reports a finished page, then a page follows a unityweb:// link
        WebView webView = plugin.webviewInstance.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "https://example.com/");
        // The tests expect LoadComplete 200 ms after onPageFinished, so a shorter idle would not
        // deliver it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        client.shouldOverrideUrlLoading(webView, "unityweb://hello?name=world");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("PollMessages: " + UnityWebViewInterface.PollMessages());
    }
}
