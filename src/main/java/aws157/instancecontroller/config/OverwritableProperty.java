/*
 * A Property that carries an extra, mutable overwritable flag.
 */
package aws157.instancecontroller.config;

public class OverwritableProperty extends Property {
  private boolean overwritable;

  /**
   * Defaults the flag to true when no value is given.
   */
  public OverwritableProperty(String key, String value) {
    this(key, value, true);
  }

  public OverwritableProperty(String key, String value, boolean overwritable) {
    super(key, value);
    this.overwritable = overwritable;
  }

  public boolean isOverwritable() {
    return overwritable;
  }

  public void setOverwritable(boolean overwritable) {
    this.overwritable = overwritable;
  }
}
