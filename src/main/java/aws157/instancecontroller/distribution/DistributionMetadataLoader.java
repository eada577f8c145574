/*
 * Supplies a Distribution record for a context, or throws IOException when its source can't be
 * read.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.metadata.Distribution;

import java.io.IOException;

public interface DistributionMetadataLoader {

    Distribution load(Context context) throws IOException;

}
