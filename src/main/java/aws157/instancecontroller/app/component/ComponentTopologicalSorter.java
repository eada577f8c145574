package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders components so that each one comes after the components it depends on.
 */
public class ComponentTopologicalSorter {

  /**
   * Returns a new, mutable list. Dependencies on names that are not in the list are ignored, and
   * components with no order between them keep their input order.
   *
   * @throws IllegalArgumentException if the dependencies among the given components form a cycle
   */
  public static List<Component> sort(List<Component> components) {
    List<Component> remaining = new ArrayList<>(components);
    List<Component> sorted = new ArrayList<>(components.size());
    while (!remaining.isEmpty()) {
      int next = -1;
      for (int i = 0; i < remaining.size() && next < 0; i++) {
        if (!dependsOnAny(remaining.get(i), remaining)) {
          next = i;
        }
      }
      // Every remaining component waits for another remaining one, itself included.
      if (next < 0) {
        List<String> names = new ArrayList<>();
        for (Component component : remaining) {
          names.add(component.getName());
        }
        throw new IllegalArgumentException("Cyclic dependency among components " + names);
      }
      sorted.add(remaining.remove(next));
    }
    return sorted;
  }

  private static boolean dependsOnAny(Component component, List<Component> others) {
    if (!component.hasDependentComponents()) {
      return false;
    }
    for (Component other : others) {
      if (component.getDependentComponents().contains(other.getName())) {
        return true;
      }
    }
    return false;
  }
}
