/*
 * Receives broadcast intents but takes no action, since onReceive has an empty body.
 */
package com.beldetix.unity.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WebViewBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
