/*
 * REST resource for lazily loaded macros. Macro request data is held in a cache under a uuid, and
 * the browser later calls /lazy/list or /lazy/report with that uuid to get the rendered content.
 * Each handler looks up the cached entry, runs the RMsis request through a new APIExecutor, and
 * returns a map. That map holds an "error" message, a "cre_url" authorisation link, or the entries
 * the macro's processor adds through setResult. List responses are also kept in Bandana under the
 * macro's unique id, so non-dynamic lists are served from that stored body instead of querying
 * JIRA again.
 */
package com.bravevex.confluence.plugin.rmsis.rest;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravevex.confluence.plugin.rmsis.factory.LazyListStoreFactory;
import com.bravevex.confluence.plugin.rmsis.factory.LazyReportStoreFactory;
import com.bravevex.confluence.plugin.rmsis.factory.helper.ListData;
import com.bravevex.confluence.plugin.rmsis.factory.helper.ReportData;
import com.bravevex.confluence.plugin.rmsis.processors.executor.APIExecutor;
import com.bravevex.confluence.plugin.rmsis.util.RMsisBandanaContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/lazy")
@Component
public class LazyAccessService {
  protected static final Logger LOG = LoggerFactory.getLogger(LazyAccessService.class);
  /**
   * Keys of the response map that the client reads: ERROR carries a message, and CRE carries the
   * URL where the user must authorise the application link.
   */
  private static final String ERROR = "error";
  private static final String CRE = "cre_url";
  private ApplicationLinkService appLinkService;
  private BandanaManager bandanaManager;
  private RMsisBandanaContext rmsisBandanaContext;
  private CacheManager cacheManager;

  @Autowired
  public LazyAccessService(@ComponentImport final ApplicationLinkService appLinkService,
      @ComponentImport final BandanaManager bandanaManager, @ComponentImport final CacheManager cacheManager) {
    this.appLinkService = appLinkService;
    this.bandanaManager = bandanaManager;
    this.rmsisBandanaContext = new RMsisBandanaContext();
    this.cacheManager = cacheManager;
  }

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Path("/list")
  public Response getListMacro(@Context HttpServletRequest request, @QueryParam("uuid") String uuid) {
    // When the store has no entry for the uuid, lazyMap is null and generateListResponse reports
    // the cache data as missing.
    LazyListStoreFactory factory = LazyListStoreFactory.instance(cacheManager);
    ListData lazyMap = factory.get(uuid);
    return Response.ok(generateListResponse(lazyMap)).build();
  }

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Path("/report")
  public Response getReportMacro(@Context HttpServletRequest request, @QueryParam("uuid") String uuid) {
    LazyReportStoreFactory factory = LazyReportStoreFactory.instance(cacheManager);
    ReportData lazyMap = factory.get(uuid);
    return Response.ok(generateReportResponse(lazyMap)).build();
  }

  private Map<String, Object> generateReportResponse(final ReportData lazyData) {
    Map<String, Object> contextMap = new HashMap<String, Object>();
    // The cache entry is absent, so the client is asked to reload the full page.
    if (null == lazyData) {
      LOG.error("Macro data not found in cache");
      contextMap.put(ERROR, "Cache data not found, please reload full page");
      return contextMap;
    }
    APIExecutor apiExecutor = new APIExecutor(appLinkService, lazyData.getMethod());
    String response = null;
    String error;
    try {
      response = apiExecutor.fetchApiResponse(lazyData.getRestURL(), lazyData.getPostParams());
      // When authorisation is required, fetchApiResponse returns null. The body is then not parsed
      // and only the authorisation URL is sent back.
      if (null == apiExecutor.getCredentialUrl()) {
        apiExecutor.processApiResponse(response);
        error = apiExecutor.getError();
        if (null != error) {
          contextMap.put(ERROR, error);
        } else {
          lazyData.getProcessor().setResult(apiExecutor, contextMap);
        }
      } else {
        contextMap.put(CRE, apiExecutor.getCredentialUrl());
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      contextMap.put(ERROR, e.getMessage());
    }
    return contextMap;
  }

  /**
   * Private method to generate response
   * 
   * @param lazyData cached macro data
   */
  private Map<String, Object> generateListResponse(final ListData lazyData) {
    String uniqueId;
    String response = null;
    String error;
    Map<String, Object> contextMap = new HashMap<String, Object>();
    Object storedResponse;
    if (null == lazyData) {
      LOG.error("Macro data not found in cache");
      contextMap.put(ERROR, "Cache data not found, please reload full page");
    } else {
      uniqueId = lazyData.getUniqueId();
      APIExecutor apiExecutor = new APIExecutor(appLinkService, lazyData.getMethod());
      storedResponse = bandanaManager.getValue(rmsisBandanaContext, uniqueId);
      try {
        // The stored body is reused only for non-dynamic content, and dynamic macros always fetch
        // live data. When the stored body is used no fetch happens, so credentialUrl stays null
        // and the body goes straight to parsing.
        if (null != storedResponse && !lazyData.isDynamicContent()) {
          response = storedResponse.toString();
        } else {
          response = apiExecutor.fetchApiResponse(lazyData.getRestURL(), lazyData.getPostParams());
        }
        if (null == apiExecutor.getCredentialUrl()) {
          apiExecutor.processApiResponse(response);
          if (null != apiExecutor.getError()) {
            contextMap.put(ERROR, apiExecutor.getError());
          } else {
            lazyData.getProcessor().setResult(apiExecutor, contextMap, lazyData.isDisplayAllColumns(),
                lazyData.getColumnsList());
            // Only a body that parsed without an RMsis error reaches this point, so error
            // responses are not written to Bandana. A body that was already stored is written
            // again on each successful read.
            if (!lazyData.isDynamicContent()) {
              bandanaManager.setValue(rmsisBandanaContext, uniqueId, response);
              bandanaManager.getValue(rmsisBandanaContext, uniqueId);
            }
          }
        } else {
          contextMap.put(CRE, apiExecutor.getCredentialUrl());
        }
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        contextMap.put(ERROR, e.getMessage());
      }
    }
    return contextMap;
  }
}
