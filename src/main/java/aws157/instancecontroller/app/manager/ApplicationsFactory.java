/*
 * Builds application runtime objects for a Context from a DistributionManager. Each method asks
 * the manager for the enabled applications, the distribution protocol, the config updater and the
 * state checkers, then passes them to a constructor. newApplications creates an ApplicationsImpl
 * that starts in state NEW when there is no prior attempt, or restores one from an
 * ApplicationsAttempt. newBaseApplications builds a BaseApplications with no watcher, sequence id
 * generator or dispatcher.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ApplicationsImpl;
import aws157.instancecontroller.app.ApplicationsStateWatcher;
import aws157.instancecontroller.app.BaseApplications;
import aws157.instancecontroller.app.SequenceIdGenerator;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.event.Dispatcher;

import java.util.Collection;

public class ApplicationsFactory {

  public static ApplicationsImpl newApplications(
          Context context,
          DistributionManager distributionManager,
          ApplicationsStateWatcher applicationsStateWatcher,
          SequenceIdGenerator sequenceIdGenerator,
          Dispatcher dispatcher) {
    // Passes a null attempt, so this overload always takes the fresh-start branch.
    return newApplications(context,
                           distributionManager,
                           applicationsStateWatcher,
                           sequenceIdGenerator,
                           dispatcher,
                           null);
  }

  public static ApplicationsImpl newApplications(
          Context context,
          DistributionManager distributionManager,
          ApplicationsStateWatcher applicationsStateWatcher,
          SequenceIdGenerator sequenceIdGenerator,
          Dispatcher dispatcher,
          ApplicationsAttempt applicationsAttempt) {
    // All four parts are fetched from the distribution manager on every call; the factory keeps
    // nothing between calls.
    Applications applications = distributionManager.getEnabledApplications(context);
    DistributionProtocol distributionProtocol = distributionManager.getDistributionProtocol(context);
    ApplicationsConfigUpdater configUpdater = distributionManager.getConfigUpdater(context);
    Collection<ComponentStateChecker> stateCheckers = distributionManager.getStateCheckers(context);

    // With no attempt to restore, the applications start in state NEW and receive no candidates,
    // saved configuration or server component attempts.
    if (applicationsAttempt == null) {
      return new ApplicationsImpl(applications,
                                  ApplicationsState.NEW,
                                  distributionProtocol,
                                  configUpdater,
                                  applicationsStateWatcher,
                                  sequenceIdGenerator,
                                  stateCheckers,
                                  dispatcher);
    }
    // Restoring path: the attempt's state, candidates, applications configuration and server
    // component attempts replace the defaults of a fresh start. The applications, protocol,
    // updater and checkers still come from the current distribution manager.
    return new ApplicationsImpl(applications,
                                applicationsAttempt.getState(),
                                applicationsAttempt.getCandidates(),
                                distributionProtocol,
                                configUpdater,
                                applicationsStateWatcher,
                                sequenceIdGenerator,
                                stateCheckers,
                                dispatcher,
                                applicationsAttempt.getApplicationsConfiguration(),
                                applicationsAttempt.getServerComponentAttempts());
  }

  /**
   * Uses the same four lookups as newApplications but gets no state, watcher, sequence id
   * generator or dispatcher.
   */
  public static BaseApplications newBaseApplications(Context context,
                                                     DistributionManager distributionManager) {
    Applications applications = distributionManager.getEnabledApplications(context);
    DistributionProtocol distributionProtocol = distributionManager.getDistributionProtocol(context);
    ApplicationsConfigUpdater configUpdater = distributionManager.getConfigUpdater(context);
    Collection<ComponentStateChecker> stateCheckers = distributionManager.getStateCheckers(context);
    return new BaseApplications(applications,
                                distributionProtocol,
                                configUpdater,
                                stateCheckers);
  }
}
