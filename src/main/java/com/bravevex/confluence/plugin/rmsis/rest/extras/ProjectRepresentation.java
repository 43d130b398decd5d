/*
 * JAXB bean describing one project by its id, name and key, plus a flag for whether it is the
 * selected one. Each getter is marked as an element, so all four values are written out when it is
 * serialised.
 */
package com.bravevex.confluence.plugin.rmsis.rest.extras;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProjectRepresentation {

    private Long id;
    private String name;
    private String key;
    /**
     * Starts false, so a project nobody marks is written out as not selected rather than with a
     * null flag.
     */
    private Boolean isSelected = false;

    @XmlElement
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @XmlElement
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement
    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }
}
