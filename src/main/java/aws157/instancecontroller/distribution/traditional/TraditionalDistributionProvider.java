/*
 * Wires the traditional distribution together. The constructor builds a coordination protocol from
 * the context, a distribution protocol around that same coordination protocol, and a config
 * updater, and assigns them to fields inherited from BaseDistributionProvider. The two map methods
 * tell callers which component name and which port stand for given application components.
 */
package aws157.instancecontroller.distribution.traditional;

import aws157.instancecontroller.app.ApplicationComponent;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.BaseDistributionProvider;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Provides the traditional distribution.
 */
public class TraditionalDistributionProvider extends BaseDistributionProvider {

  public TraditionalDistributionProvider(Context context, ApplicationsClient applicationsClient) {
    super(context, applicationsClient);
    // Created before the distribution protocol, because that constructor hands this instance to
    // every component executor it builds.
    coordinationProtocol = new TraditionalCoordinationProtocol(context);
    distributionProtocol = new TraditionalDistributionProtocol(coordinationProtocol);
    configUpdater = new TraditionalApplicationsConfigUpdater(context);
  }

  /**
   * Maps application components to HadoopComponentType constant names, for example
   * YARN_RESOURCE_MANAGER to "ResourceManager". A new immutable map is built on each call.
   */
  @Override
  public Map<ApplicationComponent, String> getApplicationComponentNames() {
    // yarn and mr2
    return new ImmutableMap.Builder<ApplicationComponent, String>()
        .put(ApplicationComponent.YARN_RESOURCE_MANAGER, HadoopComponentType.ResourceManager.name())
        .put(ApplicationComponent.MAPREDUCE_HISTORY_SERVER, HadoopComponentType.JobHistoryServer.name())
        .build();
  }

  /**
   * Only the ResourceManager web application port is listed, so lookups for any other component
   * find no entry.
   */
  @Override
  public Map<ApplicationComponent, Integer> getApplicationComponentPorts() {
    // Ports of the application components.
    return new ImmutableMap.Builder<ApplicationComponent, Integer>()
        .put(ApplicationComponent.YARN_RESOURCE_MANAGER_WEBAPP, 9026)
        .build();
  }
}
