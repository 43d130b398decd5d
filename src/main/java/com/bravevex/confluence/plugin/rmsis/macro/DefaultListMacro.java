/*
 * Renders a filtered list from the linked application, either at once or deferred. execute
 * validates the project and filter parameters, works out which columns to show, and builds the
 * request parameters. When isDisplay(context) is false, generateResponse fetches the data and
 * formats it straight into the Velocity context. Otherwise a ListData is stored in
 * LazyListStoreFactory under a new uuid and the template renders in its loading state. Subclasses
 * can change the macro key and table name by overriding getMacroKey and getTableName or by setting
 * MACRO_KEY. Static content keeps its raw response in Bandana, keyed by the unique id joined to
 * the page id.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.net.Request;
import com.bravevex.confluence.plugin.rmsis.factory.LazyListStoreFactory;
import com.bravevex.confluence.plugin.rmsis.factory.helper.ListData;
import com.bravevex.confluence.plugin.rmsis.processors.ListProcessor;
import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;
import com.bravevex.confluence.plugin.rmsis.util.MyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultListMacro extends DefaultRMsisMacro {

    protected static final Logger LOG = LoggerFactory.getLogger(DefaultListMacro.class);

    /**
     * Sent to the template as data_type so a deferred request marks itself as a list.
     */
    static final String DATA_TYPE_VALUE = "list";
    private static final String CLASS_NAME = "rmsis-report-macro-container";

    private static final String PROJECT_PARAM = "project_id";
    private static final String FILTER_PARAM = "filter_name";
    private static final String COLUMNS_PARAM = "columns";
    private static final String UNIQUE_ID_PARAM = "unique_id";
    private static final String CONTENT_PARAM = "content_type";
    private static final String CONTENT_STATIC = "Static";

    private static final String REST_URL = "/rest/service/1.0/rm/getFilteredData";
    private static final String INVALID_INPUT = "Invalid project key or filter name";

    /**
     * Serves both as the error prefix shown by the template and as the name passed to the
     * ListProcessor.
     */
    protected String MACRO_KEY = "RMsis List Macro";
    /**
     * Sent as the tableName request parameter, which is empty unless getTableName is overridden.
     */
    private String TABLE_NAME = "";

    private ListProcessor processor;

    public DefaultListMacro(BandanaManager bandanaManager, ApplicationLinkService appLinkService, CacheManager cacheManager) {
        super(bandanaManager, appLinkService, cacheManager);
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        // Called only for its side effect of creating the processor before any other use. The
        // return value is discarded.
        getProcessor();
        String filterName = params.get(FILTER_PARAM);
        String projectKey = params.get(PROJECT_PARAM);
        String columnsStringList = params.get(COLUMNS_PARAM);
        String contentType = params.get(CONTENT_PARAM);
        String uniqueId = params.get(UNIQUE_ID_PARAM);
        ContentEntityObject entity = context.getEntity();
        // Ties the key to the page: unique_id "abc" on page 123 gives "abc123". A missing
        // unique_id gives "null123" through string concatenation.
        uniqueId += entity.getId();

        // validate inputs
        if (null == projectKey || projectKey.isEmpty() || null == filterName || filterName.isEmpty()) {
            throw new MacroExecutionException(INVALID_INPUT);
        }

        boolean displayAllColumns = false;
        List<String> columnsList = new ArrayList<String>();
        // A missing or empty columns parameter shows all columns. Otherwise the list is split on
        // commas with surrounding whitespace removed, and Arrays.asList returns a fixed-size list.
        if (null == columnsStringList || columnsStringList.isEmpty()) {
            displayAllColumns = true;
        } else {
            columnsList = Arrays.asList(columnsStringList.split("\\s*,\\s*"));
        }

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("projectKey", projectKey);
        postParams.put("filterName", filterName);
        postParams.put("tableName", getTableName());
        // This is the render time in milliseconds. In the deferred branch it is kept inside the
        // stored ListData.
        postParams.put("timestamp", (new Date()).getTime() + "");

        boolean isDynamicContent = true;
        // Only the exact value "Static" turns off dynamic content. An absent or other value keeps
        // fetching fresh data.
        if (null != contentType && contentType.equals(CONTENT_STATIC)) {
            isDynamicContent = false;
        }

        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        // Starts false and is switched to true only in the deferred branch, where the template
        // shows a loading state.
        contextMap.put("loading", false);
        contextMap.put("class", CLASS_NAME);
        contextMap.put("errorPrefix", getMacroKey());

        APIExecutor apiExecutor = new APIExecutor(appLinkService, Request.MethodType.GET);
        if (!isDisplay(context)) {
            try {
                contextMap.putAll(generateResponse(uniqueId, displayAllColumns, columnsList, postParams, isDynamicContent, apiExecutor));
            } catch(Exception e) {
                throw new MacroExecutionException(e.getMessage(), e);
            }
        } else {
            // defer loading: store the request data under a uuid for later retrieval
            contextMap.put("loading", true);
            contextMap.put("data_type", DATA_TYPE_VALUE);
            LazyListStoreFactory storeFactory = LazyListStoreFactory.instance(cacheManager);
            String uuid = MyUtil.getUUID();
            contextMap.put("uuid", uuid);
            ListData.ListDataBuilder builder = new ListData.ListDataBuilder();
            builder
                    .setRestURL(REST_URL)
                    .setUniqueId(uniqueId)
                    .setDisplayAllColumns(displayAllColumns)
                    .setColumnsList(columnsList)
                    .setPostParams(postParams)
                    .setIsDynamicContent(isDynamicContent)
                    .setProcessor(getProcessor())
                    .setMethod(Request.MethodType.GET);
            // The stored record also keeps this macro's processor, so the later run formats the
            // data with the same macro key.
            storeFactory.put(uuid, builder.build());
            LOG.info("Putting values storage " + uuid);
        }
        return VelocityUtils.getRenderedTemplate("templates/macro/default.vm", contextMap);
    }

    /**
     * Fetches from REST_URL when nothing is stored or the content is dynamic. Otherwise it reuses
     * the stored string without any network call. A static response is saved to Bandana only after
     * the processor has handled it without error, so a response that failed processing is not
     * kept.
     */
    private Map<String, Object> generateResponse(String uniqueId, boolean displayAllColumns, List<String> columnsList, Map<String, String> postParams, boolean isDynamicContent, APIExecutor apiExecutor) throws Exception {
        Object storedResponse = bandanaManager.getValue(rmsisBandanaContext, uniqueId);

        Map<String, Object> contextMap = new HashMap<String, Object>();
        try {
            String response = null;
            if (null == storedResponse || isDynamicContent) {
                response = apiExecutor.fetchApiResponse(REST_URL, postParams);
            } else {
                response = storedResponse.toString();
            }
            if (null == apiExecutor.getCredentialUrl()) {
                apiExecutor.processApiResponse(response);
                if (null != apiExecutor.getError()) {
                    contextMap.put("error", apiExecutor.getError());
                } else {
                    getProcessor().setResult(apiExecutor, contextMap, displayAllColumns, columnsList);
                    if (!isDynamicContent) {
                        bandanaManager.setValue(rmsisBandanaContext, uniqueId, response);
                        bandanaManager.getValue(rmsisBandanaContext, uniqueId);
                    }
                }
            }
            // The credential URL goes to the template only when it is set, whether or not a
            // response was processed.
            if(null != apiExecutor.getCredentialUrl()) {
                contextMap.put("cre_url", apiExecutor.getCredentialUrl());
            }
            return contextMap;
        } catch (Exception ae) {
            LOG.error(ae.getMessage(), ae);
            throw new MacroExecutionException(ae.getMessage(), ae);
        }
    }

    /**
     * Created on the first call with the current getMacroKey(), then reused for the lifetime of
     * this macro object.
     */
    ListProcessor getProcessor(){
        if(null == processor){
            processor = new ListProcessor(getMacroKey());
        }
        return processor;
    }

    String getMacroKey(){
        return MACRO_KEY;
    }

    String getTableName(){
        return TABLE_NAME;
    }
}
