/*
 * Holds one classification's key/value properties plus a set of nested groups, forming a tree
 * built either from a ComponentConfiguration message or from a flat property list. Lookups walk
 * the tree depth-first: by classification to find a subgroup, by key within a single group, or by
 * merging all levels into one map. Missing keys or classifications raise UnknownPropertyException
 * instead of returning null.
 */
package aws157.instancecontroller.config;

import aws157.instancecontroller.InstanceControllerProtos.ComponentConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Class to hold config data as group (classification) of properties
 */
public class ConfigGroup {
  private String classification;
  private Map<String, String> properties;
  private Set<ConfigGroup> configurations;

  public ConfigGroup() {
  }

  /**
   * Skips any property with a null key or value. A repeated key keeps its last value but its first
   * position in the insertion-ordered map. Nested groups start empty.
   */
  public ConfigGroup(String classification, Collection<Property> properties) {
    this.classification = classification;
    this.properties = new LinkedHashMap<>();
    for (Property property : properties) {
      if (property.getKey() != null && property.getValue() != null) {
        this.properties.put(property.getKey(), property.getValue());
      }
    }
    this.configurations = new HashSet<>();
  }

  /**
   * Recursively builds one child group per nested component configuration, so the whole message
   * tree is copied into ConfigGroup objects.
   */
  public ConfigGroup(final ComponentConfiguration componentConfiguration) {
    this.classification = componentConfiguration.getClassification();
    this.properties = new LinkedHashMap<>();
    for (KeyValue keyValue : componentConfiguration.getPropertyList()) {
      if (keyValue.getKey() != null && keyValue.getValue() != null) {
        this.properties.put(keyValue.getKey(), keyValue.getValue());
      }
    }

    Set<ConfigGroup> configurations = new LinkedHashSet<>();
    if (componentConfiguration.getConfigurationsList() != null) {
      for (ComponentConfiguration subConfig : componentConfiguration.getConfigurationsList()) {
        configurations.add(new ConfigGroup(subConfig));
      }
    }
    this.configurations = configurations;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public String getClassification() {
    return classification;
  }

  public Set<ConfigGroup> getConfigurations() {
    return configurations;
  }

  /**
   * Children are merged first and this group's own properties last, so a key defined here
   * overrides the same key from any nested group. Among children, the later one in iteration order
   * wins. The result is an unordered HashMap.
   */
  public Map<String, String> getAllProperties() {
    Map<String, String> properties = new HashMap<>();
    for (ConfigGroup configGroup : getConfigurations()) {
      properties.putAll(configGroup.getAllProperties());
    }
    properties.putAll(getProperties());
    return properties;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ConfigGroup)) {
      return false;
    }
    ConfigGroup other = (ConfigGroup) obj;
    return new EqualsBuilder()
        .append(classification, other.classification)
        .append(properties, other.properties)
        .append(configurations, other.configurations)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 31)
        .append(classification)
        .append(properties)
        .append(configurations)
        .hashCode();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
        .append(this.classification)
        .append(this.properties)
        .append(this.configurations)
        .toString();
  }

  /**
   * Looks only at this group's own properties, not nested ones, and throws instead of returning
   * null for an absent key.
   */
  public String getValue(String key) {
    if (getProperties().containsKey(key)) {
      return getProperties().get(key);
    }
    throw new UnknownPropertyException("Invalid property key: " + key);
  }

  /**
   * Finds the subgroup by classification anywhere in the tree, including this group itself, then
   * reads the key from that subgroup alone.
   */
  public String getValue(String classification, String key) {
    ConfigGroup configGroup = getConfigGroup(classification);
    if (configGroup != null) {
      return configGroup.getValue(key);
    }
    throw new UnknownPropertyException("Invalid property classification: "
        + classification + ", key: " + key);
  }

  public void setValue(String key, String value) {
    properties.put(key, value);
  }

  public boolean containsKey(String key) {
    return getProperties().containsKey(key);
  }

  /**
   * Depth-first: returns this group if its classification matches, else the first match found
   * among the nested groups, or null when none matches.
   */
  public ConfigGroup getConfigGroup(String classification) {
    if (this.classification.equals(classification)) {
      return this;
    }
    for (ConfigGroup configuration : getConfigurations()) {
      ConfigGroup configGroup = configuration.getConfigGroup(classification);
      if (configGroup != null) {
        return configGroup;
      }
    }
    return null;
  }

  /**
   * Collects the classification of this group and of every nested group; duplicates collapse in
   * the set.
   */
  public Set<String> getClassifications() {
    Set<String> classifications = new HashSet<>();
    classifications.add(getClassification());
    for (ConfigGroup configuration : getConfigurations()) {
      classifications.addAll(configuration.getClassifications());
    }
    return classifications;
  }
}
