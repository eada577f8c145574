/*
 * Runs this instance's peer management as a schedulable service. At init it fills its own Instance
 * record with vcores, available memory and disk partitions read from the local Linux host. It then
 * builds a PeerViewManager seeded with a view made from the configured candidates, and a
 * PeerRelayScheduler that shares the service's executor. Start schedules the PeerViewManager every
 * 100 ms and submits the relay scheduler's loop, so serviceInit must run first or both fields are
 * still null. View queries and updates go to the PeerViewManager, and relays go to the
 * PeerRelayScheduler.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.DiskPartition;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.service.SchedulableService;
import aws157.instancecontroller.util.LinuxResourceChecker;
import aws157.instancecontroller.util.SslConfigurer;

import com.google.common.collect.Lists;
import com.google.protobuf.GeneratedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Collects peer views from the non-master and provide them to Master instance.
 * Deals with peer manager relevant tasks:
 * 1. Reports the current instance's resources (vcores, memory, disks) in its Instance record
 * 2. Keeps the latest peer view through PeerViewManager
 * 3. Relays requests among peers (along with current instance)
 */
public class PeerManagerService extends SchedulableService
    implements PeerManager {
  /**
   * Handed on to the PeerViewManager built in serviceInit.
   */
  private final SslConfigurer sslConfigurer;
  /**
   * This instance's own record; serviceInit writes its resource fields, and this same object sits
   * in the initial view and is returned by myself().
   */
  private final Instance instance;
  /**
   * Both stay null until serviceInit runs.
   */
  private PeerViewManager peerViewManager;
  private PeerRelayScheduler peerRelayScheduler;

  public PeerManagerService(final Context context, final SslConfigurer sslConfigurer) {
    // Builds the own record from EC2 metadata and the configured instance role, in state INIT,
    // leaving the remaining fields at -1 or null.
    this(context,
        Instance.newInstance(context.getEc2Metadata().getInstanceId(),
            -1,
            context.getEc2Metadata().getPrivateDnsName(),
            context.getExtraInstanceData().instanceRole,
            InstanceState.INIT,
            context.getEc2Metadata().getPrivateIp(),
            null,
            context.getEc2Metadata().getAvailabilityZone(),
            -1,
            -1L,
            null,
            null),
        sslConfigurer);
  }

  public PeerManagerService(final Context context, final Instance instance, final SslConfigurer sslConfigurer) {
    // the same thread pool runs the peer view pulls and the peer relaying
    super("PeerManagerService", context.getCandidateSize() + 2);
    this.setContext(context);
    this.sslConfigurer = sslConfigurer;
    this.instance = instance;
  }

  @Override
  protected void serviceInit(Context context) throws Exception {
    super.serviceInit(context);
    final LinuxResourceChecker.CpuInfo cpuInfo = LinuxResourceChecker.getCpuInfo();
    // No fractional vcores for the time being
    instance.setVcore(cpuInfo.numProcessors);

    // Available memory counts free plus inactive memory: 2,048,000 KB free and 1,024,000 KB
    // inactive give 3,072,000 / 1024 = 3000 MB, and integer division drops any remainder.
    final LinuxResourceChecker.MemInfo memInfo = LinuxResourceChecker.getMemoryInfo();
    // report available memory in MB
    instance.setMemory((memInfo.memFreeInKBs + memInfo.inactiveSizeInKBs) / 1024L);

    final List<LinuxResourceChecker.DiskInfo> diskInfos = LinuxResourceChecker.getDiskInfo();
    // When disk info is null or empty, the record's disk partitions keep whatever the constructor
    // gave them.
    if (diskInfos != null && !diskInfos.isEmpty()) {
      final List<DiskPartition> diskPartitions = Lists.newArrayList();
      for (final LinuxResourceChecker.DiskInfo d : diskInfos) {
        // Used space is total minus unallocated, both after conversion to MB; for example, 100,000
        // MB total with 40,000 MB unallocated records 60,000 MB used.
        final long totalInMBs = LinuxResourceChecker.bytesToMBs(d.totalInBytes);
        final long unallocatedInMBs = LinuxResourceChecker.bytesToMBs(d.unallocatedInBytes);
        diskPartitions.add(DiskPartition.newInstance(d.name, totalInMBs, totalInMBs - unallocatedInMBs, unallocatedInMBs, d.mount));
      }
      instance.setDiskPartitions(diskPartitions);
    }

    // The same instance object goes into the PeerViewManager and into the initial view, so both
    // carry the resources read above; the initial view is recorded as this instance's own report.
    peerViewManager = new PeerViewManager(context, instance, sslConfigurer);
    final List<Instance> initialView = createInitialView(context.getExtraInstanceData().candidates);
    peerViewManager.updateRemotePeerView(instance.getInstanceId(), initialView);
    peerRelayScheduler = new PeerRelayScheduler(executor, peerViewManager);
  }

  /**
   * Turns each candidate into an INIT record with this instance's role and no zone, but puts the
   * own record itself in place of the candidate with this instance's id, so its resources are
   * kept. For example, candidates A (self) and B give [own record, new INIT record for B]. Null or
   * empty candidates give an immutable empty list.
   */
  List<Instance> createInitialView(final List<ExtraInstanceData.Candidate> candidates) {
    if (candidates != null && !candidates.isEmpty()) {

      final List<Instance> view = new ArrayList<Instance>();
      for (ExtraInstanceData.Candidate c : candidates) {
        if (instance.getInstanceId().equals(c.instanceId)) view.add(instance);
        else view.add(Instance.newInstance(c.instanceId, c.id,
            c.privateDns, getContext().getExtraInstanceData().instanceRole,
            InstanceState.INIT,
            c.privateIp, null, null, -1, -1L, null, Collections.emptyList()));
      }
      return view;
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public String getInstanceId() {
    return instance.getInstanceId();
  }

  @Override
  public Instance myself() {
    return instance;
  }

  @Override
  public List<Instance> getInstances() {
    return peerViewManager.getInstances();
  }

  @Override
  public List<Instance> updatePeerView(final String instanceId, final List<Instance> instances) {
    // Hands the caller's view to the PeerViewManager, then answers with its latest view rather
    // than the list passed in.
    peerViewManager.updateRemotePeerView(instanceId, instances);
    return getInstances();
  }

  @Override
  public void updateCandidates(Set<String> candidates) {
    peerViewManager.updateCandidates(candidates);
  }

  @Override
  public void relayRequest(final String sourceInstanceId, final GeneratedMessage request) {
    this.peerRelayScheduler.relay(sourceInstanceId, request);
  }

  @Override
  protected void serviceStart() throws Exception {
    // The view manager runs at once and then every 100 ms on the shared pool; the relay
    // scheduler's run loops until interrupted, so it keeps one pool thread busy.
    executor.scheduleAtFixedRate(this.peerViewManager, 0L, 100L, TimeUnit.MILLISECONDS);
    executor.submit(this.peerRelayScheduler);
  }

  @Override
  public GeneratedMessage relaySynchronously(String sourceInstanceId, String destInstanceId, GeneratedMessage request) {
    // Only the destination is passed on: the relayed request is tagged with this instance's id,
    // not sourceInstanceId. The call blocks until the peer answers and makes no retries.
    return this.peerRelayScheduler.relaySynchronously(destInstanceId, request);
  }
}
