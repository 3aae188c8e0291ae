/*
 * Static helper that turns HTML text into a data URL a browser can load without fetching anything.
 */
package au.com.bravitro.trademax.client.widget.browser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JXBrowserSupport {

    private JXBrowserSupport() {
        // Static class.
    }

    /**
     * The UTF-8 bytes are Base64-encoded, so any characters survive; a null html throws
     * NullPointerException.
     */
    public static String htmlToDataUrl(String html) {
        String base64Html = Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
        return "data:text/html;charset=utf-8;base64," + base64Html;
    }
}
