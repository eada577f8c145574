/*
 * Keeps the same configuration in two forms at once: a flat ordered set of ConfigEntry and a
 * collection of ConfigGroup trees, each built from the other. Lookups by classification or key go
 * through the groups, while iteration and equality go through the entries. setEntry updates both
 * so they stay in step.
 */
package aws157.instancecontroller.config;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class which helps change management and queries
 * against a simple set of ConfigEntry object.
 */
public class ConfigSet implements Iterable<ConfigEntry> {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigSet.class);
  private final Set<ConfigEntry> entries;
  private final Collection<ConfigGroup> configGroups;

  public ConfigSet(List<ConfigEntry> configEntries) {
    this.entries = Sets.newLinkedHashSet(configEntries);
    this.configGroups = ConfigGroupFactory.create(configEntries);
  }

  /**
   * Each group is flattened, with its nested properties tagged by the top-level classification.
   * The given collection itself is kept, so groups added later in setEntry go into it.
   */
  public ConfigSet(Collection<ConfigGroup> configGroups) {
    this.entries = Sets.newLinkedHashSet();
    for (ConfigGroup configGroup : configGroups) {
      this.entries.addAll(ConfigEntryFactory.create(configGroup));
    }
    this.configGroups = configGroups;
  }

  public Collection<ConfigGroup> getGroups() {
    return ImmutableSet.copyOf(configGroups);
  }

  /**
   * Searches each top-level group's tree in turn and returns the first match. It throws
   * UnknownClassificationException instead of returning null, and containsClassification and
   * containsKey turn that into false.
   */
  public ConfigGroup getGroup(String classification) {
    for (ConfigGroup configGroup : configGroups) {
      ConfigGroup cg = configGroup.getConfigGroup(classification);
      if (cg != null) {
        return cg;
      }
    }
    throw new UnknownClassificationException("Invalid classification name: " + classification);
  }

  public boolean containsClassification(String classification) {
    try {
      getGroup(classification);
      return true;
    } catch (UnknownClassificationException e) {
      return false;
    }
  }

  public Set<String> getClassifications() {
    Set<String> classifications = new HashSet<>();
    for (ConfigGroup configGroup : configGroups) {
      classifications.addAll(configGroup.getClassifications());
    }
    return classifications;
  }

  public boolean containsKey(String classification, String key) {
    try {
      ConfigGroup configGroup = getGroup(classification);
      return configGroup.containsKey(key);
    } catch (UnknownClassificationException e) {
      return false;
    }
  }

  /**
   * If the classification exists, its group value is overwritten and any entry with the same
   * classification and key is dropped before the new one is added, so the set holds one entry per
   * pair. Otherwise a new one-property group is appended.
   */
  public void setEntry(ConfigEntry configEntry) {
    try {
      ConfigGroup configGroup = getGroup(configEntry.getClassification());
      configGroup.setValue(configEntry.getProperty().getKey(), configEntry.getProperty().getValue());
      this.entries.removeIf(e -> e.getClassification().equals(configEntry.getClassification())
          && e.getProperty().getKey().equals(configEntry.getProperty().getKey()));
    } catch (UnknownClassificationException e) {
      ConfigGroup configGroup = new ConfigGroup(configEntry.getClassification(), Lists.newArrayList(configEntry.getProperty()));
      configGroups.add(configGroup);
    }
    this.entries.add(configEntry);
  }

  /**
   * Two sets are equal when their entries match, whatever their group structure.
   */
  public boolean equals(Object o) {
    if (!(o instanceof ConfigSet)) {
      return false;
    }
    ConfigSet other = (ConfigSet) o;
    return entries.equals(other.entries);
  }

  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public Iterator<ConfigEntry> iterator() {
    return entries.iterator();
  }
}
