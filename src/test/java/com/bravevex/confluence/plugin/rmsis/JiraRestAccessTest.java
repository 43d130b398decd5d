/*
 * Checks that a macro reports a readable error when the linked server answers its API calls with
 * not found.
 */
package com.bravevex.confluence.plugin.rmsis;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.rmsis.RMsisServer;

public class JiraRestAccessTest {

    @Test
    public void turnsNotFoundAnswerIntoError() throws Exception {
        // Appending /nothing to the link URL moves every API path under a prefix the test server
        // is expected not to serve, which should surface as the unsupported-version message.
        String base = Hosts.start("http://localhost:" + RMsisServer.start(0, Hosts.DATA).getPort() + "/nothing");
        String page = Hosts.get(base + "/pages/1/rmsis-requirement?id=DEMO-R1");
        assertTrue(page, page.contains("Error rendering macro 'rmsis-requirement': An error occurred while retrieving content from JIRA server"
                + " - API NOT FOUND: Possibly RMsis version is not supported"));
    }
}
