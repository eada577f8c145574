/*
 * Adds nothing to BaseCoordinationProtocol. Its constructor only passes the Context to the base
 * class, so all coordination behavior comes from there.
 */
package aws157.instancecontroller.distribution.traditional;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.BaseCoordinationProtocol;

public class TraditionalCoordinationProtocol extends BaseCoordinationProtocol {
  public TraditionalCoordinationProtocol(Context context) {
    super(context);
  }
}
