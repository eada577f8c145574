/*
 * Executor for the ResourceManager component, with name, app name and alias taken from
 * HadoopComponentType. All other behaviour comes from the server executor base class.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.regular;

import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

public class ResourceManagerExecutor extends HadoopServerComponentExecutor {

  public ResourceManagerExecutor(CoordinationProtocol coordinationProtocol) {
    super(HadoopComponentType.ResourceManager.getAppName(),
        HadoopComponentType.ResourceManager.name(), HadoopComponentType.ResourceManager.getAlias(),
        coordinationProtocol);
  }

}
