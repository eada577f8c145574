/*
 * Executor for the DataNode component, with name, app name and alias taken from the DataNode entry
 * of HadoopComponentType. A reconfigure is handled by the inherited restart, not by applying
 * changes in place.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.regular;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;

public class DataNodeExecutor extends HadoopComponentExecutor {

  public DataNodeExecutor(CoordinationProtocol coordinationProtocol) {
    super(HadoopComponentType.DataNode.getAppName(), HadoopComponentType.DataNode.name(),
        HadoopComponentType.DataNode.getAlias(), coordinationProtocol);
  }

  @Override
  public void reconfigure(Context context) throws Exception {
    restart(context);
  }

}
