// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

public interface JiraApplicationType extends ApplicationType {
}
