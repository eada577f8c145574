package aws157.instancecontroller.distribution.metadata;

import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.ComponentType;

import java.util.List;

/**
 * Component metadata of an application, read with Gson. Related components are referred to by
 * name, and disallowed instance roles by InstanceRole name.
 */
public class Component {
  private String name;
  private ComponentType type;
  private ComponentRole role;
  private int expectedNum;
  private List<String> collocatedComponents;
  private List<String> dependentComponents;
  private List<String> disallowedInstanceRoles;

  public String getName() {
    return name;
  }

  public ComponentType getType() {
    return type;
  }

  public ComponentRole getRole() {
    return role;
  }

  public int getExpectedNum() {
    return expectedNum;
  }

  public List<String> getCollocatedComponents() {
    return collocatedComponents;
  }

  public List<String> getDependentComponents() {
    return dependentComponents;
  }

  public List<String> getDisallowedInstanceRoles() {
    return disallowedInstanceRoles;
  }
}
