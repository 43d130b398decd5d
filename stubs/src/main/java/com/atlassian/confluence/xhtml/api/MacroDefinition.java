// Stand-in for the Atlassian API type of this name, which no registry here serves: only the members that
// the plug-in and the stand-in host call. Written from its callers; no Atlassian code.
package com.atlassian.confluence.xhtml.api;

import java.util.HashMap;
import java.util.Map;

public class MacroDefinition {
    private final Map<String, String> parameters;
    private final Map<String, Object> typedParameters = new HashMap<String, Object>();
    private int schemaVersion;

    public MacroDefinition(Map<String, String> parameters, int schemaVersion) {
        this.parameters = new HashMap<String, String>(parameters);
        this.schemaVersion = schemaVersion;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setTypedParameter(String name, Object value) {
        typedParameters.put(name, value);
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }
}
