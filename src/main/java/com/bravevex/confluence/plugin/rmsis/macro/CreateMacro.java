/*
 * Renders a rich-text macro that links its body text to a requirement in the linked application.
 * On the first render no Bandana entry exists under the macro's unique_id. The macro then POSTs a
 * create request, sending the page's project key, the trimmed body as the summary, the full body
 * as the description, and the page id, and it saves the returned id and key under that unique_id.
 * Later renders find the saved entry and GET the requirement by key instead. The result, an error
 * or a credential URL is put into a Velocity context and rendered through the create-requirement
 * template.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.bravevex.confluence.plugin.rmsis.Constants;
import com.bravevex.confluence.plugin.rmsis.processors.exceptions.CustomException;
import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CreateMacro extends DefaultRMsisMacro {
    private static final Logger LOG = LoggerFactory.getLogger(CreateMacro.class);
    private static final String CLASS_NAME = "rmsis-create-requirement-macro-container";
    private static final String HAS_FETCH_ERROR = "has_fetch_error";
    private static final String MACRO_KEY = "RMsis Create Requirement Macro";

    private static final String UNIQUE_ID_PARAM = "unique_id";

    private static final String INVALID_INPUT = "Macro must have body to create requirement summary";
    private static final String INVALID_PROJECT_KEY = "Please define RMsis project associated with this page";
    private static final String GEN_ERROR = "Error processing associated requirement";

    private static final String CREATE_URL = "/rest/service/1.0/requirement/create";
    private static final String GET_URL = "/rest/service/1.0/requirement/getByKey";

    private static final String RESPONSE_REQ = "requirement";
    private static final String RES_REQ_ID = "id";
    /**
     * Responses may name the requirement key either "requirementKey" or "key". setResult tries
     * this name first and falls back to the other, and the saved Bandana map always uses "key".
     */
    private static final String RES_REQ_KEY  = "requirementKey";
    private static final String RES_REQ_OLD_KEY  = "key";
    private static final String RES_REQ_TEXT  = "text";

    private static final String REQ_ID = "requirement_id";
    private static final String REQ_KEY = "requirement_key";
    private static final String BODY = "body";

    private static final String TEMPLATE = "templates/macro/create-requirement.vm";

    private ContentPropertyManager contentPropertyManager;
    private PageManager pageManager;

    @Autowired
    public CreateMacro(@ComponentImport BandanaManager bandanaManager, @ComponentImport ApplicationLinkService appLinkService,
                       @ComponentImport CacheManager cacheManager, @ComponentImport PageManager pageManager,
                       @ComponentImport ContentPropertyManager contentPropertyManager) {
        super(bandanaManager, appLinkService, cacheManager);
        this.pageManager = pageManager;
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        String uniqueId = params.get(UNIQUE_ID_PARAM);
        // If the rendering entity is not found as a page, projectKey stays null and execution
        // fails with INVALID_PROJECT_KEY.
        Long pageId = context.getEntity().getId();
        Page page = pageManager.getPage(pageId);

        String projectKey = null;
        if(null != page) {
            projectKey = contentPropertyManager.getStringProperty(page, Constants.PAGE_PROJECT_LINK_PROPERTY);
        }

        // validate inputs
        String summary = body.trim();
        // The body is checked before the project, so a body of only whitespace reports
        // INVALID_INPUT even on a page with no linked project.
        if (summary.isEmpty()) {
            throw new MacroExecutionException(INVALID_INPUT);
        }
        else if(null == projectKey || projectKey.equals("")) {
            throw new MacroExecutionException(INVALID_PROJECT_KEY);
        }

        // Reads the map that this method saved on an earlier successful create, which holds
        // "project", "id" and "key" entries.
        Object linkedData = bandanaManager.getValue(rmsisBandanaContext, uniqueId);
        String linkedRequirementId = null, linkedRequirementKey = null;
        if(null != linkedData) {
            Map<String, String> linkedMap = (Map<String, String>) linkedData;
            linkedRequirementId = linkedMap.get(RES_REQ_ID);
            linkedRequirementKey = linkedMap.get(RES_REQ_OLD_KEY);
        }

        Map<String, String> postParams = new HashMap<String, String>();
        String url = null;
        APIExecutor apiExecutor;
        if(null == linkedRequirementId) {
            postParams.put("projectKey", projectKey);
            postParams.put("summary", summary);
            // The description sends the untrimmed body, while the summary sends the trimmed copy.
            postParams.put("description", body);
            postParams.put("pageId", pageId.toString());
            url = CREATE_URL;
            apiExecutor = new APIExecutor(appLinkService, Request.MethodType.POST);
        }
        else {
            postParams.put("requirementKey", linkedRequirementKey);
            apiExecutor = new APIExecutor(appLinkService, Request.MethodType.GET);
            url = GET_URL;
        }

        String response = null;
        try {
            response = apiExecutor.fetchApiResponse(url, postParams);
        } catch (CustomException ce) {
            // Any CustomException from the fetch stops rendering, with its message passed on.
            throw new MacroExecutionException(ce.getMessage(), ce);
        }

        boolean hasFetchError = false;
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        // The response is processed only when the executor has no credential URL. Otherwise the
        // template gets the URL as cre_url and no result.
        if (null == apiExecutor.getCredentialUrl()) {
            apiExecutor.processApiResponse(response);
            String error = apiExecutor.getError();
            if (null != error) {
                contextMap.put("error", error);
                // hasFetchError is set only when looking up an already linked requirement fails. A
                // failed create sets only the error message.
                if(null != linkedRequirementId) {
                    hasFetchError = true;
                }
            } else {
                setResult(contextMap, apiExecutor);
                // The link is saved only after a new create that yielded a key. For id 42 and key
                // "K1" it stores {"project": projectKey, "id": "42", "key": "K1"}. A missing id is
                // stored as the text "null", because String.valueOf receives a null Object.
                if(null == linkedRequirementId && null != contextMap.get(REQ_KEY)) {
                    Map<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("project", projectKey);
                    dataMap.put(RES_REQ_ID, String.valueOf(contextMap.get(REQ_ID)));
                    dataMap.put(RES_REQ_OLD_KEY, contextMap.get(REQ_KEY).toString());
                    bandanaManager.setValue(rmsisBandanaContext, uniqueId, dataMap);
                }
            }
        }

        contextMap.put(BODY, body);
        contextMap.put(HAS_FETCH_ERROR, hasFetchError);
        contextMap.put("cre_url", apiExecutor.getCredentialUrl());
        contextMap.put("class", CLASS_NAME);
        contextMap.put("errorPrefix", MACRO_KEY);
        contextMap.put(UNIQUE_ID_PARAM, uniqueId);
        return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
    }

    /**
     * Builds the display text from the "requirement" object in the parsed JSON. The id is optional
     * and becomes null when it is absent or not numeric. The key falls back from "requirementKey"
     * to "key", and the text is required. Key "K1" with text "A & B" produces "Associated with
     * Requirement {K1: A &amp; B}". A missing key or text goes to the outer catch and yields
     * GEN_ERROR.
     */
    private void setResult(Map<String, Object> contextMap, APIExecutor apiExecutor) {
        try {
            JSONObject requirement = apiExecutor.getJson().getJSONObject(RESPONSE_REQ);
            Long id;
            try {
                id = requirement.getLong(RES_REQ_ID);
            } catch (JSONException e){
                id = null;
            }
            String key;
            try {
                key = requirement.getString(RES_REQ_KEY);
            } catch (JSONException e){
                key = requirement.getString(RES_REQ_OLD_KEY);
            }
            String text = requirement.getString(RES_REQ_TEXT);

            String content = "Associated with Requirement {";
            content = content.concat(StringEscapeUtils.escapeHtml(key));
            content = content.concat(": ");
            content = content.concat(StringEscapeUtils.escapeHtml(text));
            content = content.concat("}");

            contextMap.put("result", content);
            contextMap.put(REQ_ID, id);
            contextMap.put(REQ_KEY, key);
        } catch (JSONException je) {
            LOG.error(je.getMessage(), je);
            contextMap.put("error", GEN_ERROR);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            contextMap.put("error", "Error generating macro content");
        }
    }
}
