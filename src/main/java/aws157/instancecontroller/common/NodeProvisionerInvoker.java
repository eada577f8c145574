/*
 * Declares a single call that may fail with IO or interruption.
 */
package aws157.instancecontroller.common;

import java.io.IOException;

interface NodeProvisionerInvoker {
    void invoke() throws IOException, InterruptedException;
}
