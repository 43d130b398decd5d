/*
 * Covers the report macro's errors and how it behaves when the server demands authorisation. It
 * also covers the create-requirement macro's checks, and its rule that repeating a unique_id shows
 * the same requirement while a new unique_id creates the next one.
 */
package com.bravevex.confluence.plugin.rmsis;

import static com.bravevex.confluence.plugin.rmsis.Hosts.assertContains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReportAndCreateMacroTest {
    private static String base;

    @BeforeClass
    public static void startHosts() throws Exception {
        base = Hosts.shared();
    }

    @Test
    public void reportShowsErrors() throws Exception {
        // Without report_name the whole macro fails, and the message goes in the generic error
        // div.
        assertContains("Error rendering macro 'rmsis-report': Invalid project key or report name",
                Hosts.get(base + "/pages/1/rmsis-report?project_id=DEMO"));
        // An unknown report in pdf mode gives the macro's own error div instead.
        assertContains("<div class=\"rmsis-error\">Report Macro: Report Nope not found</div>",
                Hosts.get(base + "/pages/1/rmsis-report?project_id=DEMO&report_name=Nope&outputType=pdf"));
        assertEquals("Cache data not found, please reload full page",
                Hosts.json(base + "/rest/rmsis/1.0/lazy/report?uuid=unknown").getString("error"));
        String report = Hosts.get(base + "/pages/1/rmsis-report?project_id=DEMO&report_name=Test%20Runs%20by%20Result");
        // Changing the placeholder's type from report to list sends a report uuid to the list
        // endpoint; the cache miss shows that stored entries are kept apart by type.
        assertEquals("Cache data not found, please reload full page",
                Hosts.lazy(base, report.replace("data-type=\"report\"", "data-type=\"list\"")).getString("error"));
    }

    @Test
    public void reportAsksForAuthorisationWhenRMsisDoes() throws Exception {
        // A separate server on a free port answers every request with 401 and no body, acting as a
        // linked server that wants credentials.
        HttpServer rmsis = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        rmsis.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        rmsis.start();
        String link = "http://localhost:" + rmsis.getAddress().getPort();
        String page = Hosts.get(Hosts.start(link) + "/pages/1/rmsis-report?project_id=DEMO&report_name=Any&outputType=pdf");
        // Stopped as soon as the page is fetched, before the assertion, so a failed check does not
        // leave it running.
        rmsis.stop(0);
        // The page should offer an authorise link made of the link URL plus the OAuth
        // authorisation path.
        assertContains("<a class=\"rmsis-authorise\" href=\"" + link + "/plugins/servlet/applinks/oauth/login-dance/authorize\">", page);
    }

    @Test
    public void createNeedsBodyAndLinkedPage() throws Exception {
        // Page 2 has no linked project, so the macro fails on the page check before the body is
        // looked at.
        assertContains("Error rendering macro 'rmsis-create-requirement': Please define RMsis project associated with this page",
                Hosts.get(base + "/pages/2/rmsis-create-requirement?unique_id=c1&body=Text"));
        Hosts.get(base + "/rest/rmsis/1.0/pageProjectLink?pageId=3&projectKey=DEMO");
        // Once the page is linked, a body of only one space counts as empty.
        assertContains("Error rendering macro 'rmsis-create-requirement': Macro must have body to create requirement summary",
                Hosts.get(base + "/pages/3/rmsis-create-requirement?unique_id=c1&body=%20"));
    }

    @Test
    public void createShowsItsRequirementAgainWithoutCreatingAnother() throws Exception {
        Hosts.get(base + "/rest/rmsis/1.0/pageProjectLink?pageId=3&projectKey=DEMO");
        // A random unique_id keeps the requirement made here apart from the ones other tests
        // create.
        String create = base + "/pages/3/rmsis-create-requirement?unique_id=" + UUID.randomUUID() + "&body=Audit%20log";
        int number = createdNumber(Hosts.get(create));
        assertEquals(number, createdNumber(Hosts.get(create)));
        // A new unique_id creates the next number, which holds only if no other create runs
        // between the two calls.
        assertEquals(number + 1, createdNumber(Hosts.get(create.replaceAll("unique_id=[^&]*", "unique_id=" + UUID.randomUUID()))));
    }

    /**
     * Returns the number of the DEMO requirement that the page reports for the body Audit log, and
     * fails if none is reported.
     */
    private static int createdNumber(String page) {
        Matcher created = Pattern.compile("Associated with Requirement \\{DEMO-R(\\d+): Audit log}").matcher(page);
        assertTrue(page, created.find());
        return Integer.parseInt(created.group(1));
    }
}
