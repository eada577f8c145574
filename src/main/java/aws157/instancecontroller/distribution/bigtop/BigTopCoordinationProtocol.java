/*
 * Uses the base coordination behaviour unchanged, bound to the given Context, with no
 * BigTop-specific overrides.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.BaseCoordinationProtocol;

public class BigTopCoordinationProtocol extends BaseCoordinationProtocol {
    public BigTopCoordinationProtocol(Context ctx) {
        super(ctx);
    }
}
