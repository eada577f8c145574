/*
 * Executor for the NodeManager component, with name, app name and alias taken from
 * HadoopComponentType. A reconfigure calls the inherited restart instead of changing the running
 * process in place.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.regular;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;

public class NodeManagerExecutor extends HadoopComponentExecutor {

  public NodeManagerExecutor(CoordinationProtocol coordinationProtocol) {
    super(HadoopComponentType.NodeManager.getAppName(), HadoopComponentType.NodeManager.name(),
        HadoopComponentType.NodeManager.getAlias(), coordinationProtocol);
  }

  @Override
  public void reconfigure(Context context) throws Exception {
    restart(context);
  }

}
