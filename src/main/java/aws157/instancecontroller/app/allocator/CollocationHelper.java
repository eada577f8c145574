/*
 * Groups components that must share a machine into bundles. Each component first gets the set
 * reached by following its collocation links transitively. Sets sharing any name are then merged
 * repeatedly until no two overlap, so each connected group ends up as one bundle. The components
 * map must contain every name that appears in a collocation list.
 */
package aws157.instancecontroller.app.allocator;

import aws157.instancecontroller.common.record.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class CollocationHelper {
  private HashMap<String, Component> components;

  public CollocationHelper(HashMap<String, Component> components) {
    super();
    this.components = components;
  }

  public Collection<Collection<String>> getComponentBundles() {
    List<Collection<String>> bundles = new ArrayList<Collection<String>>();
    for (Component component : components.values()) {
      bundles.add(createBundleForComponent(component));
    }
    return mergeBundles(bundles);
  }

  /**
   * Merges each overlapping pair into the first bundle and empties the second, drops emptied
   * bundles, then recurses while the last pass removed any. Example: {A,B}, {B,C}, {D} becomes
   * {A,B,C}, {D} after one pass; the next pass removes nothing and returns.
   */
  private Collection<Collection<String>>
      mergeBundles(Collection<Collection<String>> bundles) {
    int originalListCount = bundles.size();
    for (Collection<String> currentbundle : bundles) {
      for (Collection<String> currentbundle1 : bundles) {
        if (currentbundle == currentbundle1) {
          continue;
        }
        if (currentbundle1.isEmpty()) {
          continue;
        }
        if (areIntersecting(currentbundle, currentbundle1)) {
          currentbundle.addAll(currentbundle1);
          currentbundle1.clear();
        }
      }
    }
    Iterator<Collection<String>> iterator = bundles.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().isEmpty()) {
        iterator.remove();
      }
    }
    if (originalListCount != bundles.size()) {
      return mergeBundles(bundles);
    }
    return bundles;
  }

  private boolean areIntersecting(Collection<String> currentbundle,
      Collection<String> currentbundle1) {
    HashSet<String> cloneSet = new HashSet<String>(currentbundle);
    cloneSet.retainAll(currentbundle1);
    return cloneSet.size() > 0;
  }

  private Collection<String> createBundleForComponent(Component component) {
    Set<String> currentBundle = new HashSet<String>();
    addComponentToBundle(component, currentBundle);
    return currentBundle;
  }

  /**
   * The contains check stops the recursion on cycles, such as A listing B and B listing A.
   */
  private void
      addComponentToBundle(Component component, Set<String> currentBundle) {
    currentBundle.add(component.getName());
    for (String collocatedComponentName : component.getCollocatedComponents()) {
      if (!currentBundle.contains(collocatedComponentName)) {
        addComponentToBundle(components.get(collocatedComponentName),
            currentBundle);
      }
    }
  }
}
