/*
 * Checks the requirement macro, which renders inline on page 1 of the shared host. The tests cover
 * rejection of malformed input, display of one chosen column, the full view with custom fields and
 * external sources, and the choice of version.
 */
package com.bravevex.confluence.plugin.rmsis;

import static com.bravevex.confluence.plugin.rmsis.Hosts.assertContains;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RequirementMacroTest {
    private static String view(String params) throws Exception {
        return Hosts.view("rmsis-requirement", params);
    }

    @Test
    public void rejectsInvalidInput() throws Exception {
        String error = "<div class=\"error\">Error rendering macro 'rmsis-requirement': ";
        // DEMO-1 should be rejected as a key, unlike the DEMO-R1 form used elsewhere.
        assertContains(error + "Invalid requirement key or version number</div>", view("id=DEMO-1"));
        // A non-numeric version is rejected with a message of its own, separate from the key
        // check.
        assertContains(error + "Invalid version number</div>", view("id=DEMO-R1&version=two"));
        // When display_type is Specific, a column name of only a space counts as invalid.
        assertContains(error + "Invalid name of column</div>", view("id=DEMO-R1&display_type=Specific&column=%20"));
    }

    @Test
    public void showsSpecificColumn() throws Exception {
        // The value sits in a span whose title names both the column and the requirement.
        assertContains("title=\"Value of Column: Release Id of Requirement: DEMO-R1\" >1.1</span>",
                view("id=DEMO-R1&display_type=Specific&column=Release%20Id"));
        // Values are HTML-escaped, so the angle brackets arrive as &lt; and &gt;.
        assertContains("title=\"Value of Column: Reviewed By of Requirement: DEMO-R1\" >carol &lt;carol@example.com&gt;</span>",
                view("id=DEMO-R1&display_type=Specific&column=Reviewed%20By"));
        // A column the requirement lacks gives an inline error span, not a failure of the whole
        // macro.
        assertContains("<span class=\"req-specific-error\">Requirement: DEMO-R1 doesn't have column: Owner</span>",
                view("id=DEMO-R1&display_type=Specific&column=Owner"));
        // Depends On is expected to be present on DEMO-R1 with no value, which shows the no-data
        // text.
        assertContains("<em>No data to display</em>", view("id=DEMO-R1&display_type=Specific&column=Depends%20On"));
    }

    @Test
    public void showsFullRequirementWithCustomFieldsAndExternalSources() throws Exception {
        String page = view("id=DEMO-R1&display_type=Full");
        assertContains("<th class=\"confluenceTh\" >Component</th><td class=\"confluenceTd\" >Authentication</td>", page);
        assertContains("<th class=\"confluenceTh\" >Reviewed By</th><td class=\"confluenceTd\" >carol &lt;carol@example.com&gt;</td>", page);
        // Each external source is a row holding its name and its detail.
        assertContains("<td class=\"confluenceTd\" >Security policy</td><td class=\"confluenceTd\" >Section 4.2, authentication</td>", page);
        // Custom fields are laid out two pairs to a row, and the effort number is shown with a
        // decimal, as 5.0.
        assertContains("<th class=\"confluenceTh\" >Criticality</th><td class=\"confluenceTd\" >Essential</td>"
                + "<th class=\"confluenceTh\" >Effort</th><td class=\"confluenceTd\" >5.0</td>", page);
        // The full view does not use the inline layout.
        assertFalse(page, page.contains("rmsis-requirement-inline"));
        page = view("id=DEMO-R2&display_type=Full");
        // DEMO-R2 is expected to have neither custom fields nor external sources, so both empty
        // messages appear.
        assertContains("<em>No custom field found</em>", page);
        assertContains("<em>No external sources found</em>", page);
    }

    @Test
    public void showsGivenVersionElseLatest() throws Exception {
        // version=1 shows the earlier summary and no version shows the latest; version 3 should
        // not exist and gives the macro's own error div.
        assertContains("<span class=\"req-summary\">Users log in with a password</span>", view("id=DEMO-R1&version=1"));
        assertContains("<span class=\"req-summary\">Users log in with a password or a single sign-on token</span>", view("id=DEMO-R1"));
        assertContains("<div class=\"rmsis-error\">Requirement Macro: Requirement DEMO-R1 version 3 not found</div>", view("id=DEMO-R1&version=3"));
    }
}
