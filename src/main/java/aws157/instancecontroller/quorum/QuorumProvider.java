/*
 * Reports whether a quorum is ready and gives its bind information, which may fail with
 * IOException.
 */
package aws157.instancecontroller.quorum;

import java.io.IOException;

public interface QuorumProvider {
    public boolean isReady();
    public String getBindInformation() throws IOException;
}
