// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);
}
