/*
 * Exercises each macro and REST endpoint once against the shared host from Hosts.shared. List and
 * report macros first render a placeholder, and the tests then pull the deferred table from the
 * lazy endpoint using the placeholder's uuid and type. The requirement and create macros render
 * inline, so their page views are searched directly. A page-project link that one test sets stays
 * in the shared host for the whole run, so tests depend on which pages the other tests link.
 */
package com.bravevex.confluence.plugin.rmsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of the plug-in, run from its start in the Confluence stand-in host. */
public class JobsTest {
    /**
     * Base URL of the shared host, set once before any test runs; the lazy and REST calls resolve
     * against it.
     */
    private static String base;

    @BeforeClass
    public static void startHosts() throws Exception {
        base = Hosts.shared();
    }

    /**
     * Renders a list macro for project DEMO with the All filter and checks that the view is
     * deferred. It then fetches the table and asserts that one body cell holds exactly cell, and
     * returns the table for further checks.
     */
    private static String listCell(String macro, String cell) throws Exception {
        String page = Hosts.view(macro, "project_id=DEMO&filter_name=All");
        // The view must carry the loading text, which shows that the table was deferred rather
        // than rendered inline.
        assertTrue(page, page.contains("Loading content from RMsis"));
        String table = Hosts.lazy(base, page).getString("result");
        // The cell markup is part of the match, so cell must equal a whole cell's text, not part
        // of one.
        assertTrue(table, table.contains("<td class=\"confluenceTd\" >" + cell + "</td>"));
        return table;
    }

    @Test
    public void showsOneRequirement() throws Exception {
        // Searched with no lazy fetch, because this macro puts its output into the page view
        // itself.
        String page = Hosts.view("rmsis-requirement", "id=DEMO-R2");
        assertTrue(page, page.contains("<span class=\"req-key\">DEMO-R2</span><span class=\"req-summary\">Users reset a forgotten password</span>"));
    }

    @Test
    public void showsReport() throws Exception {
        // %20 encodes the space in the report name; each expected result cell is followed by its
        // run count, so two runs pass and one fails.
        String page = Hosts.view("rmsis-report", "project_id=DEMO&report_name=Test%20Runs%20by%20Result");
        String table = Hosts.lazy(base, page).getString("result");
        assertTrue(table, table.contains("<td class=\"confluenceTd\" >Pass</td><td class=\"confluenceTd\" >2</td>"));
        assertTrue(table, table.contains("<td class=\"confluenceTd\" >Fail</td><td class=\"confluenceTd\" >1</td>"));
    }

    @Test
    public void createsRequirementFromPageText() throws Exception {
        // Page 3 is linked to DEMO first, because the create macro needs a project linked to its
        // page; the answer to this call is ignored.
        Hosts.get(base + "/rest/rmsis/1.0/pageProjectLink?pageId=3&projectKey=DEMO");
        // A random unique_id makes the macro create a new requirement instead of showing one it
        // made before; %26 sends a literal ampersand in the body.
        String page = Hosts.get(base + "/pages/3/rmsis-create-requirement?unique_id=" + UUID.randomUUID() + "&body=Admins%20lock%20%26%20unlock%20accounts");
        // (?s) lets .* span lines. The number after DEMO-R is left open because earlier creates in
        // the run shift it, and the ampersand comes back escaped as &amp;.
        assertTrue(page, page.matches("(?s).*Associated with Requirement \\{DEMO-R\\d+: Admins lock &amp; unlock accounts}.*"));
    }

    @Test
    public void listsPlannedRequirements() throws Exception {
        String table = listCell("rmsis-planned-requirement-list", "Users log in with a password or a single sign-on token");
        assertTrue(table, table.contains("Account management"));
    }

    @Test
    public void listsUnplannedRequirements() throws Exception {
        listCell("rmsis-unplanned-requirement-list", "Sessions expire after 30 minutes");
    }

    @Test
    public void listsReleases() throws Exception {
        listCell("rmsis-release-list", "First release");
    }

    @Test
    public void listsTraceability() throws Exception {
        // The traceability cell joins the linked test-case keys with a comma and a space.
        listCell("rmsis-traceability-list", "DEMO-TC1, DEMO-TC2");
    }

    @Test
    public void listsReverseTraceability() throws Exception {
        listCell("rmsis-reverse-traceability-list", "Reset link arrives by mail");
    }

    @Test
    public void listsTestCases() throws Exception {
        listCell("rmsis-test-case-list", "Log in with a sign-on token");
    }

    @Test
    public void listsTestRuns() throws Exception {
        listCell("rmsis-test-run-list", "RUN-2");
    }

    @Test
    public void servesDeferredContentOnceRendered() throws Exception {
        // columns=Name cuts the table down to one column, so the whole deferred result can be
        // compared exactly.
        JSONObject content = Hosts.lazy(base, Hosts.view("rmsis-release-list", "project_id=DEMO&filter_name=All&columns=Name"));
        // The second release name arrives HTML-escaped, with & written as &amp;.
        assertEquals("<table class=\"confluenceTable\" style=\"width: 100%;\"><thead><tr><th class=\"confluenceTh\" >Name</th></tr></thead>"
                + "<tbody><tr><td class=\"confluenceTd\" >First release</td></tr><tr><td class=\"confluenceTd\" >Sign-on &amp; audit</td></tr></tbody></table>",
                content.getString("result"));
    }

    @Test
    public void listsProjectsForPage() throws Exception {
        // The answer holds an error object and a projects array; page 2 is expected to produce no
        // error.
        JSONObject answer = Hosts.json(base + "/rest/rmsis/1.0/projects?pageId=2");
        assertFalse(answer.getJSONObject("error").getBoolean("exists"));
        JSONArray projects = answer.getJSONArray("projects");
        // The order is fixed: DEMO first, then the project with id 10002 named Empty Project.
        assertEquals("DEMO", projects.getJSONObject(0).getString("key"));
        assertEquals(10002, projects.getJSONObject(1).getLong("id"));
        assertEquals("Empty Project", projects.getJSONObject(1).getString("name"));
    }

    @Test
    public void linksPageToProject() throws Exception {
        // On success the link answer's exists flag is false; the page's project list then marks
        // the second entry, Empty Project, as selected.
        assertFalse(Hosts.json(base + "/rest/rmsis/1.0/pageProjectLink?pageId=1&projectKey=EMPTY").getBoolean("exists"));
        JSONArray projects = Hosts.json(base + "/rest/rmsis/1.0/projects?pageId=1").getJSONArray("projects");
        assertTrue(projects.getJSONObject(1).getBoolean("isSelected"));
    }

    @Test
    public void givesFreshUniqueIds() throws Exception {
        String first = Hosts.json(base + "/rest/rmsis/1.0/unique").getString("uniqueId");
        // Each id is 32 lowercase hex digits, and a second call must return a different one.
        assertTrue(first, first.matches("[0-9a-f]{32}"));
        assertFalse(first.equals(Hosts.json(base + "/rest/rmsis/1.0/unique").getString("uniqueId")));
    }

    @Test
    public void upgradesMacroOfSchemaVersionOne() throws Exception {
        // schemaVersion=1 renders the macro as stored under the older schema. The page must show
        // it rewritten to version 2, with a generated 32-hex-digit unique_id added to its
        // parameters, and it must still render the requirement.
        String page = Hosts.view("rmsis-requirement", "id=DEMO-R3&schemaVersion=1");
        assertTrue(page, page.matches("(?s).*data-macro-schema-version=\"2\" data-macro-parameters=\"id=DEMO-R3\\|unique_id=[0-9a-f]{32}\".*"));
        assertTrue(page, page.contains("Sessions expire after 30 minutes"));
    }
}
