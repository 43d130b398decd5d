/*
 * JAXB-bound response body for the project list service, pairing an ErrorRepresentation with the
 * list of projects. Its fields are serialised directly as "error" and "projects". The no-argument
 * constructor lets JAXB create instances.
 */
package com.bravevex.confluence.plugin.rmsis.rest;

import com.bravevex.confluence.plugin.rmsis.rest.extras.ErrorRepresentation;
import com.bravevex.confluence.plugin.rmsis.rest.extras.ProjectRepresentation;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Projects {
  @XmlElement(name = "error")
  private ErrorRepresentation error;

  @XmlElement(name = "projects")
  private List<ProjectRepresentation> projects;

  public Projects() {
  }

  public Projects(ErrorRepresentation error, List<ProjectRepresentation> projects) {
    this.error = error;
    this.projects = projects;
  }

  public ErrorRepresentation getError() {
    return error;
  }

  public void setError(ErrorRepresentation error) {
    this.error = error;
  }

  public List<ProjectRepresentation> getProjects() {
    return projects;
  }

  public void setProjects(List<ProjectRepresentation> projects) {
    this.projects = projects;
  }
}
