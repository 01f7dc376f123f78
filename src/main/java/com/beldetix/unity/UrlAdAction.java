/*
 * Holds the fields Gson fills from a JSON message payload.
 */
package com.beldetix.unity;

public class UrlAdAction {

    public String app_id = null;
    public String store_id = null;
    public String url;
    public String action;
    public float campaign_id;
}
