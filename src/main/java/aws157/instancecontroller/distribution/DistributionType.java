package aws157.instancecontroller.distribution;

/**
 * Enum distribution types
 */
public enum DistributionType {
    /**
     * Of these, DefaultDistributionManager only ever reports BigTop.
     */
    Traditional, // Default EMR image
    BigTop, // Distribution installed with BigTop
    ThirdParty // Customer-provided image with other Hadoop distributions
}
