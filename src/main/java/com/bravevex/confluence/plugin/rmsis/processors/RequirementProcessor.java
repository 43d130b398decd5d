/*
 * Renders one requirement from the "requirement" object of an API response as HTML, in one of
 * three forms picked by DisplayType: a brief span of key and summary, a span holding a single
 * named column, or a full table of all fields with nested tables for external sources and custom
 * fields. REQ_KEYS maps the labels used in the code to the JSON field names. setResult reads the
 * key and summary first, then dispatches, and stores the HTML under "result" or a message under
 * "error" in the context map.
 */
package com.bravevex.confluence.plugin.rmsis.processors;

import com.bravevex.confluence.plugin.rmsis.macro.helper.DisplayType;
import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementProcessor extends  AbstractProcessor implements Serializable {
	private static final Logger LOG = LoggerFactory.getLogger(RequirementProcessor.class);
	private static final String RESPONSE_REQ = "requirement";
	private static final String REQ_GEN_ERROR = "Unable to generate requirement from response";
	private static final String NO_ATTACHMENTS = "No attachments found";
	private static final String NO_CUSTOM_FIELDS = "No custom field found";
	private static final String NO_EXTERNAL_SOURCES = "No external sources found";
	/**
	 * Built with double-brace initialisation, which creates an anonymous HashMap subclass filled
	 * in its initialiser. Several labels map to the same field name, such as "name", because they
	 * address fields of different nested objects.
	 */
	private static final Map<String, String> REQ_KEYS = new HashMap<String, String>() {{
		put("KEY", "key");
		put("TEXT", "text");
		put("DESCRIPTION", "description");
		put("PRIORITY", "priority");
		put("RELEASE", "release");
		put("FEASIBILITY", "feasibility");
		put("STATUS", "status");
		put("CRITICALITY", "criticality");
		put("E_EFFORT", "estimatedEffort");
		put("T_RISK", "technicalRisk");
		put("A_EFFORT", "actualEffort");
		put("BASELINES", "baselines");
		put("CREATED_AT", "createdAt");
		put("OWNER", "reporter");
		put("UPDATED_AT", "updatedAt");
		put("CATEGORIES", "categories");
		put("ASSIGNEE", "assignee");
		put("SIZE", "size");
		put("DEPENDENCIES", "dependencies");
		put("DEPENDENTS", "dependents");
		put("ATTACHMENTS", "attachments");
		put("CUSTOMS", "customFieldMap");
		put("ATTACHMENTS_NAME", "name");
		put("ATTACHMENTS_LINK", "link");	
		put("CUSTOM_FIELD_NAME", "name");
		put("CUSTOM_FIELD_VALUE", "value");
		put("EXTERNAL_SOURCES", "externalSources");
		put("INTERNAL_SOURCES", "internalSourceList");
		put("EXTERNAL_SOURCES_NAME", "name");
		put("EXTERNAL_SOURCES_DESC", "description");	
	}};
	
	public RequirementProcessor(String macroKey){
		super(macroKey);
	}
	
	/**
	 * Key and summary are read with getString for every display type, so a response lacking either
	 * fails with the requirement error whatever the mode.
	 */
	public void setResult(APIExecutor apiExecutor, Map<String, Object> contextMap, 
			DisplayType displayType, String column){
		try {
	    	JSONObject requirement = apiExecutor.getJson().getJSONObject(RESPONSE_REQ);
	    	
	    	String key = requirement.getString(REQ_KEYS.get("KEY"));
	    	String text = requirement.getString(REQ_KEYS.get("TEXT"));
	    	String content;
	    	
	    	// Comparing from the constant side means a null displayType falls through to the brief
	    	// form instead of throwing.
	    	if (DisplayType.FULL.equals(displayType)) {
	    		content = getFullResponse(key, text, requirement);
	    	} else if (DisplayType.SPECIFIC.equals(displayType)) {
	    		content = getSpecificResponse(column, key, text, requirement);
	    	} else {
	    		content = getBriefResponse(key, text);
	    	}
	    	
	    	contextMap.put(RESULT, content);
		} catch(JSONException je) {
          	contextMap.put(ERROR, REQ_GEN_ERROR);
            LOG.error(je.getMessage(), je);
        } catch(Exception e) {
        	contextMap.put(ERROR, DEF_ERROR);
        	LOG.error(e.getMessage(), e);
        }
	}
	
	private String getSpecificResponse(String column, String key, String text, JSONObject requirement) throws JSONException {
		// The title attribute names the column and the escaped key; the column text is added as
		// passed.
		StringBuilder builder = new StringBuilder("<span class=\"req-specific\" title=\"");
		builder.append("Value of Column: ").append(column).append(" of Requirement: ").append(StringEscapeUtils.escapeHtml(key));
		builder.append("\" >");
		String data = null;
		
		// Switching on a null column throws NullPointerException, which setResult catches as the
		// generic error.
		switch(column) {
			case "Requirement Summary":
				data = text;
				break;
			case "Id":
				data = key;
				break;
			case "Description":
				// Fields read with getString must exist, or the JSONException fails the whole
				// render. Fields read with optString fall back to an empty string, which shows as
				// "No data to display".
				data = requirement.getString(REQ_KEYS.get("DESCRIPTION"));
				break;
			case "Priority":
				data = requirement.getString(REQ_KEYS.get("PRIORITY"));
				break;
			case "Release Id":
				data = requirement.getString(REQ_KEYS.get("RELEASE"));
				break;
			case "Feasibility":
				data = requirement.getString(REQ_KEYS.get("FEASIBILITY"));
				break;
			case "Status":
				data = requirement.getString(REQ_KEYS.get("STATUS"));
				break;
			case "Criticality":
				data = requirement.getString(REQ_KEYS.get("CRITICALITY"));
				break;
			case "Effort":
				// optDouble yields NaN when the field is missing or not numeric, so the cell shows
				// "NaN"; a value of 3 shows as "3.0".
				data = requirement.optDouble(REQ_KEYS.get("E_EFFORT")) + "";
				break;
			case "Technical Risk":
				data = requirement.getString(REQ_KEYS.get("T_RISK"));
				break;
			case "Actual Effort":
				data = requirement.optDouble(REQ_KEYS.get("A_EFFORT")) + "";
				break;
			case "Baselines":
				data = requirement.optString(REQ_KEYS.get("BASELINES"));
				break;
			case "Created On":
				data = requirement.getString(REQ_KEYS.get("CREATED_AT"));
				break;
			case "Reporter":
				data = requirement.optString(REQ_KEYS.get("OWNER"));
				break;
			case "Updated On":
				data = requirement.getString(REQ_KEYS.get("UPDATED_AT"));
				break;
			case "Categories":
				data = requirement.optString(REQ_KEYS.get("CATEGORIES"));
				break;
			case "Assignee":
				data = requirement.optString(REQ_KEYS.get("ASSIGNEE"));
				break;
			case "Size":
				data = requirement.optDouble(REQ_KEYS.get("SIZE")) + "";
				break;
			case "Depends On":
				data = requirement.optString(REQ_KEYS.get("DEPENDENCIES"));
				break;
			case "Dependents":
				data = requirement.optString(REQ_KEYS.get("DEPENDENTS"));
				break;
			case "Internal Sources":
				data = requirement.optString(REQ_KEYS.get("INTERNAL_SOURCES"));
				break;
			case "External Sources":
				// Returns HTML whose cells are already escaped, which is why this column skips
				// escaping below.
				data = getExternalSourcesDisplay(requirement.optJSONArray(REQ_KEYS.get("EXTERNAL_SOURCES")));
				break;
			default:
				// Any other column is looked up among the custom fields by name
				JSONArray customs = requirement.optJSONArray(REQ_KEYS.get("CUSTOMS"));

				if (null != customs && 0 < customs.length()) {
					int len = customs.length();

					// The loop does not stop at a match, so with duplicate names the last matching
					// field wins; if none match, data stays null.
					for (int i = 0; i < len; i++) {
						JSONObject obj = customs.getJSONObject(i);
						// Every entry must carry both name and value, even entries that do not
						// match, or a JSONException fails the render.
						String name = obj.getString(REQ_KEYS.get("CUSTOM_FIELD_NAME"));
						String value = obj.getString(REQ_KEYS.get("CUSTOM_FIELD_VALUE"));

						if (column.equals(name)) {
							data = value;
						}
					}
				}
		}
		
		// null comes only from the custom-field branch finding no match, while an empty string
		// means the field exists but is blank.
		if (data == null) {
			builder.append("<span class=\"req-specific-error\">");
			builder.append("Requirement: ").append(StringEscapeUtils.escapeHtml(key)).append(" doesn't have column: ").append(column);
			builder.append("</span>");
		} else if (data.isEmpty()){
			builder.append("<em>No data to display</em>");
		} else {
			// External sources arrive as markup that is already built; every other value is
			// escaped here.
			builder.append("External Sources".equals(column) ? data : StringEscapeUtils.escapeHtml(data));
		}
		
		builder.append("</span>");
		
		return builder.toString();
	}
	
	/**
	 * Both parts are escaped. No other fields are read, so the brief form works for any response
	 * that carries key and text.
	 */
	private String getBriefResponse(String key, String text) {
		return "<span class=\"req-brief\">"+
			   		"<span class=\"req-key\">" +  StringEscapeUtils.escapeHtml(key) + "</span>" +
			   		"<span class=\"req-summary\">" + StringEscapeUtils.escapeHtml(text) + "</span>" +
			   "</span>";
	}
	
	/**
	 * Description is escaped once here because tr(content, true) inserts content raw; the other
	 * values are escaped inside the two- and four-argument tr helpers. Nine fields here use
	 * getString and must be present.
	 */
	private String getFullResponse(String key, String text, JSONObject requirement) throws JSONException {
		String description = StringEscapeUtils.escapeHtml(requirement.getString(REQ_KEYS.get("DESCRIPTION")));
    	String priority = requirement.getString(REQ_KEYS.get("PRIORITY"));
    	String release = requirement.getString(REQ_KEYS.get("RELEASE"));
    	String feasibility = requirement.getString(REQ_KEYS.get("FEASIBILITY"));
    	String status = requirement.getString(REQ_KEYS.get("STATUS"));
    	String criticality = requirement.getString(REQ_KEYS.get("CRITICALITY"));
    	String eEffort = requirement.optDouble(REQ_KEYS.get("E_EFFORT")) + "";
    	String tRisk = requirement.getString(REQ_KEYS.get("T_RISK"));
    	String aEffort = requirement.optDouble(REQ_KEYS.get("A_EFFORT")) + "";
    	String baselines = requirement.optString(REQ_KEYS.get("BASELINES"));
    	String created = requirement.getString(REQ_KEYS.get("CREATED_AT"));
    	String owner = requirement.optString(REQ_KEYS.get("OWNER"));
    	String updated = requirement.getString(REQ_KEYS.get("UPDATED_AT"));
    	String categories = requirement.optString(REQ_KEYS.get("CATEGORIES"));
    	String assignee = requirement.optString(REQ_KEYS.get("ASSIGNEE"));
    	String size = requirement.optDouble(REQ_KEYS.get("SIZE")) + "";
    	String dependencies = requirement.optString(REQ_KEYS.get("DEPENDENCIES"));
    	String dependents = requirement.optString(REQ_KEYS.get("DEPENDENTS"));
    	String internalSources = requirement.optString(REQ_KEYS.get("INTERNAL_SOURCES"));
    	// Both arrays may be absent; the display helpers turn that into a notice.
    	JSONArray customs = requirement.optJSONArray(REQ_KEYS.get("CUSTOMS"));
    	JSONArray externalSources = requirement.optJSONArray(REQ_KEYS.get("EXTERNAL_SOURCES"));
    	
    	// The table is four cells wide. tr with four strings gives header, value, header, value;
    	// tr with two strings gives a header and a value spanning three; tr with a Boolean gives
    	// one cell spanning four, used for section titles and the nested tables below them.
    	return "<table class=\"confluenceTable\" style=\"width: 100%;\">" + "<tbody>" +
			tr(key, text) + 
			tr("Priority", priority, "Release Id", release) +
			tr("Feasibility", feasibility, "Status", status) +
			tr("Criticality", criticality, "Effort", eEffort) +
			tr("Technical Risk", tRisk, "Actual Effort", aEffort) +
			tr("Baselines", baselines, "Created On", created) +
			tr("Reporter", owner, "Updated On", updated) +
			tr("Categories", categories, "Assignee", assignee) +
			tr("Size", size) +
			tr("Depends On", dependencies) + 
			tr("Dependents", dependents) +
			tr("Internal Sources", internalSources) +
			tr("External Sources", false) +
			tr(getExternalSourcesDisplay(externalSources), true) +
			tr("Custom Fields", false) +
			tr(getCustomFieldDisplay(customs), true) +
			tr("Description", false) +
			tr(description, true) +
    	"</tbody>" + "</table>";
	}
	
	/**
	 * Each custom field becomes a row with its escaped name as the header and its escaped value as
	 * data; an absent or empty array yields an italic notice instead. An entry without name or
	 * value throws JSONException.
	 */
	private String getCustomFieldDisplay(JSONArray customs) throws JSONException {
		String html = "";
		if (null != customs && 0 < customs.length()) {
			html = html.concat("<table class=\"confluenceTable\" style=\"margin-bottom: 0; width: 100%;\" ><tbody>");
			
			int len = customs.length();
        	for (int i=0; i < len; i++) {
        		html = html.concat("<tr>");
        		JSONObject obj = customs.getJSONObject(i);
        		String name = obj.getString(REQ_KEYS.get("CUSTOM_FIELD_NAME"));
        		String value = obj.getString(REQ_KEYS.get("CUSTOM_FIELD_VALUE"));
        		
        		html = html.concat(th(StringEscapeUtils.escapeHtml(name), 0));
        		html = html.concat(td(StringEscapeUtils.escapeHtml(value), 0));
        		
        		html = html.concat("</tr>");
        	}
			
			html = html.concat("</tbody></table>");
		} else {
			html = html.concat("<em>");
			html = html.concat(NO_CUSTOM_FIELDS);
			html = html.concat("</em>");
		}
		return html;
	}
	
	/**
	 * Each source becomes a row of escaped name and description cells. The name is required, and
	 * the description defaults to an empty string. An absent or empty array gives an italic
	 * notice.
	 */
	private String getExternalSourcesDisplay(JSONArray sources) throws JSONException {
		String html = "";
		if (null != sources && 0 < sources.length()) {
			html = html.concat("<table class=\"confluenceTable\" style=\"margin-bottom: 0; width: 100%;\" ><tbody>");
			
			int len = sources.length();
        	for (int i=0; i < len; i++) {
        		html = html.concat("<tr>");
        		JSONObject obj = sources.getJSONObject(i);
        		String name = obj.getString(REQ_KEYS.get("EXTERNAL_SOURCES_NAME"));
        		String desc = obj.optString(REQ_KEYS.get("EXTERNAL_SOURCES_DESC"));
        		
        		html = html.concat(td(StringEscapeUtils.escapeHtml(name), 0));
        		html = html.concat(td(StringEscapeUtils.escapeHtml(desc), 0));
        		
        		html = html.concat("</tr>");
        	}
			
			html = html.concat("</tbody></table>");
		} else {
			html = html.concat("<em>");
			html = html.concat(NO_EXTERNAL_SOURCES);
			html = html.concat("</em>");
		}
		return html;
	}
    
	/**
	 * Header labels go in unescaped, since the callers pass fixed text; only the two values are
	 * escaped.
	 */
	private String tr(String th1, String td1, String th2, String td2) {
    	String html = "<tr>";
    	
    	html = html.concat(th(th1, 0));
    	html = html.concat(td(StringEscapeUtils.escapeHtml(td1), 0));
    	
    	html = html.concat(th(th2, 0));
    	html = html.concat(td(StringEscapeUtils.escapeHtml(td2), 0));
    	
    	html = html.concat("</tr>");
    	return html;
    }
	
    /**
     * Content is inserted raw, so callers pass escaped text or built markup; a null isTd would
     * throw when unboxed.
     */
    private String tr(String content, Boolean isTd) {
    	String html = "<tr>";
    	
        if (!isTd) {
        	html = html.concat(th(content, 4));
        } else {
        	html = html.concat(td(content, 4));
        }
    	
    	html=html.concat("</tr>");
    	return html;
    }
    
    /**
     * Both the label and the value are escaped; the value cell spans three columns to fill the
     * four-wide table.
     */
    private String tr(String th, String td) {
    	String html = "<tr>";
    	
    	html = html.concat(th(StringEscapeUtils.escapeHtml(th), 0));
    	html = html.concat(td(StringEscapeUtils.escapeHtml(td), 3));
    	
    	html = html.concat("</tr>");
    	return html;
    }
}
