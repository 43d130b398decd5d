/*
 * Carries an error report that a REST resource can return, marshalled by JAXB as a root element
 * with four properties read through the annotated getters: whether an error exists, its message, a
 * separate warning flag and a URL string.
 */
package com.bravevex.confluence.plugin.rmsis.rest.extras;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorRepresentation {

    /**
     * Both flags start false and both strings start null, so a fresh instance reports no error and
     * no warning.
     */
    private Boolean exists = false;
    private String message = null;
    private String creUrl = null;
    private Boolean hasWarning = false;

    @XmlElement
    public Boolean getExists() {
        return exists;
    }

    public void setExists(Boolean exists) {
        this.exists = exists;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    @XmlElement
    public Boolean getHasWarning() {
        return hasWarning;
    }

    public void setHasWarning(Boolean hasWarning) {
        this.hasWarning = hasWarning;
    }
    @XmlElement
    public String getCreUrl() {
        return creUrl;
    }

    public void setCreUrl(String creUrl) {
        this.creUrl = creUrl;
    }
}
