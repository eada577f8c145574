/*
 * Runs the system actions listed in the context's extra instance data as a batch, using the
 * abstract bootstrap batch runner. Each action is executed through ScriptRunner with one shared
 * external script. The count of completed actions is read from and written to the DAO's
 * system-action counter through getCompletedActionsCount and setCompletedActionsCount.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.util.SystemActionMain;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemBootstrapActionBatchRunner extends AbstractBootstrapActionBatchRunner<ExtraInstanceData.SystemAction>
{
    private static Logger log = LoggerFactory.getLogger(SystemBootstrapActionBatchRunner.class);
    private static final String RUN_SYSTEM_ACTION_SCRIPT = "/usr/bin/run-system-action";
    private static final String SYSTEM_ACTION_TYPE_NAME = "System Action";

    private final ScriptRunner scriptRunner;

    public SystemBootstrapActionBatchRunner(Context context, InstanceControllerDAO dao)
    {
        super(context, context.getExtraInstanceData().systemActions, SYSTEM_ACTION_TYPE_NAME, dao);

        // The s3 field comes from the base class. The working and log directories come from
        // application properties, and status messages are tagged with the SYSTEM_ACTION source.
        scriptRunner = new ScriptRunner(s3,
                new File(context.getApplicationProperties().getSystemActionsWorkingPath()),
                new File(context.getApplicationProperties().getSystemActionsLoggingPath()),
                InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource.SYSTEM_ACTION);
    }

    @Override
    protected void runAction(ExtraInstanceData.SystemAction systemAction, String actionKey) throws IOException, InterruptedException
    {
        // The action type becomes the script's first argument, followed by the action's own args.
        // For type T with args [a, b], the script gets [T, a, b].
        List<String> theArgs = Lists.newArrayList(systemAction.type);
        theArgs.addAll(systemAction.args);
        // Return codes are interpreted by SystemActionMain's handler, not by a default one.
        scriptRunner.runScript(RUN_SYSTEM_ACTION_SCRIPT, theArgs, actionKey, SystemActionMain.SYSTEM_ACTION_RETURN_CODE_HANDLER);
    }

    @Override
    public int getCompletedActionsCount()
    {
        return dao.getSystemActionCompleted();
    }

    @Override
    public void setCompletedActionsCount(int completedActionsCount)
    {
        dao.setSystemActionCompleted(completedActionsCount);
    }

    @Override
    protected Logger getLogger()
    {
        return log;
    }
}
