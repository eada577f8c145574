/*
 * Static constructors that build a ConfigSet from entries, from ConfigGroups, from Hadoop config
 * messages, from component configuration messages, or from an RPC client's configuration response.
 */
package aws157.instancecontroller.config;

import aws157.instancecontroller.InstanceControllerProtos.ComponentConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry;
import aws157.instancecontroller.rpc.ConcreteRpcClient;
import aws157.instancecontroller.rpc.methods.ConfigurationMethod;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides helper methods to construct ConfigSet from different sources
 */
public class ConfigSetFactory {
  private ConfigSetFactory() {
  }

  public static ConfigSet empty() {
    return new ConfigSet(new ArrayList<ConfigEntry>());
  }

  /**
   * Fetches the configuration over RPC and keeps only the site-classified groups.
   */
  public static ConfigSet create(ConcreteRpcClient rpcClient) {
    ConfigurationMethod.Response response = rpcClient.configuration();
    return filterSiteConfigs(response.configurations);
  }

  /**
   * Only top-level groups whose classification ends in -site are kept; the nested groups inside
   * them stay as they are.
   */
  public static ConfigSet filterSiteConfigs(Iterable<ConfigGroup> configurations) {
    return create(Iterables.filter(configurations, new Predicate<ConfigGroup>() {
      @Override
      public boolean apply(@Nullable ConfigGroup input) {
        return input.getClassification().endsWith("-site");
      }
    }));
  }

  public static ConfigSet create(Iterable<ConfigGroup> configGroups) {
    return new ConfigSet(Lists.newArrayList(configGroups));
  }

  public static ConfigSet create(ConfigEntry... configEntries) {
    List<ConfigEntry> configEntryList = Lists.newArrayList(configEntries);
    return new ConfigSet(configEntryList);
  }

  /**
   * Each message becomes one entry via ConfigEntry.of, so its file tag sets the classification.
   * Which overload runs depends on the static element type; for example, a List of
   * HadoopConfigEntry lands here.
   */
  public static ConfigSet create(Collection<HadoopConfigEntry> hadoopConfigEntries) {
    Iterable<ConfigEntry> transformed = Iterables.transform(hadoopConfigEntries, new Function<HadoopConfigEntry, ConfigEntry>() {
      @Nullable
      @Override
      public ConfigEntry apply(HadoopConfigEntry input) {
        return ConfigEntry.of(input);
      }
    });
    return new ConfigSet(Lists.newArrayList(transformed));
  }

  /**
   * Each message becomes a ConfigGroup tree, and ConfigSet then flattens those trees into entries.
   */
  public static ConfigSet create(List<ComponentConfiguration> componentConfigurations) {
    List<ConfigGroup> configGroups = new ArrayList<>();
    for (ComponentConfiguration componentConfiguration : componentConfigurations) {
      configGroups.add(new ConfigGroup(componentConfiguration));
    }
    return new ConfigSet(configGroups);
  }
}
