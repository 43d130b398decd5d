/*
 * Checks that macros with content_type=Static keep rendering from content stored at their first
 * render after the linked server stops, while Dynamic macros then fail.
 */
package com.bravevex.confluence.plugin.rmsis;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.rmsis.RMsisServer;

public class StaticContentTest {

    @Test
    public void servesStaticContentFromBandanaWhileRMsisIsStopped() throws Exception {
        // Uses its own server instead of the shared one, because this test stops it.
        RMsisServer rmsis = RMsisServer.start(0, Hosts.DATA);
        String base = Hosts.start("http://localhost:" + rmsis.getPort());
        String requirement = base + "/pages/1/rmsis-requirement?id=DEMO-R2&content_type=Static&unique_id=s1";
        String list = base + "/pages/2/rmsis-release-list?project_id=DEMO&filter_name=All&content_type=Static&unique_id=s2";
        String summary = "Users reset a forgotten password";
        assertTrue(Hosts.get(requirement).contains(summary));
        assertTrue(Hosts.get(list + "&outputType=pdf").contains("First release"));
        // s3 renders the list in placeholder mode, under an id separate from the pdf render's s2.
        assertTrue(Hosts.lazy(base, Hosts.get(list.replace("s2", "s3"))).getString("result").contains("First release"));
        rmsis.stop();

        // The same three checks are repeated after the stop, so the stored content must now be
        // served without reaching the server.
        assertTrue(Hosts.get(requirement).contains(summary));
        assertTrue(Hosts.get(list + "&outputType=pdf").contains("First release"));
        assertTrue(Hosts.lazy(base, Hosts.get(list.replace("s2", "s3"))).getString("result").contains("First release"));
        // Dynamic content needs the server on each render, so it now fails: inline for the
        // requirement, and as the lazy error for the list.
        String dynamic = Hosts.get(requirement.replace("Static", "Dynamic"));
        assertTrue(dynamic, dynamic.contains("Error rendering macro 'rmsis-requirement': An error occurred while retrieving content from JIRA server"));
        String error = Hosts.lazy(base, Hosts.get(list.replace("Static", "Dynamic"))).getString("error");
        assertTrue(error, error.startsWith("An error occurred while retrieving content from JIRA server"));
    }
}
