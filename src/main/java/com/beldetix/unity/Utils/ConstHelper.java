/*
 * Holds shared constants: integer codes naming an animation edge, a log tag, and intent action
 * strings.
 */
package com.beldetix.unity.Utils;

public class ConstHelper {
    /**
     * Edge codes run 0 to 9 without gaps: none, four sides, four corners, then center.
     */
    public static final int ANIMATION_EDGE_NONE = 0;
    public static final int ANIMATION_EDGE_TOP = 1;
    public static final int ANIMATION_EDGE_LEFT = 2;
    public static final int ANIMATION_EDGE_BOTTOM = 3;
    public static final int ANIMATION_EDGE_RIGHT = 4;
    public static final int ANIMATION_EDGE_TOP_RIGHT = 5;
    public static final int ANIMATION_EDGE_TOP_LEFT = 6;
    public static final int ANIMATION_EDGE_BOTTOM_RIGHT = 7;
    public static final int ANIMATION_EDGE_BOTTOM_LEFT = 8;
    public static final int ANIMATION_EDGE_CENTER = 9;

    /**
     * Log tag used by DeviceHelper.PrintDeviceInfo.
     */
    public static final String TAG = "[unitywebview][a]";

    /**
     * Broadcast intents match on the exact action string, so senders and filters must use these
     * values unchanged.
     */
    public static final String WEBVIEW_ONMESSAGE_INTENT = "com.beldetix.unity.NEW_MESSAGE_INTENT";
    public static final String WEBVIEW_SETCONTENT_INTENT = "com.beldetix.unity.SETCONTENT_DISPLAY";
    public static final String WEBVIEW_RESUMEDISPLAY_INTENT = "com.beldetix.unity.RESUMEEACTIVE_DISPLAY";
    public static final String WEBVIEW_CLOSEDISPLAY_INTENT = "com.beldetix.unity.CLOSEACTIVE_DISPLAY";
}
