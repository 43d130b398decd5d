/*
 * Requirement macro that validates a requirement key, an optional version, a display type and a
 * column. It then gets the requirement from a REST endpoint through an APIExecutor and renders it
 * with the common template. Content is dynamic by default and fetched on every render. With
 * content_type Static, the first response that processes without error is saved in Bandana under
 * the unique_id parameter, and later renders replay it instead of calling the API.
 * RequirementProcessor fills the Velocity context according to the display type and column.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.bravevex.confluence.plugin.rmsis.macro.helper.DisplayType;
import com.bravevex.confluence.plugin.rmsis.processors.RequirementProcessor;
import com.bravevex.confluence.plugin.rmsis.processors.exceptions.CustomException;
import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class RequirementMacro extends DefaultRMsisMacro {
	
private static final Logger LOG = LoggerFactory.getLogger(RequirementMacro.class);
	
	private static final String CLASS_NAME = "rmsis-requirement-macro-container";
	private static final String INLINE_CLASS = "inline-class";
	private static final String INLINE_CLASS_NAME = "rmsis-requirement-inline";
	private static final String REQ_PARAM = "id";
	private static final String VERSION_PARAM = "version";
	private static final String TYPE_PARAM = "display_type";
	private static final String UNIQUE_ID_PARAM = "unique_id";
	private static final String CONTENT_PARAM = "content_type";
	private static final String COLUMN_PARAM = "column";

	private static final String REST_URL = "/rest/service/1.0/requirement/getByKey";
	private static final String INVALID_INPUT = "Invalid requirement key or version number";
	
	/**
	 * Checked against the whole key by String.matches. "PRJ-R12" passes, while "PRJ-R0",
	 * "PRJ-R012" and "PRJ-12" fail.
	 */
	private static final String REQ_REGEX = ".*-R[1-9][0-9]*";
	
	private static final String TYPE_FULL = "Full";
	private static final String TYPE_BRIEF = "Brief";
	private static final String TYPE_SPECIFIC = "Specific";
	
	private static final String CONTENT_STATIC = "Static";
	
	private static final String INVALID_VERSION = "Invalid version number";
	private static final String INVALID_COLUMN = "Invalid name of column";
	
	private static final String MACRO_KEY = "Requirement Macro";
	private RequirementProcessor processor = new RequirementProcessor(MACRO_KEY);
	
	@Autowired
	public RequirementMacro(@ComponentImport BandanaManager bandanaManager, @ComponentImport ApplicationLinkService appLinkService,
                @ComponentImport CacheManager cacheManager) {
        super(bandanaManager, appLinkService, cacheManager);
	}

	@Override
	public String execute(Map<String, String> params, String paramString, ConversionContext conversionContext) throws MacroExecutionException {
        
		APIExecutor apiExecutor = new APIExecutor(appLinkService, Request.MethodType.GET);
		
		String requirementKey = params.get(REQ_PARAM);
		Integer version= null;
		String type = params.get(TYPE_PARAM);
		String contentType = params.get(CONTENT_PARAM);
		String uniqueId = params.get(UNIQUE_ID_PARAM);
		String column = params.get(COLUMN_PARAM);
		
		try {
			// The version may be missing, which leaves it null. "3" parses to 3, while "v3" or ""
			// raises the invalid version error.
			if(null!= params.get(VERSION_PARAM))
				version = Integer.valueOf(params.get(VERSION_PARAM));
		} catch(NumberFormatException nfe) {
			throw new MacroExecutionException(INVALID_VERSION, nfe);
		}
		
		if(null==requirementKey || !requirementKey.matches(REQ_REGEX))
			throw new MacroExecutionException(INVALID_INPUT);
		
		// Brief is the default. A null or unknown display_type, including a different case such as
		// "full", falls back to it.
		DisplayType displayType = DisplayType.BRIEF;
		if(TYPE_BRIEF.equals(type))
			displayType = DisplayType.BRIEF;
		else if(TYPE_FULL.equals(type))
			displayType = DisplayType.FULL;
		else if(TYPE_SPECIFIC.equals(type))
			displayType = DisplayType.SPECIFIC;
		
		// Trimmed first, so a column made only of spaces counts as empty in the check below.
		if(null!=column)
			column = column.trim();
		
		// Only the Specific type requires a column; Brief and Full accept a missing one.
		if(displayType.equals(DisplayType.SPECIFIC) && (null==column || column.isEmpty()))
			throw new MacroExecutionException(INVALID_COLUMN);
		
		boolean isDynamicContent = true;
		// Only the exact value "Static" turns dynamic content off.
		if(null!=contentType && contentType.equals(CONTENT_STATIC))
			isDynamicContent = false;
		
		// Looked up on every render; with dynamic content the value is read but not used.
		Object storedResponse = bandanaManager.getValue(rmsisBandanaContext, uniqueId);
		
		Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		try {
			
			String response = "";
			
			// Calls the API when nothing is stored or the content is dynamic, for example a Static
			// macro whose unique_id has no saved response yet.
			if(null==storedResponse || isDynamicContent) {
				Map<String, String> postParams = new HashMap<String, String>();
			       
				postParams.put("requirementKey", requirementKey);
				
				if(null!=version)
					postParams.put("version", version.toString());
				
				//Appending timestamp to the request
				postParams.put("timestamp", new Date().getTime()+"");
				
				response = apiExecutor.fetchApiResponse(REST_URL, postParams);
			} else {
				// Replays the saved response text without making a request.
				response = storedResponse.toString();
			}
			
			// The response is processed only when no credential URL was set; otherwise the
			// template receives just that URL.
			if(null==apiExecutor.getCredentialUrl()) {
				apiExecutor.processApiResponse(response);
				
				String error = apiExecutor.getError();
				if(null!=error) {
					contextMap.put(ERROR, error);
				}
				else {
					//save response if static content
					if(!isDynamicContent) {
						// Saved only when processing produced no error, so an error response never
						// becomes the stored copy for later static renders.
						bandanaManager.setValue(rmsisBandanaContext, uniqueId, response);
					}
					
					processor.setResult(apiExecutor, contextMap, displayType, column);
				}
			}
	
		} catch(CustomException ce) {
			// A failure while fetching or processing becomes a macro error with the same message.
			throw new MacroExecutionException(ce.getMessage(), ce);
		} 
		
		contextMap.put(CLASS, CLASS_NAME);
		contextMap.put(CRE, apiExecutor.getCredentialUrl());
		// Brief and Specific output also gets the inline class; Full keeps only the container
		// class.
		if(!DisplayType.FULL.equals(displayType))
			contextMap.put(INLINE_CLASS, INLINE_CLASS_NAME);
		contextMap.put(ERROR_PREFIX, MACRO_KEY);
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

}
