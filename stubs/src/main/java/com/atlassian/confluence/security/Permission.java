// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
package com.atlassian.confluence.security;

public final class Permission {
    public static final Permission EDIT = new Permission();

    private Permission() {
    }
}
