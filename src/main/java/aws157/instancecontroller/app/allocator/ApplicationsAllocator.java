/*
 * Contract for placing application components onto server and client instances. One form takes a
 * component description with a prior allocation whose placements are kept; the other takes a
 * predefined topology.
 */
package aws157.instancecontroller.app.allocator;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

public interface ApplicationsAllocator {
  ApplicationsAllocation allocate(Applications applications, ApplicationsAllocation currentAllocation, List<Instance> servers, List<Instance> clients) throws AllocationException;

  ApplicationsAllocation allocate(InstanceControllerProtos.Topology topology, List<Instance> servers, List<Instance> clients) throws AllocationException;
}
