/*
 * Builds a Confluence table from a report response, reading column names from "reportColumns" and
 * row objects from "reportContent". Unlike the list processor, every column is shown, every row is
 * kept, and the table has no width style. The HTML goes into the context map under "result", or a
 * message goes under "error" if the JSON cannot be read.
 */
package com.bravevex.confluence.plugin.rmsis.processors;

import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportProcessor extends  AbstractProcessor implements Serializable {
        private static final Logger LOG = LoggerFactory.getLogger(ReportProcessor.class);
        private static final String ROW_KEY = "reportContent";
        private static final String COL_KEY = "reportColumns";
        private static final String TABLE_GEN_ERROR = "Error generating response table";
        private static final String EMPTY = "There is no data to display in report";

        public ReportProcessor(String macroKey){
            super(macroKey);
        }

        public void setResult(APIExecutor apiExecutor, Map<String, Object> contextMap){
            try {
                String content = "<table class=\"confluenceTable\">";
                JSONArray rows = apiExecutor.getJson().getJSONArray(ROW_KEY);
                JSONArray columns = apiExecutor.getJson().getJSONArray(COL_KEY);
                int col_len = columns.length(), row_len = rows.length();

                // Both arrays must be non-empty. Otherwise no header is written, and the table
                // holds only a single-cell message that, unlike the list version, leaves out the
                // macro label.
                if (0 < col_len && 0 < row_len) {
                    List<String> keys = new ArrayList<>();
                    content = content.concat("<thead><tr>");
                    // keys records the header order so that each row's cells line up with it.
                    for (int i=0; i < col_len; i++) {
                        String key = columns.getString(i);
                        keys.add(key);
                        content = content.concat(th(StringEscapeUtils.escapeHtml(key), 0));
                    }
                    content = content.concat("</tr></thead>");

                    content = content.concat("<tbody>");

                    for (int i=0; i < row_len; i++) {
                        content = content.concat("<tr>");
                        // getJSONObject throws if an entry is not an object, which fails the whole
                        // table.
                        JSONObject row = rows.getJSONObject(i);

                        for (String key : keys) {
                            // A missing key gives an empty string, and the literal text "null" is
                            // shown as a blank cell.
                            String str = StringEscapeUtils.escapeHtml(row.optString(key));
                            str = (null != str && !str.equals("null") )?str:"";
                            content = content.concat(td(str, 0));
                        }

                        content = content.concat("</tr>");
                    }

                    content = content.concat("</tbody>");
                } else {
                    content = content.concat("<tr>");
                    content = content.concat(td("<span>" + EMPTY + "</span>", 0));
                    content=content.concat("</tr>");
                }

                content=content.concat("</table>");

                contextMap.put(RESULT, content);
            } catch(JSONException je) {
                contextMap.put(ERROR, TABLE_GEN_ERROR);
                LOG.error(je.getMessage(), je);
            } catch(Exception e) {
                contextMap.put(ERROR, DEF_ERROR);
                LOG.error(e.getMessage(), e);
            }
        }
}
