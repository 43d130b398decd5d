/*
 * List processor that, unless setIsContainers(true) was called, hides rows whose Priority,
 * Criticality, Technical Risk, Status and Feasibility are all blank.
 */
package com.bravevex.confluence.plugin.rmsis.processors;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlannedListProcessor extends ListProcessor implements Serializable {
	
	private boolean isShowContainers;
	
	public PlannedListProcessor(String macroKey) {
		super(macroKey);
	}
	
	boolean isRowVisible(JSONObject row) throws JSONException {
		if (isShowContainers) {
			return true;
		} else {
			// && binds tighter than ||, so the inherited check is combined only with the
			// Feasibility test; any other non-empty field makes the row visible on its own.
			return !getProcessedString(row, "Priority").isEmpty() || 
					!getProcessedString(row, "Criticality").isEmpty() || 
					!getProcessedString(row, "Technical Risk").isEmpty() || 
					!getProcessedString(row, "Status").isEmpty() || 
					!getProcessedString(row, "Feasibility").isEmpty() && super.isRowVisible(row);
		}
	}
	
	private String getProcessedString (JSONObject row, String key){	
		String str = row.optString(key, "");
		str = (null != str && !str.equals("null") )?str:"";
		
		return str;
	}
	
	public void setIsContainers(boolean isShowContainers) {
		this.isShowContainers = isShowContainers;
	}
	
}
