/*
 * Sends one request to an RMsis REST path over the primary JIRA application link and keeps the
 * parsed outcome for the caller. fetchApiResponse builds the full URL and encodes the parameters
 * as a query string for GET or as a serialized map otherwise. It returns the raw body, or null
 * when the link needs user authorisation, in which case it records the authorisation URL. The
 * caller then passes that body to processApiResponse, which stores either the error text or the
 * result object for getError and getJson to read back. One instance holds the state of one request
 * at a time.
 */
package com.bravevex.confluence.plugin.rmsis.processors.executor;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request;
import com.bravevex.confluence.plugin.rmsis.processors.exceptions.CustomException;
import com.bravevex.confluence.plugin.rmsis.util.JiraRestAccess;
import com.bravevex.confluence.plugin.rmsis.util.MyUtil;
import com.bravevex.confluence.plugin.rmsis.util.RMsisJSON;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIExecutor {

  protected static final Logger LOG = LoggerFactory.getLogger(APIExecutor.class);
  private static final String URL_PARAM_START = "?";
  private static final String CONFIG_APP_LINK = "Primary JIRA application link url is not configured";
  private static final String ERR_RETRIEVING_RESPONSE = "An error occurred while retrieving content from JIRA server";
  private static final String ERR_IN_PARAMS = "Invalid encoding provided to encode params";
  private String error = null;
  private JSONObject json = null;
  /**
   * Set only when the last fetch needed user authorisation; callers check it before processing the
   * response.
   */
  private String credentialUrl = null;
  private ApplicationLinkService applicationLinkService;
  private Request.MethodType method;

  public APIExecutor(ApplicationLinkService applicationLinkService, Request.MethodType method) {
    this.applicationLinkService = applicationLinkService;
    // A null method falls back to GET.
    if (null == method) {
      method = Request.MethodType.GET;
    }
    this.method = method;
  }

  public String fetchApiResponse(String restUrl, Map<String, String> postParams) throws CustomException {
    String url = getUrl(restUrl);
    Map<String, String> postData = null;
    try {
      // For GET the parameters are appended to a URL that already ends in "?". For other methods
      // they go in the request body and the URL stays unchanged.
      if (Request.MethodType.GET.equals(method)) {
        url += MyUtil.getPostData(postParams);
      } else {
        postData = MyUtil.getPostDataSerialized(postParams);
      }
    } catch (UnsupportedEncodingException ue) {
      throw new CustomException(ERR_IN_PARAMS, ue);
    }
    JiraRestAccess jra = new JiraRestAccess(url, MyUtil.getPrimaryJiraApplink(applicationLinkService));
    jra.setMethodType(method);
    jra.setRequestParams(postData);
    // Cleared before each call so that an authorisation URL left over from an earlier call is not
    // reported.
    credentialUrl = null;
    try {
      return jra.execute();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      // A credentials failure is not thrown to the caller: the authorisation URL is kept and null
      // is returned. Any other failure becomes a CustomException carrying the original message.
      if (e instanceof CredentialsRequiredException) {
        CredentialsRequiredException ce = (CredentialsRequiredException) e;
        credentialUrl = ce.getAuthorisationURI().toString();
      } else {
        throw new CustomException(ERR_RETRIEVING_RESPONSE + " - " + e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Afterwards exactly one of error and json is non-null, and credentialUrl is cleared in both
   * cases.
   */
  public void processApiResponse(String response) {
    RMsisJSON rmsisJson = new RMsisJSON(response);
    if (rmsisJson.hasError()) {
      error = rmsisJson.getError();
      json = null;
      credentialUrl = null;
    } else {
      json = rmsisJson.getResultObject();
      error = null;
      credentialUrl = null;
    }
  }

  private String getUrl(String restUrl) throws CustomException {
    ApplicationLink primaryJiraApp = MyUtil.getPrimaryJiraApplink(applicationLinkService);
    String url;
    if (null == primaryJiraApp) {
      throw new CustomException(CONFIG_APP_LINK);
    }
    url = MyUtil.normalizeUrl(primaryJiraApp.getRpcUrl()) + restUrl;
    // The "?" is appended only for GET, which matches where fetchApiResponse puts the parameters.
    if (Request.MethodType.GET.equals(method)) {
      url += URL_PARAM_START;
    }
    return url;
  }

  public String getError() {
    return error;
  }

  public JSONObject getJson() {
    return json;
  }

  public String getCredentialUrl() {
    return credentialUrl;
  }
}
