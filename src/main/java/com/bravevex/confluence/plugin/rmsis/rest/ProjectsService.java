/*
 * Returns the RMsis projects reachable through the primary JIRA application link and marks the one
 * linked to a given page. getProjects first reads the page's linked project key. getProjectList
 * then requests the project list URL, parses the RMsis JSON and builds ProjectRepresentation
 * entries. Failures at each stage are written into a shared ErrorRepresentation through setError
 * instead of being thrown, and the list built so far, possibly empty, is returned with it.
 * errorRepresentation and currentProjectKey are instance fields used across these steps, and
 * getProjects is synchronized, which stops concurrent requests on the shared instance from
 * overwriting each other's values.
 */
package com.bravevex.confluence.plugin.rmsis.rest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravevex.confluence.plugin.rmsis.rest.extras.ErrorRepresentation;
import com.bravevex.confluence.plugin.rmsis.rest.extras.ProjectRepresentation;
import com.bravevex.confluence.plugin.rmsis.util.JiraRestAccess;
import com.bravevex.confluence.plugin.rmsis.util.MyUtil;
import com.bravevex.confluence.plugin.rmsis.util.RMsisJSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/projects")
@Component
public class ProjectsService {
  private static final Logger log = LoggerFactory.getLogger(ProjectsService.class);
  private static final String URL_PARAM_START = "?";
  private static final String CONFIG_APPLINK = "Primary JIRA application link url is not configured";
  private static final String ERR_RETRIVING_RESPONSE = "An error occurred while retrieving content from JIRA server";
  private static final String ERR_IN_PARAMS = "Invalid encoding provided to encode params";
  private static final String ERR_PARSE_PROJECT_LIST = "Error while parsing list of project from RMsis";
  private static final String ERR_NO_PROJECT = "No projects found in RMsis, please create some project there before you continue";
  private static final String ERR_PROJECT_NOT_FOUND = "Project key for page is configured but project does not exists in RMsis";
  private static final String REST_URL = "/rest/service/1.0/project/list";
  private static final String PROJECT_ID = "id";
  private static final String PROJECT_NAME = "name";
  private static final String PROJECT_KEY = "projectKey";
  private static final String PROJECTS_KEY = "projectList";
  private ApplicationLinkService appLinkService;
  private ContentPropertyManager contentPropertyManager;
  private PageManager pageManager;
  /**
   * Replaced at the start of each getProjects call and filled by setError or by the warning branch
   * during that call.
   */
  private ErrorRepresentation errorRepresentation;
  /**
   * Project key that PageProjectLink stored on the page, or null when there is no page or no
   * stored link.
   */
  private String currentProjectKey;

  @Autowired
  public ProjectsService(@ComponentImport ApplicationLinkService appLinkService,
      @ComponentImport ContentPropertyManager contentPropertyManager, @ComponentImport PageManager pageManager) {
    this.appLinkService = appLinkService;
    this.contentPropertyManager = contentPropertyManager;
    this.pageManager = pageManager;
  }

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public synchronized Response getProjects(@Context HttpServletRequest request, @QueryParam("pageId") Long pageId) {
    // Must be created before the other steps, because setError writes into it.
    errorRepresentation = new ErrorRepresentation();
    setCurrentProjectKey(pageId);
    List<ProjectRepresentation> projects = getProjectList();
    return Response.ok(new Projects(errorRepresentation, projects)).build();
  }

  private void setCurrentProjectKey(Long pageId) {
    Page page = null == pageId ? null : pageManager.getPage(pageId);
    currentProjectKey = null;
    if (null != page) {
      currentProjectKey = contentPropertyManager.getStringProperty(page,
          "com.bravevex.confluence.plugin.rmsis-confluence.page-link");
    }
  }

  /**
   * Private method to fetch project list from RMsis
   * 
   * @return
   */
  private List<ProjectRepresentation> getProjectList() {
    String response = getApiResponse(REST_URL, new HashMap<String, String>());
    List<ProjectRepresentation> projects = new ArrayList<ProjectRepresentation>();
    // A null response means getUrl or getApiResponse has already recorded an error, so the list
    // stays empty.
    if (null != response) {
      JSONObject json = processApiResponse(response);
      if (null != json) {
        try {
          JSONArray projectArrays = json.getJSONArray(PROJECTS_KEY);
          int len = projectArrays.length();
          if (0 < len) {
            JSONObject projectObject;
            ProjectRepresentation project;
            // Records whether any listed project matched the page's key.
            boolean isSelected = false;
            for (int i = 0; i < len; i++) {
              projectObject = projectArrays.getJSONObject(i);
              project = new ProjectRepresentation();
              project.setId(projectObject.getLong(PROJECT_ID));
              project.setName(projectObject.getString(PROJECT_NAME));
              String projectKey = projectObject.getString(PROJECT_KEY);
              project.setKey(projectKey);
              // Calling equals on the listed key returns false when currentProjectKey is null, so
              // no project is selected for a page without a link.
              if (projectKey.equals(currentProjectKey)) {
                project.setIsSelected(true);
                isSelected = true;
              }
              projects.add(project);
            }
            // The page names a project that RMsis did not list. This is only a warning, so the
            // projects are still returned.
            if (null != currentProjectKey && !isSelected) {
              errorRepresentation.setHasWarning(true);
              errorRepresentation.setMessage(ERR_PROJECT_NOT_FOUND);
            }
          } else {
            setError(ERR_NO_PROJECT, null);
          }
        } catch (Exception je) {
          setError(ERR_PARSE_PROJECT_LIST, null, je);
        }
      }
    }
    return projects;
  }

  /**
   * Private method to generate URL
   * 
   * @param restUrl
   * @return
   */
  private String getUrl(String restUrl) {
    ApplicationLink primaryJiraApp = MyUtil.getPrimaryJiraApplink(appLinkService);
    String url = null;
    if (null == primaryJiraApp) {
      setError(CONFIG_APPLINK, null);
    } else {
      // The parameters are appended to this URL as a query string after the "?".
      url = MyUtil.normalizeUrl(primaryJiraApp.getRpcUrl()) + restUrl + URL_PARAM_START;
    }
    return url;
  }

  /**
   * Private method to request RMsis using JiraRestAccess object
   * 
   * @param restUrl
   * @param postParams
   * @return
   */
  private String getApiResponse(String restUrl, Map<String, String> postParams) {
    String url = getUrl(restUrl);
    if (null == url) {
      return null;
    }
    try {
      url += MyUtil.getPostData(postParams);
    } catch (UnsupportedEncodingException ue) {
      setError(ERR_IN_PARAMS, null, ue);
      return null;
    }
    JiraRestAccess jra = new JiraRestAccess(url, MyUtil.getPrimaryJiraApplink(appLinkService));
    try {
      return jra.execute();
    } catch (Exception e) {
      // Authorisation failures keep the exception message and add the authorisation URL as creUrl
      // so the client can send the user there. Other failures use a fixed message.
      if (e instanceof CredentialsRequiredException) {
        CredentialsRequiredException ce = (CredentialsRequiredException) e;
        setError(e.getMessage(), ce.getAuthorisationURI().toString(), e);
      } else {
        setError(ERR_RETRIVING_RESPONSE, null, e);
      }
    }
    return null;
  }

  /**
   * Private method set error in response
   * 
   * @param error
   * @param creUrl
   */
  private void setError(String error, String creUrl) {
    errorRepresentation.setExists(true);
    // A null creUrl leaves any earlier value in place. The message is replaced on each call, so
    // the last error recorded is the one returned.
    if (null != creUrl) {
      errorRepresentation.setCreUrl(creUrl);
    }
    errorRepresentation.setMessage(error);
  }

  /**
   * Private method set error in response
   * 
   * @param error
   * @param creUrl
   */
  private void setError(String error, String creUrl, Throwable exp) {
    setError(error, creUrl);
    // Logs the message together with the exception; exp must be non-null because its message is
    // read.
    log.error(error + " : " + exp.getMessage(), exp);
  }

  /**
   * Private method parse response from RMsis
   * 
   * @param response
   * @return
   */
  private JSONObject processApiResponse(String response) {
    RMsisJSON rmsisJson = new RMsisJSON(response);
    // RMsis reports errors inside the JSON body, so a successful HTTP call can still record an
    // error and return null here.
    if (rmsisJson.hasError()) {
      setError(rmsisJson.getError(), null);
      return null;
    }
    return rmsisJson.getResultObject();
  }
}
