/*
 * Handles GET requests on /unique by returning a UniqueId body built from MyUtil.getUUID. The
 * resource keeps no state, so each request just asks the utility for a value.
 */
package com.bravevex.confluence.plugin.rmsis.rest;

import com.bravevex.confluence.plugin.rmsis.util.MyUtil;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/unique")
public class UniqueIdService {

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getUniqueId() {
    return Response.ok(new UniqueId(generateUniqueId())).build();
  }

  /**
   * Method to generate unique id
   * 
   * @return
   */
  private String generateUniqueId() {
    return MyUtil.getUUID();
  }
}
