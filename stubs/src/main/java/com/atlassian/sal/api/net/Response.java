// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response {
    String getHeader(String name);

    boolean isSuccessful();

    int getStatusCode();

    String getStatusText();

    InputStream getResponseBodyAsStream() throws ResponseException;
}
