/*
 * Flattens a ConfigGroup into ConfigEntry objects, one per key of its merged properties, all
 * tagged with that group's own classification.
 */
package aws157.instancecontroller.config;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

public class ConfigEntryFactory {
  /**
   * Creates a collection of ConfigEntry (property along its classification) of a ConfigGroup
   */
  public static Collection<ConfigEntry> create(final ConfigGroup configGroup) {
    // getAllProperties includes nested groups, so their keys get the outer classification here.
    // The lazy transform is copied into a list so the entries are built only once.
    final Iterable<ConfigEntry> configEntries = Iterables.transform(configGroup.getAllProperties().entrySet(),
        new Function<Map.Entry<String, String>, ConfigEntry>() {
          @Nullable
          @Override
          public ConfigEntry apply(final Map.Entry<String, String> input) {
            return new ConfigEntry(configGroup.getClassification(), new Property(input.getKey(), input.getValue()));
          }
        });
    return Lists.newArrayList(configEntries);
  }
}
