package com.bravevex.confluence.plugin.rmsis;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import stubs.confluence.ConfluenceHost;
import stubs.rmsis.RMsisServer;

/** Starts the RMsis and Confluence stand-ins in-process on free ports and reads their answers. */
class Hosts {
    static final String DATA = "stubs/rmsis-data.json";
    /**
     * Set on first call and kept for the whole run, so tests on the shared host see each other's
     * page links and created requirements.
     */
    private static String shared;

    /** The host that most tests share, linked to its own RMsis stand-in. */
    static synchronized String shared() throws Exception {
        if (null == shared) {
            // Port 0 lets the system pick a free port.
            shared = start("http://localhost:" + RMsisServer.start(0, DATA).getPort());
        }
        return shared;
    }

    /** A new host whose primary JIRA link points at rmsisUrl, with the pages 1 to 4; its base URL. */
    static String start(String rmsisUrl) throws Exception {
        return "http://localhost:" + ConfluenceHost.start(0, rmsisUrl, "1,2,3,4").getURI().getPort();
    }

    /** A page view of the macro on page 1 of the shared host. */
    static String view(String macro, String params) throws Exception {
        return get(shared() + "/pages/1/" + macro + "?" + params);
    }

    static void assertContains(String expected, String page) {
        // The failure message is the whole page, so a failed match shows what came back.
        if (!page.contains(expected)) {
            throw new AssertionError(page);
        }
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For status 400 or above, getInputStream throws, so the body is read from the error
        // stream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The result always starts with the three-digit status and a space, e.g. "200 {...}".
            return connection.getResponseCode() + " " + IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    static JSONObject json(String url) throws Exception {
        // Drops the status prefix: "200 {...}" leaves "{...}".
        return new JSONObject(get(url).substring(4));
    }

    /** What the page script fetches for the deferred macro of a page view. */
    static JSONObject lazy(String base, String page) throws Exception {
        // The placeholder's type ("list" or "report") picks the lazy endpoint, and its uuid picks
        // the cached content.
        Matcher placeholder = Pattern.compile("data-uuid=\"(\\w+)\" data-type=\"(\\w+)\"").matcher(page);
        if (!placeholder.find()) {
            throw new AssertionError("no placeholder in " + page);
        }
        return json(base + "/rest/rmsis/1.0/lazy/" + placeholder.group(2) + "?uuid=" + placeholder.group(1));
    }
}
