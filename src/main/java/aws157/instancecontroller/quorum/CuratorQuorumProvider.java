/*
 * Joins quorum readiness reporting with Curator's ensemble provider in one interface.
 */
package aws157.instancecontroller.quorum;

import org.apache.curator.ensemble.EnsembleProvider;

public interface CuratorQuorumProvider extends QuorumProvider, EnsembleProvider {
}
