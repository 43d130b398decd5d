// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
// No one signs in to the stand-in host, so every request is anonymous: get answers null, as Confluence does
// for an anonymous request.
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return null;
    }
}
