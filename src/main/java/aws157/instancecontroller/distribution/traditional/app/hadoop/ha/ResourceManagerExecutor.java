/*
 * Binds the generic Hadoop server-component executor to the ResourceManager component type. It
 * passes the type's app name, enum name and alias with the coordination protocol, and adds no
 * behaviour of its own.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.ha;

import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

public class ResourceManagerExecutor extends HadoopServerComponentExecutor {

    public ResourceManagerExecutor(CoordinationProtocol coordinationProtocol) {
        super(HadoopComponentType.ResourceManager.getAppName(), HadoopComponentType.ResourceManager.name(),
                HadoopComponentType.ResourceManager.getAlias(), coordinationProtocol);
    }

}
