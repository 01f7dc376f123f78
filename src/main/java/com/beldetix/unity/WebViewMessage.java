package com.beldetix.unity;

import java.util.Hashtable;

public class WebViewMessage {
    public Hashtable Params;
    public String Scheme;
    public String Path;
    public String Method;

    /*
    * Reads the string and parses it into a data message.
    * */
    public WebViewMessage(String data) {
        if (!data.isEmpty()) ParseMessage(data);
    }

    private void ParseMessage(String data) {
        // The split limit of 2 keeps any later "://" inside the path part.
        String[] arrParams = data.split("://", 2);
        /* make sure that we have at least two entries if not ignore */
        if (arrParams.length >= 2) {
            Scheme = arrParams[0];
            /* split at the first :// only, so a path that contains :// again keeps it */
            String schemePath = arrParams[1];
            String[] paramsPath = schemePath.split("\\?");
            // "a/b/" becomes "a b", because each slash becomes a space and trim removes only the
            // ends.
            Path = paramsPath[0].replace('/', ' ').trim();
            Params = new Hashtable();
            /* if params are present, we have at least two entries */
            if (paramsPath.length > 1) {
                String[] queryList = paramsPath[1].split("\\&");
                for (String entry : queryList) {
                    // The limit of 2 keeps any "=" that appears inside a value.
                    String[] values = entry.split("\\=", 2);
                    /* check for valid key value */
                    if (values.length > 1 && !values[1].isEmpty()) {
                        String key = values[0];
                        /* check for duplicate keys */
                        if (Params.containsKey(key)) {
                            /* append to current value, comma separated */
                            String updated = ((String) Params.get(key)) + "," + values[1];
                            // Repeated keys build a comma-joined list in their original order.
                            Params.put(key, updated);
                        } else {
                            Params.put(key, values[1]);
                        }
                    }
                }
            }
        }
    }
}
