/*
 * Groups config entries by classification, producing one ConfigGroup per distinct classification
 * that holds that classification's properties.
 */
package aws157.instancecontroller.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Factory for creating ConfigGroup from configEntries
 */
public class ConfigGroupFactory {
  /**
   * For example, entries core-site a=1, hdfs-site b=2 and core-site c=3 give a core-site group
   * with a and c and an hdfs-site group with b. Group order follows the multimap's keys, not
   * necessarily the input order.
   */
  public static Collection<ConfigGroup> create(Collection<ConfigEntry> configEntries) {
    ListMultimap<String, Property> multimap = ArrayListMultimap.create();
    for (ConfigEntry configEntry : configEntries) {
      multimap.put(configEntry.getClassification(), configEntry.getProperty());
    }
    Map<String, Collection<Property>> classificationToPropertyCollection = multimap.asMap();

    List<ConfigGroup> results = new ArrayList<>();
    for (String classification : classificationToPropertyCollection.keySet()) {
      ConfigGroup configGroup = new ConfigGroup(classification, classificationToPropertyCollection.get(classification));
      results.add(configGroup);
    }
    return results;
  }
}
