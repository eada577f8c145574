/*
 * Runs the instance's startup scripts as a batch of bootstrap actions. The base batch runner gets
 * the script list and the type name. Each action is handed to a ScriptRunner, which fetches and
 * executes it under its own identifier. The completed-action count is read from and written to the
 * DAO, so progress is kept outside this object.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.dao.InstanceControllerDAO;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Script runner adapter for bootstrapping actions */
public class ScriptBootstrapActionBatchRunner extends AbstractBootstrapActionBatchRunner<ExtraInstanceData.Script> {
    private static Logger log = LoggerFactory.getLogger(ScriptBootstrapActionBatchRunner.class);
    private static final String SCRIPT_TYPE_NAME = "Script";
    private final ScriptRunner scriptRunner;

    public ScriptBootstrapActionBatchRunner(Context context, InstanceControllerDAO dao) {
        super(context, context.getExtraInstanceData().startupScripts, SCRIPT_TYPE_NAME, dao);

        // The s3 field is inherited and already set by the superclass constructor; ScriptRunner
        // rejects it if null. BOOTSTRAP_ACTION selects the bootstrap-specific missing-script error
        // code.
        scriptRunner = new ScriptRunner(s3, new File(context.getApplicationProperties()
                .getBootstrapActionsWorkingPath()), new File(context.getApplicationProperties()
                .getBootstrapActionsLoggingPath()), InstanceStatusMessageSource.BOOTSTRAP_ACTION);
    }

    @Override
    protected void runAction(ExtraInstanceData.Script action, String identifier) throws IOException,
            InterruptedException {
        scriptRunner.runScript(action.name, action.args, identifier);
    }

    @Override
    public int getCompletedActionsCount() {
        return dao.getBootstrapActionCompleted();
    }

    @Override
    public void setCompletedActionsCount(int count) {
        dao.setBootstrapActionCompleted(count);
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
