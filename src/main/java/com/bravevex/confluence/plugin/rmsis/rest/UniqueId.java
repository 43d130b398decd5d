/*
 * JAXB-bound holder of one id string, written straight from its field under the element name
 * uniqueId.
 */
package com.bravevex.confluence.plugin.rmsis.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UniqueId {
  @XmlElement(name = "uniqueId")
  private String uniqueId;

  /**
   * JAXB needs this no-argument constructor to create instances; it leaves the id null.
   */
  public UniqueId() {
  }

  public UniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }
}
