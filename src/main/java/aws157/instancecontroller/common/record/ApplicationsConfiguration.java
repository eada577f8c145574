/*
 * Abstract versioned configuration record combining a cluster configuration protobuf, an
 * applications allocation and an optional topology protobuf. Concrete instances come from
 * RecordFactory. The four-argument factory sets every field and calls build, the three-argument
 * one delegates with a null topology, and the byte-array factory decodes a serialized record.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.util.RecordFactory;

public abstract class ApplicationsConfiguration {

	/**
	 * Creates an ApplicationsConfiguration object including a Topology object.
	 */
	public static ApplicationsConfiguration newInstance(long version, 
			InstanceControllerProtos.ClusterConfiguration clusterConfiguration, 
			ApplicationsAllocation applicationsAllocation, 
			InstanceControllerProtos.Topology topology) {
		ApplicationsConfiguration appsConf = RecordFactory.newRecord(ApplicationsConfiguration.class);
		appsConf.setVersion(version);
		appsConf.setClusterConfiguration(clusterConfiguration);
		appsConf.setApplicationsAllocation(applicationsAllocation);
		// topology may be null here; build's contract lists only version, cluster configuration
		// and allocation as required.
		appsConf.setTopology(topology);
		appsConf.build();
		return appsConf;
	}

	/** 
	 * Creates an ApplicationsConfiguration object with the topology left unset.
	 */
	public static ApplicationsConfiguration newInstance(long version, 
			InstanceControllerProtos.ClusterConfiguration clusterConfiguration, 
			ApplicationsAllocation applicationsAllocation) {
		// Passing null relies on setTopology accepting null, because the full factory calls it
		// unconditionally.
		return newInstance(version, clusterConfiguration, applicationsAllocation, null);
	}

	public static ApplicationsConfiguration newInstance(byte[] bytes) {
		return RecordFactory.newRecord(ApplicationsConfiguration.class, bytes);
	}

	public abstract void setVersion(long version);

	public abstract long getVersion();

	public abstract void setClusterConfiguration(InstanceControllerProtos.ClusterConfiguration clusterConfiguration);

	public abstract InstanceControllerProtos.ClusterConfiguration getClusterConfiguration();

	public abstract InstanceControllerProtos.Topology getTopology();

	public abstract void setTopology(InstanceControllerProtos.Topology topology);

	public abstract void setApplicationsAllocation(ApplicationsAllocation applicationsAllocation);

	public abstract ApplicationsAllocation getApplicationsAllocation();

	// Ensure setVersion(), setClusterConfiguration() and setApplicationsAllocation() have been called
	protected abstract void build();

	public abstract byte[] toBytes();
}
