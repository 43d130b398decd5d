/*
 * Report macro that checks the project_id and report_name parameters and builds a GET request to
 * the report endpoint. For non-display output it fetches the report through an APIExecutor during
 * this render and lets the shared ReportProcessor fill the Velocity context. For display and
 * preview it renders a loading placeholder tagged with a random uuid instead. Under that uuid it
 * stores a ReportData holding the same URL, parameters, method and processor in the
 * LazyReportStoreFactory cache. Both paths end by rendering the common template.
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
import com.bravevex.confluence.plugin.rmsis.factory.LazyReportStoreFactory;
import com.bravevex.confluence.plugin.rmsis.factory.helper.ReportData;
import com.bravevex.confluence.plugin.rmsis.processors.ReportProcessor;
import com.bravevex.confluence.plugin.rmsis.processors.exceptions.CustomException;
import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;
import com.bravevex.confluence.plugin.rmsis.util.MyUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class ReportMacro extends DefaultRMsisMacro {
	
	private static final Logger LOG = LoggerFactory.getLogger(ReportMacro.class);
	
	static final String DATA_TYPE_VALUE = "report";
	
	private static final String CLASS_NAME = "rmsis-report-macro-container";

	private static final String PROJECT_PARAM = "project_id";
	private static final String REPORT_PARAM = "report_name";
	
	private static final String REST_URL = "/rest/service/1.0/requirement/getReport";
	
	private static final String INVALID_INPUT = "Invalid project key or report name";
	
	private static final String MACRO_KEY = "Report Macro";
	/**
	 * One processor per macro instance, shared by every render and by each ReportData stored from
	 * it.
	 */
	private ReportProcessor processor = new ReportProcessor(MACRO_KEY);
	
	@Autowired
	public ReportMacro(@ComponentImport BandanaManager bandanaManager, @ComponentImport ApplicationLinkService appLinkService,
                @ComponentImport CacheManager cacheManager) {
        super(bandanaManager, appLinkService, cacheManager);
	}
	
	@Override
	public String execute(Map<String, String> params, String paramString, ConversionContext conversionContext) throws MacroExecutionException {
        
		APIExecutor apiExecutor = new APIExecutor(appLinkService, Request.MethodType.GET);
		
		String reportName = params.get(REPORT_PARAM);
		String projectKey = params.get(PROJECT_PARAM);
		
		// Both parameters must be present and non-empty. A null or "" value in either fails here,
		// before any request or context is built.
		if(null==projectKey || projectKey.isEmpty() || null==reportName || reportName.isEmpty())
			throw new MacroExecutionException(INVALID_INPUT);
		
		 Map<String, String> postParams = new HashMap<String, String>();
	       
		 postParams.put("projectKey", projectKey);
		 postParams.put("reportName", reportName);
		 
		 Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		 contextMap.put(LOADING, false);
		 contextMap.put(CLASS, CLASS_NAME);
		 contextMap.put(ERROR_PREFIX, MACRO_KEY);
		 
		 // For any output type other than display or preview, the report is fetched while this
		 // render runs.
		 if(!isDisplay(conversionContext)) {
			String response = "";
			try{		
				response = apiExecutor.fetchApiResponse(REST_URL, postParams);
				// When the executor reports a credential URL, the response is left unprocessed and
				// only that URL reaches the template through CRE.
				if(null==apiExecutor.getCredentialUrl())
					apiExecutor.processApiResponse(response);
			} catch(CustomException ce) {
				// A failure while fetching or processing becomes a macro error with the same
				// message.
				throw new MacroExecutionException(ce.getMessage(), ce);
			}
			
			String error = apiExecutor.getError();
			// An executor error takes priority. The processor fills the result only when there is
			// neither an error nor a credential URL.
			if(null!=error) {
				contextMap.put(ERROR, error);
			}
			else if(null==apiExecutor.getCredentialUrl()) {
				processor.setResult(apiExecutor, contextMap);
			}
			// Put even when null, so the template gets the key on this path whatever the outcome.
			contextMap.put(CRE, apiExecutor.getCredentialUrl());
	
		} else {
			// lazy loading: store the request for later retrieval by uuid
			contextMap.put(LOADING, true);
			contextMap.put(DATA_TYPE, DATA_TYPE_VALUE);
			LazyReportStoreFactory storeFactory = LazyReportStoreFactory.instance(cacheManager);
			// A fresh uuid for each render keys the stored request, so two renders of the same
			// macro store separate entries.
			String uuid = MyUtil.getUUID();
			contextMap.put(UUID, uuid);
			
			ReportData.ReportDataBuilder builder = new ReportData.ReportDataBuilder();
			builder.setRestURL(REST_URL).setPostParams(postParams).setProcessor(processor).setMethod(Request.MethodType.GET);
			
			storeFactory.put(uuid, builder.build());
			LOG.info("Putting values storage " + uuid);
		}
		
		contextMap.put(CLASS, CLASS_NAME);
		
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
        
    }

}
