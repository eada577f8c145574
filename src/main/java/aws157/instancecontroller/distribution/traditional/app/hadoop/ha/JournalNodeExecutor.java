/*
 * Binds the generic Hadoop server-component executor to the JournalNode component type. It passes
 * the type's app name, enum name and alias together with the coordination protocol, and adds no
 * behaviour of its own.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.ha;

import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

public class JournalNodeExecutor extends HadoopServerComponentExecutor {

    public JournalNodeExecutor(CoordinationProtocol coordinationProtocol) {
        super(HadoopComponentType.JournalNode.getAppName(), HadoopComponentType.JournalNode.name(),
                HadoopComponentType.JournalNode.getAlias(), coordinationProtocol);
    }

}
