/*
 * Turns an API response into a Confluence table: the "columns" array supplies the header names and
 * the "data" array supplies one JSON object per row. getHeader picks the shown columns and fills a
 * key list that then fixes the order and count of cells in every row. The finished HTML goes into
 * the context map under "result", or a message goes under "error" when the JSON cannot be read.
 * isRowVisible, processSpecial and getSpecialKeysMap are overridable hooks whose defaults show
 * every row and treat no key as special.
 */
package com.bravevex.confluence.plugin.rmsis.processors;

import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListProcessor extends AbstractProcessor implements Serializable {
	
	static final Logger LOG = LoggerFactory.getLogger(ListProcessor.class);
	static final String ROW_KEY = "data";
	static final String COL_KEY = "columns";
	private static final String TABLE_GEN_ERROR = "Error generating response table";
	private static final String EMPTY = "There is no data to display in this filter";
	
	public ListProcessor(String macroKey) {
		super(macroKey);
	}
	
	/**
	 * columnsList is only read when isAllColumns is false, and in that case it must not be null.
	 */
	public void setResult(APIExecutor apiExecutor, Map<String, Object> contextMap,
			boolean isAllColumns, List<String> columnsList){
        try {
            String content = "<table class=\"confluenceTable\" style=\"width: 100%;\">";
            
            // A missing or non-array "data" or "columns" entry throws JSONException, which is
            // reported as the table generation error with no result set.
            JSONArray rows = apiExecutor.getJson().getJSONArray(ROW_KEY);
            JSONArray columns = apiExecutor.getJson().getJSONArray(COL_KEY);

            int col_len = columns.length(), row_len = rows.length();
            List<String> keys = new ArrayList<>();
            
            // getHeader must run before the row loop because it fills keys, which the loop reads.
            content = content.concat(getHeader(columns, isAllColumns, columnsList, keys));
            
            // With no columns, no rows or no selected keys, a single message row spanning
            // keys.size() cells replaces the body; with zero keys the colspan attribute is
            // omitted.
            if (0 < col_len && 0 < row_len && 0 < keys.size()) {
            	
            	content = content.concat("<tbody>");
            	
                for (int i=0; i < row_len; i++) {
                	
                	JSONObject row = rows.getJSONObject(i);
                	
                	if (isRowVisible(row)) {
                		
                		content = content.concat("<tr>");
                		
                		for (String key : keys) {
                			String str;
                			try {
                				// Special keys are read as nested objects. A missing or non-object
                				// value throws JSONException, which this inner catch turns into an
                				// empty cell without failing the table.
                				if (getSpecialKeysMap().containsKey(key)) {
                					str = processSpecial(key, row.getJSONObject(key));
                				} else {
                					str = StringEscapeUtils.escapeHtml(row.optString(key));
                				}
        	        	    } catch (JSONException jsonE) {
        	        	    	str = "";
        	        	    }
                			// A cell whose text is the literal "null" is shown blank.
                			str = (null != str && !str.equals("null") )?str:"";
                			content = content.concat(td(str, 0));
                		}
                		
                		content = content.concat("</tr>");
                	}
                }
                
                content = content.concat("</tbody>");
            } else {
            	content = content.concat(getEmptyTR(keys));
            }
            
            content = content.concat("</table>");
            
            contextMap.put(RESULT, content);
        } catch(JSONException je) {
            contextMap.put(ERROR, TABLE_GEN_ERROR);
            LOG.error(je.getMessage(), je);
        } catch(Exception e) {
        	contextMap.put(ERROR, DEF_ERROR);
        	LOG.error(e.getMessage(), e);
        }
    }
	
	/**
	 * The default keeps every row; subclasses override this to filter.
	 */
	boolean isRowVisible(JSONObject row) throws JSONException {
		return true;
	}
	
	/**
	 * Default for keys listed in getSpecialKeysMap; returning an empty string leaves such cells
	 * blank.
	 */
	String processSpecial(String key, JSONObject json) throws JSONException {
		return "";
	}
	
	/**
	 * Keys keep the order of the columns array, not of columnsList: columns [A,B,C] with
	 * columnsList [C,A] gives keys [A,C]. With no keys, no thead is emitted and the empty string
	 * is returned.
	 */
	String getHeader(JSONArray columns, boolean isAllColumns, List<String> columnsList, List<String> keys) throws JSONException {
		String content = "";
		int col_len = columns.length();
		
		for (int i=0; i < col_len; i++) {
            String key = columns.getString(i);
            if (isAllColumns || columnsList.contains(key)) {
            	keys.add(key);
            }
        }
        
        if (0 < keys.size()) {
        	content = content.concat("<thead><tr>");
        	for (String key : keys) {
        		content = content.concat(th(StringEscapeUtils.escapeHtml(key), 0));
            }
        	content = content.concat("</tr></thead>");
        }
        
        return content;
	}
	
	/**
	 * The cell spans all selected columns so the message fills the table width; macroKey is
	 * inserted as is.
	 */
	private String getEmptyTR(List<String> keys) {
		String content = "";
		
    	content = content.concat("<tr>");
    	content = content.concat(td("<span>" + macroKey + " - " + EMPTY + "</span>", keys.size()));
    	content = content.concat("</tr>");
    	
    	return content;
	}
	
	/**
	 * This is called once per cell, so each call builds a new map; only key membership is used
	 * here.
	 */
	Map<String, Integer> getSpecialKeysMap() {
		return new HashMap<>();
	}
	
}
