package aws157.instancecontroller.distribution.traditional.app.dummy;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.common.AbstractComponentExecutor;

import java.io.IOException;

/**
 * Executor for running no-op operations.
 * 
 * 
 */
public class NoOpExecutor extends AbstractComponentExecutor {
  /**
   * Create NoOpExecutor with a given coordination protocol.
   */
  public NoOpExecutor(CoordinationProtocol coordinationProtocol) {
    // Registers under the Dummy application name, using the enum constant name "NoOp" as the
    // component name rather than the alias.
    super(
        DummyComponentType.NoOp.getAppName(),
        DummyComponentType.NoOp.name(),
        coordinationProtocol);
  }

  @Override
  public void init(Context context, ApplicationsAllocation allocation)
      throws IOException {
    // No init needed.
  }

  @Override
  public void reinit(Context context, ApplicationsAllocation allocation)
      throws IOException {
    // No reinit needed.
  }

  @Override
  public void prepare(Context context) throws Exception {
    // No prepare needed.
  }

  /**
   * Each start adds one to this component's counter in the coordination protocol and does nothing
   * else.
   */
  @Override
  public void start(Context context) throws Exception {
    // Increase the count for this component.
    getCoordinationProtocol().increaseCount(getName());
  }

  @Override
  public void stop(Context context) throws Exception {
    // No stop needed.
  }

  @Override
  public void restart(Context context) throws Exception {
    // Stop does nothing here, so a restart has exactly the effect of one more start: one more
    // count.
    stop(context);
    start(context);
  }

  @Override
  public void reconfigure(Context context) throws Exception {
    // No reconfiguration needed.
  }
}
