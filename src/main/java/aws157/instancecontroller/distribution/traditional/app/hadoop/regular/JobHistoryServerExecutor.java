/*
 * Executor for the JobHistoryServer component. Its name, app name and alias come from
 * HadoopComponentType, and every behaviour is inherited from the server executor base class.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.regular;

import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

public class JobHistoryServerExecutor extends HadoopServerComponentExecutor {

  public JobHistoryServerExecutor(CoordinationProtocol coordinatorProtocol) {
    super(HadoopComponentType.JobHistoryServer.getAppName(),
        HadoopComponentType.JobHistoryServer.name(), HadoopComponentType.JobHistoryServer.getAlias(),
        coordinatorProtocol);
  }
}
