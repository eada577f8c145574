/*
 * Mutable bean holding an application's name, whether it supports HA, and two component lists, one
 * general and one for HA. The setters store the given list references directly and the getters
 * return those same references, so callers share and can change the lists held here.
 */
package aws157.instancecontroller.distribution.metadata;

import java.util.List;

public class Application {
  private String appName;
  private boolean haSupported;
  private List<Component> components;
  private List<Component> componentsForHA;
 
  public String getAppName() {
    return appName;
  }
  public void setAppName(String appName) {
    this.appName = appName;
  }
  public boolean isHaSupported() {
    return haSupported;
  }
  public void setHaSupported(boolean haSupported) {
    this.haSupported = haSupported;
  }
  public List<Component> getComponents() {
    return components;
  }
  public void setComponents(List<Component> components) {
    this.components = components;
  }
  public List<Component> getComponentsForHA() {
    return componentsForHA;
  }
  public void setComponentsForHA(List<Component> componentsForHA) {
    this.componentsForHA = componentsForHA;
  }
  
}
