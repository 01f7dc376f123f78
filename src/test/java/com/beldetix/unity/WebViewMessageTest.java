/*
 * Checks how WebViewMessage splits a URL into scheme, path and query parameters, and what it
 * leaves null when there is no scheme.
 */
package com.beldetix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebViewMessageTest {
    @Test
    public void parsesSchemePathAndParams() {
        WebViewMessage message = new WebViewMessage("unityweb://shop/?item=a&flag&item=b&n=1");
        assertEquals("unityweb", message.Scheme);
        assertEquals("shop", message.Path);
        // The path loses its trailing slash. Repeated keys are joined with commas, and flag,
        // having no value, is left out, so two entries remain.
        assertEquals("a,b", message.Params.get("item"));
        assertEquals("1", message.Params.get("n"));
        assertEquals(2, message.Params.size());

        assertTrue(new WebViewMessage("unityweb://close").Params.isEmpty());
        // A value containing ':' and '/' comes back whole.
        assertEquals("https://example.com/a",
                new WebViewMessage("unityweb://open?url=https://example.com/a").Params.get("url"));
    }

    @Test
    public void ignoresTextWithoutScheme() {
        // With no scheme, Path and Params stay null rather than empty.
        assertNull(new WebViewMessage("close").Path);
        assertNull(new WebViewMessage("").Params);
    }
}
