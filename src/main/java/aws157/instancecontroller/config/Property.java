/*
 * Immutable key-value pair whose ordering, equality and hash code all use key and then value
 * through commons-lang builders, so sorting and set membership agree.
 */
package aws157.instancecontroller.config;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A key-value pair of a configuration classification
 */
public class Property implements Comparable<Property> {
  private final String key;
  private final String value;

  public Property(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  /**
   * Orders by key, then by value, using the same two fields as equals and hashCode.
   */
  @Override
  public int compareTo(final Property o) {
    // Keys decide first, so ("a","2") sorts before ("b","1"). The builder orders null before any
    // non-null value.
    return new CompareToBuilder()
        .append(key, o.key)
        .append(value, o.value)
        .toComparison();
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof is false for null, so equals(null) returns false.
    if (!(obj instanceof Property)) {
      return false;
    }
    Property other = (Property) obj;
    return new EqualsBuilder()
        .append(key, other.key)
        .append(value, other.value)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires an odd, non-zero initial value and multiplier, which 17 and 31 are.
    return new HashCodeBuilder(17, 31)
        .append(key)
        .append(value)
        .hashCode();
  }

  @Override
  public String toString() {
    // SIMPLE_STYLE prints only the values, with no class or field names, so ("a","1") shows as
    // "a,1".
    return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
        .append(this.key)
        .append(this.value)
        .toString();
  }
}
