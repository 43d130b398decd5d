// Stand-in for Confluence's application links: one primary JIRA link whose requests go over real HTTP to
// the link's RPC URL (the setting rmsis.url); with that setting empty there is no link. POST requests send
// their parameters as a form; a 401 answer goes to the handler's credentialsRequired.
package stubs.confluence;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PrimaryJiraLink implements ApplicationLink, ApplicationLinkRequestFactory {
    private final URI rpcUrl;

    private PrimaryJiraLink(URI rpcUrl) {
        this.rpcUrl = rpcUrl;
    }

    /** The link service: the primary JIRA link to rpcUrl, or no link when rpcUrl is empty. */
    static ApplicationLinkService service(String rpcUrl) {
        final List<ApplicationLink> links = new ArrayList<ApplicationLink>();
        if (!rpcUrl.isEmpty()) {
            links.add(new PrimaryJiraLink(URI.create(rpcUrl)));
        }
        return new ApplicationLinkService() {
            @Override
            public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
                return JiraApplicationType.class.equals(type) ? links : Collections.<ApplicationLink>emptyList();
            }
        };
    }

    @Override
    public boolean isPrimary() {
        return true;
    }

    @Override
    public URI getRpcUrl() {
        return rpcUrl;
    }

    @Override
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        // Requests carry no credentials here, because the factory is the link itself and sends
        // plain HTTP. In Confluence the authenticated factory signs each request on behalf of the
        // current user.
        return this;
    }

    @Override
    public URI getAuthorisationURI() {
        return URI.create(rpcUrl + "/plugins/servlet/applinks/oauth/login-dance/authorize");
    }

    @Override
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    private static class HttpRequest implements ApplicationLinkRequest {
        private final Request.MethodType methodType;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        private final StringBuilder form = new StringBuilder();
        private int soTimeout;

        HttpRequest(Request.MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public Request setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        @Override
        public Request setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        @Override
        public Request addRequestParameters(String... params) {
            try {
                for (int i = 0; i + 1 < params.length; i += 2) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
                            .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(methodType.name());
                connection.setReadTimeout(soTimeout);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (Request.MethodType.POST.equals(methodType)) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                HttpResponse response = new HttpResponse(connection);
                return 401 == response.getStatusCode() ? responseHandler.credentialsRequired(response)
                        : responseHandler.handle(response);
            } catch (IOException e) {
                throw new ResponseException(e);
            }
        }
    }

    private static class HttpResponse implements Response {
        private final HttpURLConnection connection;
        private final int statusCode;
        private final String statusText;

        HttpResponse(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            this.statusCode = connection.getResponseCode();
            this.statusText = connection.getResponseMessage();
        }

        @Override
        public String getHeader(String name) {
            return connection.getHeaderField(name);
        }

        @Override
        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getStatusText() {
            return statusText;
        }

        @Override
        public InputStream getResponseBodyAsStream() throws ResponseException {
            try {
                return isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
            } catch (IOException e) {
                throw new ResponseException(e);
            }
        }
    }
}
