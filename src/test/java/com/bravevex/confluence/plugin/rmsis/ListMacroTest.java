/*
 * Checks list macros in their two modes. With outputType=pdf the table is rendered straight into
 * the page; otherwise the page holds a placeholder and the table comes from the lazy endpoint. The
 * tests cover filtering, empty results, error messages in each mode, the hiding of container rows,
 * and the nested tables of test steps.
 */
package com.bravevex.confluence.plugin.rmsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ListMacroTest {
    private static String base;

    @BeforeClass
    public static void startHosts() throws Exception {
        base = Hosts.shared();
    }

    @Test
    public void showsFilteredRows() throws Exception {
        // With columns=Id only ids appear, so the expected body is exactly the two rows the High
        // Priority filter should keep: DEMO-R1, then DEMO-R2.
        String table = Hosts.view("rmsis-traceability-list", "project_id=DEMO&filter_name=High%20Priority&columns=Id&outputType=pdf");
        assertTrue(table, table.contains("<tbody><tr><td class=\"confluenceTd\" >DEMO-R1</td></tr><tr><td class=\"confluenceTd\" >DEMO-R2</td></tr></tbody>"));
        table = Hosts.lazy(base, Hosts.view("rmsis-release-list", "project_id=DEMO&filter_name=High%20Priority")).getString("result");
        // An empty result still gives one row spanning four columns, with a no-data message that
        // names the macro.
        assertTrue(table, table.contains("<tr><td class=\"confluenceTd\" colspan=\"4\"><span>Release List Macro - There is no data to display in this filter</span></td></tr>"));
        table = Hosts.view("rmsis-unplanned-requirement-list", "project_id=DEMO&filter_name=All&columns=Owner&outputType=pdf");
        assertTrue(table, table.contains("<span>Unplanned Requirement List Macro - There is no data to display in this filter</span>"));
    }

    @Test
    public void showsErrorsOfInputAndRMsis() throws Exception {
        // An unknown filter comes back as the error field of the lazy answer in placeholder mode,
        // but as an rmsis-error div in pdf mode.
        assertEquals("Filter Nope not found", Hosts.lazy(base, Hosts.view("rmsis-test-run-list", "project_id=DEMO&filter_name=Nope")).getString("error"));
        String page = Hosts.view("rmsis-test-run-list", "project_id=DEMO&filter_name=Nope&outputType=pdf");
        assertTrue(page, page.contains("<div class=\"rmsis-error\">Test Run List Macro: Filter Nope not found</div>"));
        // Without project_id the whole macro fails, and the message goes in the page's generic
        // error div instead of the macro's own.
        page = Hosts.view("rmsis-test-run-list", "filter_name=All");
        assertTrue(page, page.contains("<div class=\"error\">Error rendering macro 'rmsis-test-run-list': Invalid project key or filter name</div>"));
        // A uuid that no render ever stored gives the cache-miss message.
        assertEquals("Cache data not found, please reload full page",
                Hosts.json(base + "/rest/rmsis/1.0/lazy/list?uuid=unknown").getString("error"));
    }

    @Test
    public void hidesContainerRows() throws Exception {
        String params = "project_id=DEMO&filter_name=All&columns=Id&show_containers=No";
        String hidden = Hosts.view("rmsis-planned-requirement-list", params);
        // The Yes variant is rendered before the No placeholder is fetched, which checks that each
        // placeholder keeps its own parameters and that a later render does not change what an
        // earlier uuid serves.
        Hosts.view("rmsis-planned-requirement-list", params.replace("No", "Yes"));
        String table = Hosts.lazy(base, hidden).getString("result");
        // With containers hidden, the body is exactly DEMO-R1 and DEMO-R2.
        assertTrue(table, table.contains("<tbody><tr><td class=\"confluenceTd\" >DEMO-R1</td></tr><tr><td class=\"confluenceTd\" >DEMO-R2</td></tr></tbody>"));
        table = Hosts.view("rmsis-planned-requirement-list", params.replace("No", "Yes") + "&outputType=pdf");
        // With containers shown, DEMO-R100 appears as well.
        assertTrue(table, table.contains("<td class=\"confluenceTd\" >DEMO-R100</td>"));
    }

    @Test
    public void showsTestStepsAsNestedTable() throws Exception {
        // The columns list keeps a space after its comma (%20), and the macro is expected to
        // accept it.
        String table = Hosts.view("rmsis-test-case-list", "project_id=DEMO&filter_name=All&columns=Id,%20Test%20Steps&outputType=pdf");
        // Each test case shows a line with its step count, followed by a nested table of step
        // number, action and expected result.
        assertTrue(table, table.contains("2  test steps</a></span></p></div><table class=\"confluenceTable\" style=\"width: 100%;\"><thead><tr>"
                + "<th class=\"confluenceTh\" >Step</th><th class=\"confluenceTh\" >Action</th><th class=\"confluenceTh\" >Expected Result</th></tr></thead>"
                + "<tbody><tr><td class=\"confluenceTd\" >1</td><td class=\"confluenceTd\" >Open the log-in page</td>"));
        // This text must not appear, since only the Id and Test Steps columns were requested.
        assertFalse(table, table.contains("Log in with a valid password"));
    }
}
