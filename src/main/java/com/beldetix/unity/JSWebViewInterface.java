/*
 * Passes strings from page JavaScript to one waiting consumer thread through a SynchronousQueue.
 */
package com.beldetix.unity;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.concurrent.SynchronousQueue;

//Our Web Browser Interface for Javascript Calls
    public class JSWebViewInterface {
        public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

        @JavascriptInterface
        public void PushMessage(String message) {
            Log.d("ContentValues", message);
            try {
                // put blocks the JavaScript bridge thread until another thread takes the message;
                // an interrupt drops the message after logging it.
                mMessageQueue.put(message);
            } catch (InterruptedException e) {
                Log.d("ContentValues", "Queueing error - " + e.getMessage());
            }
        }
    }
