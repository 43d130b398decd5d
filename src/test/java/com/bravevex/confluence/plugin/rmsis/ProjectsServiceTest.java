/*
 * Checks what the projects and pageProjectLink REST calls answer when something is wrong: a page
 * linked to a key the server does not have, requests without a valid page or project key, and a
 * host with no primary link URL.
 */
package com.bravevex.confluence.plugin.rmsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ProjectsServiceTest {

    @Test
    public void warnsOfLinkedProjectThatRMsisNoLongerHas() throws Exception {
        String base = Hosts.shared();
        // The link to GONE is expected to be stored even though no such project exists. The
        // projects call then warns instead of failing and still lists the two known projects.
        Hosts.get(base + "/rest/rmsis/1.0/pageProjectLink?pageId=4&projectKey=GONE");
        JSONObject answer = Hosts.json(base + "/rest/rmsis/1.0/projects?pageId=4");
        assertTrue(answer.getJSONObject("error").getBoolean("hasWarning"));
        assertEquals("Project key for page is configured but project does not exists in RMsis",
                answer.getJSONObject("error").getString("message"));
        assertEquals(2, answer.getJSONArray("projects").length());
    }

    @Test
    public void pageLinkNeedsPageAndProjectKey() throws Exception {
        String base = Hosts.shared();
        // Page 99 is expected not to exist on a host started with pages 1 to 4.
        JSONObject error = Hosts.json(base + "/rest/rmsis/1.0/pageProjectLink?pageId=99&projectKey=DEMO");
        assertTrue(error.getBoolean("exists"));
        assertEquals("Invalid page or page not found", error.getString("message"));
        // With no projectKey, page 4 passes the page check and the request fails on the project
        // check.
        error = Hosts.json(base + "/rest/rmsis/1.0/pageProjectLink?pageId=4");
        assertEquals("Invalid project selected, please select a valid project", error.getString("message"));
    }

    @Test
    public void reportsMissingApplicationLink() throws Exception {
        // An empty link URL starts a host with no usable primary link, so the error flag is set
        // and the project list is empty.
        String base = Hosts.start("");
        JSONObject answer = Hosts.json(base + "/rest/rmsis/1.0/projects?pageId=1");
        assertTrue(answer.getJSONObject("error").getBoolean("exists"));
        assertEquals("Primary JIRA application link url is not configured", answer.getJSONObject("error").getString("message"));
        assertEquals(0, answer.getJSONArray("projects").length());
    }
}
