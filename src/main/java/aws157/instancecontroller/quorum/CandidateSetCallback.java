/*
 * Callback that receives a map from string keys to raw byte values on each update.
 */
package aws157.instancecontroller.quorum;

import java.util.Map;

public interface CandidateSetCallback {

    void onUpdate(Map<String, byte[]> instanceMap);

}
