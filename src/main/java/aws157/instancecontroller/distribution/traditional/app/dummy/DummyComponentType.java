package aws157.instancecontroller.distribution.traditional.app.dummy;

import aws157.instancecontroller.distribution.traditional.app.ApplicationType;

/**
 * Component types under dummy application. 
 * 
 * 
 */
public enum DummyComponentType {
  /**
   * NoOp belongs to the Dummy application; its alias "no-op" is fixed text and is not derived from
   * the constant name.
   */
  NoOp {
    @Override
    public String getAppName() {
      return ApplicationType.Dummy.name();
    }

    @Override
    public String getAlias() {
      return "no-op";
    }
  };
  
  /**
   * Get the corresponding application name.
   * */
  public abstract String getAppName();
  
  /**
   * Get the alias.
   * */
  public abstract String getAlias();
}
