/*
 * Metrics event whose type is always PROVISION_COMPONENTS_FAILED; its constructor takes no
 * arguments and passes nothing else to the base event.
 */
package aws157.instancecontroller.metrics;

public class MetricsProvisionComponentsFailedEvent extends MetricsEvent {

  public MetricsProvisionComponentsFailedEvent() {
    super(MetricsEventType.PROVISION_COMPONENTS_FAILED);
  }

}
