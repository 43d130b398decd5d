/*
 * Links a Confluence page to an RMsis project. A GET with pageId and projectKey stores the key as
 * a content property on the page, and ProjectsService later reads that property to mark the
 * selected project. The response is HTTP 200 in every case and carries an ErrorRepresentation.
 * Callers detect failure through its exists flag and message rather than through the status.
 */
package com.bravevex.confluence.plugin.rmsis.rest;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravevex.confluence.plugin.rmsis.rest.extras.ErrorRepresentation;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("pageProjectLink")
@Component
public class PageProjectLink {
  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(PageProjectLink.class);
  private static final String PAGE_NOT_FOUND = "Invalid page or page not found";
  private static final String INVALID_PROJECT = "Invalid project selected, please select a valid project";
  private static final String NO_EDIT_PERMISSION = "You do not have permission to edit this page";

  private ContentPropertyManager contentPropertyManager;
  private PageManager pageManager;
  private PermissionManager permissionManager;

  @Autowired
  public PageProjectLink(@ComponentImport ContentPropertyManager contentPropertyManager,
      @ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager) {
    this.contentPropertyManager = contentPropertyManager;
    this.pageManager = pageManager;
    this.permissionManager = permissionManager;
  }

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response link(@Context HttpServletRequest request, @QueryParam("pageId") Long pageId,
      @QueryParam("projectKey") String projectKey) {
    ErrorRepresentation error = new ErrorRepresentation();
    // A missing pageId skips the lookup. A null result from getPage, for instance for an unknown
    // id, is reported the same way, as PAGE_NOT_FOUND.
    Page page = null == pageId ? null : pageManager.getPage(pageId);
    // The property is written only when the page exists, a key was given and the current user may
    // edit that page. An empty projectKey string passes this check.
    if (null != page && null != projectKey
        && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
      contentPropertyManager.setStringProperty(page, "com.bravevex.confluence.plugin.rmsis-confluence.page-link",
          projectKey);
    } else {
      error.setExists(true);
      // The checks run in the same order as the condition above, so the first one that fails picks
      // the message. For example, a missing page with no key reports PAGE_NOT_FOUND.
      if (null == page) {
        error.setMessage(PAGE_NOT_FOUND);
      } else if (null == projectKey) {
        error.setMessage(INVALID_PROJECT);
      } else {
        error.setMessage(NO_EDIT_PERMISSION);
      }
    }
    return Response.ok(error).build();
  }
}
