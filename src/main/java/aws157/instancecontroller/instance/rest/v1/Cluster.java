/*
 * Serves HTTP endpoints under /cluster. Two of them are read-only views built by RestHelper. The
 * other two read and write string values by key in the StateStore held by RpcContext, and they
 * check their input with Guava Preconditions before touching the store.
 */
package aws157.instancecontroller.instance.rest.v1;

import aws157.instancecontroller.instance.rest.RestHelper;
import aws157.instancecontroller.instance.rest.model.Configuration;
import aws157.instancecontroller.instance.rest.model.NodeTopology;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.statestore.StateStore;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/cluster")
public class Cluster {

  @GET
  @Path("/configuration")
  @Produces("application/json")
  public Configuration getConfiguration() throws Exception {
    return RestHelper.buildConfiguration();
  }

  @GET
  @Path("/topology")
  @Produces("application/json")
  public List<NodeTopology> getClusterTopology(@QueryParam("node") String node,
      @QueryParam("componentName") List<String> components) throws Exception {
    // JAX-RS gives null for an absent componentName. Swapping in an empty list lets the isEmpty
    // check and the helper call run without null handling.
    if (components == null) {
      components = Collections.emptyList();
    }
    // Node and component filters exclude each other: node=a&componentName=b throws
    // IllegalArgumentException. A blank node (null, empty or whitespace) with components, or
    // neither filter, passes through.
    if (!StringUtils.isBlank(node) && !components.isEmpty()) {
      throw new IllegalArgumentException(
          "Both node and componentName parameters shouldn't be provided for filtering");
    }
    return RestHelper.getClusterTopology(node, components);
  }

  @GET
  @Path("/data/{key}")
  public String getData(@PathParam("key") String key) throws Exception {
    Preconditions.checkArgument(!StringUtils.isBlank(key), "key is blank");
    StateStore stateStore = RpcContext.getStateStore();
    // checkState throws IllegalStateException here, so reads never reach an unready store.
    Preconditions.checkState(stateStore.isReady(), "StateStore is not ready");
    return stateStore.getData(key);
  }

  @PUT
  @Path("/data")
  public Response putData(@FormParam("key") String key,
      @FormParam("data") String data) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(key), "key is blank");
    // Only a null value is rejected; an empty string passes and is saved.
    Preconditions.checkNotNull(data, "data is empty");
    StateStore stateStore = RpcContext.getStateStore();
    Preconditions.checkState(stateStore.isReady(), "StateStore is not ready");
    stateStore.saveData(key, data);
    return Response.ok().build();
  }

}
