/*
 * Serves /node/status. GET returns the status built by RestHelper, and POST can first flag log
 * pushing as done in the DAO before returning the same status.
 */
package aws157.instancecontroller.instance.rest.v1;

import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.instance.rest.RestHelper;
import aws157.instancecontroller.instance.rest.model.NodeStatus;
import aws157.instancecontroller.master.RpcContext;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/node")
public class Node {

  @GET
  @Path("/status")
  @Produces("application/json")
  public NodeStatus getStatus() {
    return RestHelper.buildNodeStatus();
  }

  @POST
  @Path("/status")
  @Produces("application/json")
  public NodeStatus updateStatus(@FormParam("logpusherDone") String logpusherDone) {
    // The flag is set only when the form value is "true" in any letter case. A missing field or
    // other text just returns the status.
    if (Boolean.valueOf(logpusherDone)) {
      InstanceControllerDAO icDao = RpcContext.getIcDao();
      icDao.setLogPusherDone();
    }
    return RestHelper.buildNodeStatus();
  }
}
