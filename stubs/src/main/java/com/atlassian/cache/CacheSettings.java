// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
// The stand-in host keeps its caches in memory for its run, so the settings carry no values.
package com.atlassian.cache;

public class CacheSettings {
}
