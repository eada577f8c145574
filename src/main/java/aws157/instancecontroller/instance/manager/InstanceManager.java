/*
 * Event handler for instance manager events that also exposes the instance's current lifecycle
 * state, its record, its candidates, its application configuration and whether it is configured
 * and its applications running.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.event.EventHandler;

import java.util.List;

/**
 * The core class in IC managing instance's lifecycle
 *
 */
public interface InstanceManager extends EventHandler<InstanceManagerEvent> {

  boolean isInstanceConfigured();

  boolean isApplicationsRunning();

  InstanceState getState();

  Instance getInstance();

  List<Instance> getCandidates();

  ApplicationsConfiguration getApplicationsConfiguration();
  
}
