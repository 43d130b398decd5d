// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Settings ignored, unlike Atlassian's builder.
 */
public class CacheSettingsBuilder {
    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings();
    }
}
