/*
 * Wires the BigTop implementations into the base provider: after the base constructor runs, the
 * distribution protocol, config updater and coordination protocol fields are assigned BigTop
 * versions.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.app.ApplicationComponent;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.BaseDistributionProvider;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Distribution provider for BigTop app components.
 */
public class BigTopDistributionProvider extends BaseDistributionProvider {
    public BigTopDistributionProvider(
            Context ctx,
            ApplicationsClient appClient) {
        super(ctx, appClient);

        distributionProtocol = new BigTopDistributionProtocol();
        configUpdater = new BigTopApplicationConfigUpdater();
        coordinationProtocol = new BigTopCoordinationProtocol(ctx);
    }

    @Override
    public Map<ApplicationComponent, String> getApplicationComponentNames() {
        // Maps two components to their BigTop service names; a new immutable map is built on each
        // call, and any component not listed has no entry.
        return ImmutableMap.<ApplicationComponent, String>builder()
                .put(ApplicationComponent.YARN_RESOURCE_MANAGER, "hadoop-yarn-resourcemanager")
                .put(ApplicationComponent.MAPREDUCE_HISTORY_SERVER, "hadoop-mapred-historyserver")
                .build();
    }

    @Override
    public Map<ApplicationComponent, Integer> getApplicationComponentPorts() {
        // Only the resource manager web app port is given, 8088.
        return ImmutableMap.<ApplicationComponent, Integer>builder()
                .put(ApplicationComponent.YARN_RESOURCE_MANAGER_WEBAPP, 8088)
                .build();
    }
}
