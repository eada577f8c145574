/*
 * Declares one stop(async) operation that may throw InterruptedException, plus an implicitly
 * static shared logger.
 */
package aws157.instancecontroller.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface Stoppable {

  Log log = LogFactory.getLog(Stoppable.class);

  public void stop(boolean async) throws InterruptedException;
}
