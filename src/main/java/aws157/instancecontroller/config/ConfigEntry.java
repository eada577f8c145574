/*
 * Pairs one Property with the classification it belongs to, and compares, orders and hashes on
 * both parts so entries can sit in sets and be sorted.
 */
package aws157.instancecontroller.config;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Property holder which provides its classification info
 */
public class ConfigEntry implements Comparable<ConfigEntry> {
  private String classification;
  private Property property;

  public ConfigEntry(String classification, Property property) {
    this.classification = classification;
    this.property = property;
  }

  public String getClassification() {
    return classification;
  }

  public Property getProperty() {
    return property;
  }

  /**
   * Builds an entry from a Hadoop config message: the key and value become the Property, and the
   * file tag becomes a classification via ConfigUtils, so a tag named CORE would give core-site.
   */
  public static ConfigEntry of(HadoopConfigEntry hadoopConfigEntry) {
    Property property = new Property(hadoopConfigEntry.getKey(), hadoopConfigEntry.getValue());
    String classification = ConfigUtils.hadoopConfigNameToClassification(hadoopConfigEntry.getFileTag());
    return new ConfigEntry(classification, property);
  }


  /**
   * Orders by classification first and only falls back to the property ordering when the
   * classifications are equal.
   */
  @Override
  public int compareTo(final ConfigEntry o) {
    int value = classification.compareTo(o.classification);
    if (value != 0) {
      return value;
    }
    return property.compareTo(o.property);
  }

  /**
   * Equality and hashCode use the same two fields, which keeps them consistent for hash sets such
   * as the one in ConfigSet.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ConfigEntry)) {
      return false;
    }
    ConfigEntry other = (ConfigEntry) obj;
    return new EqualsBuilder()
        .append(classification, other.classification)
        .append(property, other.property)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 31)
        .append(classification)
        .append(property)
        .hashCode();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
        .append(this.classification)
        .append(this.property)
        .toString();
  }
}
