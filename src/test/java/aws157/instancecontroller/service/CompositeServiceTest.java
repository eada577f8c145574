/*
 * Checks CompositeService's lifecycle with two children that record their start and stop calls in
 * a shared list. Children start in the order they were added and stop in reverse, and a second
 * stop on the composite records nothing more.
 */
package aws157.instancecontroller.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CompositeServiceTest {
  private final List<String> calls = new ArrayList<>();

  private class Child extends AbstractService {
    Child(String name) {
      super(name);
    }

    @Override
    protected void serviceStart() {
      calls.add("start " + name);
    }

    @Override
    protected void serviceStop() {
      calls.add("stop " + name);
    }
  }

  @Test
  public void childrenStartInOrderAndStopOnceInReverse() {
    CompositeService composite = new CompositeService("parent");
    composite.addService(new Child("a"));
    composite.addService(new Child("b"));
    composite.init(null);
    composite.start();
    composite.stop();
    // The expected list ends at "stop a", so this repeated stop must not stop either child again.
    composite.stop();
    assertEquals("[start a, start b, stop b, stop a]", calls.toString());
  }
}
