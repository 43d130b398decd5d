/*
 * Renders the "Test Steps" special field of a test case as an HTML table. processSpecial reads a
 * JSON object holding "columns" and "data" arrays and builds the header row and the list of column
 * keys through getHeader. It then writes one escaped cell per key for each row. The special-key
 * map, handed to the parent through getSpecialKeysMap, maps that label to code 1, which is the
 * only code that produces output here.
 */
package com.bravevex.confluence.plugin.rmsis.processors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestCaseListProcessor extends ListProcessor implements Serializable {
  private static final String TEST_STEP_LABEL = "Test Steps";
  /**
   * Maps special field labels to the code processSpecial switches on; this is an instance field
   * filled through an anonymous HashMap subclass.
   */
  private Map<String, Integer> SPECIAL_VALUES = new HashMap<String, Integer>() {
    {
      put(TEST_STEP_LABEL, 1);
    }
  };

  public TestCaseListProcessor(String macroKey) {
    super(macroKey);
  }

  @Override
  String processSpecial(String key, JSONObject json) throws JSONException {
    String sVal;
    String content = "";
    String val;
    // Only code 1 produces markup and other codes give an empty string. The keys list starts empty
    // and is only passed to getHeader, so rows are written only if that call adds keys to it.
    if (getSpecialKeysMap().get(key) == 1) {
      JSONArray rows = json.getJSONArray("data");
      JSONArray columns = json.getJSONArray("columns");
      int col_len = columns.length();
      int row_len = rows.length();
      List<String> keys = new ArrayList<String>();
      String header = getHeader(columns, true, null, keys);
      if (0 < col_len && 0 < row_len && 0 < keys.size()) {
        content = "<span class=\"rmsis-special-content\">";
        content = content.concat("<div class=\"aui-toolbar noprint\"><p class=\"toolbar-group\"><span class=\"toolbar-item\"><a href=\"#\" class=\"toolbar-trigger\" title=\"click for detailed view\">");
        // With 3 rows, the toolbar link reads "3  test steps".
        content = content.concat(row_len + "  test steps");
        content = content.concat("</a></span></p></div>");
        content = content.concat("<table class=\"confluenceTable\" style=\"width: 100%;\">");
        content = content.concat(header);
        content = content.concat("<tbody>");
        for (int i = 0; i < row_len; i++) {
          content = content.concat("<tr>");
          JSONObject row = rows.getJSONObject(i);
          for (String token : keys) {
            try {
              sVal = StringEscapeUtils.escapeHtml(row.optString(token));
            } catch (JSONException jsonE) {
              sVal = "";
            }
            // A value that is the literal text "null" is shown as an empty cell.
            val = null != sVal && !sVal.equals("null") ? sVal : "";
            content = content.concat(td(val, 0));
          }

          content = content.concat("</tr>");
        }
        content = content.concat("</table>");
      }
    } else {
      content = "";
    }
    return content;
  }

  @Override
  protected Map<String, Integer> getSpecialKeysMap() {
    return SPECIAL_VALUES;
  }

}
