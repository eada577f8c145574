/*
 * Makes sure a shared one-time ZooKeeper format for the ZKFC has been done before the component
 * starts. prepare blocks in a polling loop that takes a distributed lock named FORMAT_ZK, reads a
 * shared state string, formats when the state is NOT_STARTED or PERFORMING, records FINISHED, then
 * sets a local flag. start refuses to run until that flag is set, so prepare (or setZkfcFormatted)
 * must come first. reconfigure restarts the process with a fixed pause between stop and start.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.ha;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.ComponentActionState;
import aws157.instancecontroller.distribution.traditional.app.hadoop.DfsActionCode;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

import com.google.common.base.Strings;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HA ZKFCExecutor
 *
 */
public class ZkfcExecutor extends HadoopServerComponentExecutor {

  private static Logger log = LoggerFactory.getLogger(ZkfcExecutor.class);

  /**
   * Pause in milliseconds between passes of the format loop that end without the flag set.
   */
  private static long ZKFC_FORMAT_CHECK_INTERVAL_MILLIS = 500;

  /**
   * Set only when this node formats or sees FINISHED in the shared state; start checks it before
   * delegating.
   */
  private boolean zkfcFormatted;

  public ZkfcExecutor(CoordinationProtocol coordinationProtocol) {
    super(HadoopComponentType.ZKFC.getAppName(), HadoopComponentType.ZKFC.name(),
        HadoopComponentType.ZKFC.getAlias(), coordinationProtocol);
    zkfcFormatted = false;
  }

  /**
   * Lets subclasses and same-package code set the flag directly, without the coordination round.
   */
  protected void setZkfcFormatted(boolean zkfcFormatted) {
    this.zkfcFormatted = zkfcFormatted;
  }

  @Override
  public void prepare(Context context) throws Exception {
    waitForZKFCToBeFormatted(context);
  }

  @Override
  public void start(Context context) throws Exception {
    // Without a prior successful prepare, start throws an IOException instead of launching the
    // process.
    if (zkfcFormatted) {
      super.start(context);
    } else {
      throw new IOException("ZKFC is not formatted");
    }
  }

  @Override
  public void reconfigure(Context context) throws Exception {
    // restart the ZKFC
    super.stop(context);
    // Fixed 5000 ms wait between stop and start; the calling thread is held for that time.
    Thread.sleep(5000);
    super.start(context);
  }

  /**
   * Check if ZKFC is formatted,
   * Format it if not
   */
  public synchronized void waitForZKFCToBeFormatted(Context context) throws InterruptedException {
    log.info("Checking if ZKFC is formatted");
    // There is no retry limit: failed passes repeat every 500 ms, and only an interrupt during the
    // sleep ends the loop early.
    while (!zkfcFormatted) {
      // Stays null when acquireLock throws, so the finally block skips the release.
      String lockToken = null;
      try {
        // The lock makes the read-then-write of the FORMAT_ZK state happen one node at a time.
        lockToken = getCoordinationProtocol().acquireLock(DfsActionCode.FORMAT_ZK.name());
        log.info("Try to get FORMAT_ZK state");
        String data = getCoordinationProtocol().getData(DfsActionCode.FORMAT_ZK.name());
        ComponentActionState state;
        // No stored value means no node has begun. An unknown value makes valueOf throw; that is
        // caught below and retried.
        if (Strings.isNullOrEmpty(data)) {
          state = ComponentActionState.NOT_STARTED;
        } else {
          state = ComponentActionState.valueOf(data);
        }
        switch (state) {
          case NOT_STARTED:
            log.info("ZKFC is not formatted");
            // PERFORMING is written before formatting, so a holder that fails mid-format leaves
            // PERFORMING for the next holder to see.
            getCoordinationProtocol()
                .saveData(DfsActionCode.FORMAT_ZK.name(), ComponentActionState.PERFORMING.name());
            log.info("Formatting ZKFC...");
            hadoopConnector.formatZKFC();
            getCoordinationProtocol()
                .saveData(DfsActionCode.FORMAT_ZK.name(), ComponentActionState.FINISHED.name());
            zkfcFormatted = true;
            break;
          // Because the lock is held, PERFORMING here means an earlier holder never reached
          // FINISHED, so this node formats again.
          case PERFORMING:
            log.info("ZK stuck in formatting state, formatting ZKFC again...");
            hadoopConnector.formatZKFC();
            getCoordinationProtocol()
                .saveData(DfsActionCode.FORMAT_ZK.name(), ComponentActionState.FINISHED.name());
            zkfcFormatted = true;
            break;
          case FINISHED:
            log.info("ZKFC has been formatted");
            zkfcFormatted = true;
            break;
          default:
            break;
        }
      } catch (Exception e) {
        // Any failure is logged and swallowed; the flag stays false, so the loop tries again.
        log.error(e.getMessage(), e);
      } finally {
        // Released in finally so the lock is freed even when formatting or saving fails.
        if (lockToken != null) {
          try {
            getCoordinationProtocol().releaseLock(DfsActionCode.FORMAT_ZK.name(), lockToken);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
          }
        }
        // Sleeps only when another pass is due. An InterruptedException propagates out of the
        // method.
        if (!zkfcFormatted) {
          Thread.sleep(ZKFC_FORMAT_CHECK_INTERVAL_MILLIS);
        }
      }
    }
  }

}
