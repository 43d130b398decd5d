/*
 * Performs one HTTP call to a URL over an application link and returns the response body as text.
 * A caller builds it with the URL and link, may switch the method and supply form parameters, then
 * calls execute, which runs retrieveContent with a handler that stores the body. Inside the link's
 * response callback, trusted-app errors and failed statuses become exceptions. Checked ones are
 * wrapped in ResponseException there and unwrapped again afterwards, so callers see the original
 * IOException or CredentialsRequiredException.
 */
package com.bravevex.confluence.plugin.rmsis.util;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestAccess {

    private static final Logger LOG = LoggerFactory.getLogger(JiraRestAccess.class);

    private String url;
    private ApplicationLink appLink;
    /**
     * Stays GET unless setMethodType changes it, and the parameter map is only sent when this is
     * POST.
     */
    private Request.MethodType methodType = Request.MethodType.GET;
    private Map<String, String> params = null;

    public JiraRestAccess(String url, ApplicationLink appLink) {
        this.url = url;
        this.appLink = appLink;
    }

    public void setMethodType(Request.MethodType type) {
        this.methodType = type;
    }

    public void setRequestParams(Map<String, String> params) {
        this.params = params;
    }

    // Collects the response body as a UTF-8 string
    private static class JiraResponseHandler {
        /**
         * Stays null until handleJiraResponse runs, which happens only after the status check has
         * passed.
         */
        String responseBody;

        String getResponseBody() {
            return responseBody;
        }

        void handleJiraResponse(InputStream in) throws IOException {
            responseBody = IOUtils.toString(in, "UTF-8");
        }
    }

    @SuppressWarnings("deprecation")
	private void checkForErrors(boolean success, int status, String statusMessage) throws IOException {
        // Maps failed statuses to exceptions. 401, 400 and 404 give IOExceptions, which
        // retrieveContent rethrows as such. 403 and every other status give unchecked exceptions,
        // which the callback's IOException catch does not wrap. For example, a 401 with status
        // text Unauthorized leaves execute as IOException "UNAUTHORIZED: Unauthorized".
        if (!success) {
            if (status == 403) {
                // FORBIDDEN
                throw new IllegalArgumentException(statusMessage);

            }else if (status == 401){
                // UNAUTHORIZED
                throw new IOException("UNAUTHORIZED: " + statusMessage);

            }else if (status == 400) {
                // BAD REQUEST
                throw new IOException("BAD REQUEST: " + statusMessage);

            }else if (status == 404) {
                // API NOT FOUND on RMsis site
            	throw new IOException("API NOT FOUND: Possibly RMsis version is not supported");
	                
            }else {
            	LOG.error("Received HTTP " + status + " from server. Error message: " + StringUtils.defaultString(statusMessage, "No status message"));
                throw new RuntimeException(statusMessage);
            }

        }
    }

    private void retrieveContent(final JiraResponseHandler responseHandler) throws IOException,
            CredentialsRequiredException, ResponseException {

        // Requests from this factory carry the link's configured authentication, and the factory
        // is also passed into any CredentialsRequiredException raised below.
        final ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
        final ApplicationLinkRequest request = requestFactory.createRequest(methodType, url);
        
        if (methodType.equals(Request.MethodType.POST) && null != params) {
	        // Each entry becomes one name/value pair, added in the map's iteration order.
	        for (String key : params.keySet()) {
	        	request.addRequestParameters(new String[] { key, params.get(key) });
			}	        
        }

        if (null != request) {
            // These headers ask caches not to serve a stored copy, so each call reaches the
            // server.
            request.setHeader("Pragma", "no-cache");
            request.setHeader("Cache-Control", "max-age=0");
            request.setHeader("X-Atlassian-Token", "no-check"); //no need to check the XSRF
            request.setSoTimeout(300000); // timeout of 5 min.

            try {
                request.execute(new ApplicationLinkResponseHandler<Object>() {
                    @Override
                    public Object handle(Response response) throws ResponseException {
                        try {
                            // A trusted-application failure is reported through headers. It is
                            // checked before the status and turned into a ResponseException
                            // carrying the server's error text.
                            if ("ERROR".equals(response.getHeader("X-Seraph-Trusted-App-Status"))) {
                                String error = response.getHeader("X-Seraph-Trusted-App-Error");
                                throw new ResponseException(error);
                            }
                            checkForErrors(response.isSuccessful(), response.getStatusCode(),
                                    response.getStatusText());
                            responseHandler.handleJiraResponse(response.getResponseBodyAsStream());
                        } catch (IOException ioe) {
                            throw new ResponseException(ioe);
                        }
                        return null;
                    }

                    @Override
                    public Object credentialsRequired(Response response) throws ResponseException {
                        // Wraps the credentials exception so it can leave the callback, whose
                        // signature only allows ResponseException, and the catch below unwraps it.
                        throw new ResponseException(new CredentialsRequiredException(requestFactory, ""));
                    }
                });
            } catch (ResponseException e) {
                // Restores the checked exception raised inside the callback. Any other
                // ResponseException, such as the trusted-app error, is rethrown unchanged.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                if (e.getCause() instanceof CredentialsRequiredException) {
                    throw (CredentialsRequiredException) e.getCause();
                }
                throw e;
            }
        }
    }
    
    /**
     * Retrieves the textual content using the configured applink and url.
     */
    
    public String execute() throws Exception {
        JiraResponseHandler handler = new JiraResponseHandler();
        
        retrieveContent(handler);
        
        LOG.info("Accessing response stream");

        return handler.getResponseBody();
    }
}
