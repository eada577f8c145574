/*
 * Record form of application lifecycle events, bridging the in-memory event classes of the app
 * package and a flat record with one optional field per kind of payload. toRecord copies only the
 * fields a given event type carries, and fromRecord rebuilds the matching event subclass from
 * those same fields. The newInstance overloads build records directly, leaving unused fields null
 * or -1. Which fields hold data depends on the event type.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsActionFinishedEvent;
import aws157.instancecontroller.app.ApplicationsActionStartedEvent;
import aws157.instancecontroller.app.ApplicationsAllocatedEvent;
import aws157.instancecontroller.app.ApplicationsComponentConfiguredEvent;
import aws157.instancecontroller.app.ApplicationsComponentFailedEvent;
import aws157.instancecontroller.app.ApplicationsComponentReconfiguredEvent;
import aws157.instancecontroller.app.ApplicationsFailedEvent;
import aws157.instancecontroller.app.ApplicationsReadyEvent;
import aws157.instancecontroller.app.ApplicationsReallocatedEvent;
import aws157.instancecontroller.app.ApplicationsShutdownEvent;
import aws157.instancecontroller.app.ApplicationsSyncStateEvent;
import aws157.instancecontroller.app.ApplicationsTimeoutEvent;
import aws157.instancecontroller.util.RecordFactory;

import com.google.common.base.Preconditions;

import java.util.List;

import org.joda.time.Duration;

public abstract class ApplicationsEvent {
	
	/**
	 * Full constructor setting every field of the record.
	 */
	public static ApplicationsEvent newInstance(String name,
	                                            ApplicationsEventType type,
	                                            ComponentInstanceAttemptId componentInstanceAttemptId,
	                                            ApplicationsAllocation applicationsAllocation,
	                                            InstanceControllerProtos.ClusterConfiguration clusterConfiguration,
	                                            InstanceControllerProtos.Topology topology,
	                                            String message,
	                                            List<ComponentInstanceAttempt> serverComponentAttempts,
	                                            List<ComponentInstanceAttempt> clientComponentAttempts,
	                                            List<Instance> instances,
	                                            String instanceId,
	                                            long version) {
		// Every setter runs, null arguments included, before build; build's stated contract
		// requires only name and type.
		ApplicationsEvent event = RecordFactory.newRecord(ApplicationsEvent.class);
		event.setName(name);
		event.setType(type);
		event.setComponentInstanceAttemptId(componentInstanceAttemptId);
		event.setApplicationsAllocation(applicationsAllocation);
		event.setClusterConfiguration(clusterConfiguration);
		event.setTopology(topology);
		event.setMessage(message);
		event.setServerComponentAttempts(serverComponentAttempts);
		event.setClientComponentAttempts(clientComponentAttempts);
		event.setInstances(instances);
		event.setInstanceId(instanceId);
		event.setVersion(version);
		event.build();
		return event;
	}

	/**
	 * Overload without topology; delegates with a null topology and keeps every other argument in
	 * place.
	 */
	public static ApplicationsEvent newInstance(String name,
	                                            ApplicationsEventType type,
	                                            ComponentInstanceAttemptId componentInstanceAttemptId,
	                                            ApplicationsAllocation applicationsAllocation,
	                                            InstanceControllerProtos.ClusterConfiguration clusterConfiguration,
	                                            String message,
	                                            List<ComponentInstanceAttempt> serverComponentAttempts,
	                                            List<ComponentInstanceAttempt> clientComponentAttempts,
	                                            List<Instance> instances,
	                                            String instanceId,
	                                            long version) {
		return newInstance(name,
		    type,
		    componentInstanceAttemptId,
		    applicationsAllocation,
		    clusterConfiguration,
		    null,
		    message,
		    serverComponentAttempts,
		    clientComponentAttempts,
		    instances,
		    instanceId,
		    version);
	}

	/**
	 * Overload with no instance id or version: delegates with a null instanceId and a version of
	 * -1, the same placeholder the shorter overload below uses.
	 */
	public static ApplicationsEvent newInstance(String name,
	                                            ApplicationsEventType type,
	                                            ComponentInstanceAttemptId componentInstanceAttemptId,
	                                            ApplicationsAllocation applicationsAllocation,
	                                            InstanceControllerProtos.ClusterConfiguration clusterConfiguration,
	                                            InstanceControllerProtos.Topology topology,
	                                            String message,
	                                            List<ComponentInstanceAttempt> serverComponentAttempts,
	                                            List<ComponentInstanceAttempt> clientComponentAttempts,
	                                            List<Instance> instances) {
		return newInstance(name,
		    type,
		    componentInstanceAttemptId,
		    applicationsAllocation,
		    clusterConfiguration,
		    topology,
		    message,
		    serverComponentAttempts,
		    clientComponentAttempts,
		    instances,
		    null,
		    -1L);
	}

	/**
	 * Shortest overload, with null topology, null instanceId and version -1. It suits events whose
	 * payload is only allocation, configuration, message or attempts.
	 */
	public static ApplicationsEvent newInstance(String name,
	                                            ApplicationsEventType type,
	                                            ComponentInstanceAttemptId componentInstanceAttemptId,
	                                            ApplicationsAllocation applicationsAllocation,
	                                            InstanceControllerProtos.ClusterConfiguration clusterConfiguration,
	                                            String message,
	                                            List<ComponentInstanceAttempt> serverComponentAttempts,
	                                            List<ComponentInstanceAttempt> clientComponentAttempts,
	                                            List<Instance> instances) {
		return newInstance(name,
		    type,
		    componentInstanceAttemptId,
		    applicationsAllocation,
		    clusterConfiguration,
		    null,
		    message,
		    serverComponentAttempts,
		    clientComponentAttempts,
		    instances,
		    null,
		    -1L);
	}

	public static ApplicationsEvent newInstance(byte[] bytes) {
		return RecordFactory.newRecord(ApplicationsEvent.class, bytes);
	}

	public static ApplicationsEvent toRecord(aws157.instancecontroller.app.ApplicationsEvent event) {
		// A null event fails fast with NullPointerException before any record is created.
		Preconditions.checkNotNull(event);
		ApplicationsEvent record = RecordFactory.newRecord(ApplicationsEvent.class);
		ApplicationsEventType type = event.getType();
		record.setName(event.getName());
		record.setType(type);
		// Each case casts to the subclass matching the type and copies only that subclass's
		// payload, and fromRecord must read back exactly the same fields for each type. A mismatch
		// between getType and the runtime class throws ClassCastException.
		switch (type) {
			case APPLICATIONS_ALLOCATED:
				record.setApplicationsAllocation(((ApplicationsAllocatedEvent) event).getAllocation());
				record.setClusterConfiguration(((ApplicationsAllocatedEvent) event).getClusterConfiguration());
				record.setTopology(((ApplicationsAllocatedEvent) event).getTopology());
				record.setInstances(((ApplicationsAllocatedEvent) event).getInstances());
				break;
			case COMPONENT_CONFIGURED:
				record.setVersion(((ApplicationsComponentConfiguredEvent) event).getVersion());
				record.setComponentInstanceAttemptId(((ApplicationsComponentConfiguredEvent) event).getComponentInstanceAttemptId());
				break;
			case COMPONENT_FAILED:
				record.setVersion(((ApplicationsComponentFailedEvent) event).getVersion());
				record.setComponentInstanceAttemptId(((ApplicationsComponentFailedEvent) event).getComponentInstanceAttemptId());
				break;
			// READY and SHUTDOWN carry nothing beyond name and type.
			case APPLICATIONS_READY:
				break;
			case APPLICATIONS_TIMEOUT:
				// The timeout period is stored as its millisecond count in the message string, so
				// a 30-second period becomes "30000"; fromRecord parses it back into a Duration.
				long duration = ((ApplicationsTimeoutEvent) event).getStartWaitPeriod().getMillis();
				record.setMessage(Long.toString(duration));
				break;
			case APPLICATIONS_FAILED:
				record.setMessage(((ApplicationsFailedEvent) event).getFailureReason());
				break;
			case APPLICATIONS_REALLOCATED:
				record.setApplicationsAllocation(((ApplicationsReallocatedEvent) event).getAllocation());
				record.setClusterConfiguration(((ApplicationsReallocatedEvent) event).getClusterConfiguration());
				record.setTopology(((ApplicationsReallocatedEvent) event).getTopology());
				record.setInstances(((ApplicationsReallocatedEvent) event).getInstances());
				break;
			case COMPONENT_RECONFIGURED:
				record.setVersion(((ApplicationsComponentReconfiguredEvent) event).getVersion());
				record.setComponentInstanceAttemptId(((ApplicationsComponentReconfiguredEvent) event).getComponentInstanceAttemptId());
				break;
			case SHUTDOWN:
				break;
			case SYNC_STATE:
				record.setServerComponentAttempts(((ApplicationsSyncStateEvent) event).getServerComponentAttempts());
				record.setClientComponentAttempts(((ApplicationsSyncStateEvent) event).getClientComponentAttempts());
				break;
			// Both action events store the instance id and version they refer to.
			case ACTION_STARTED:
				record.setInstanceId(((ApplicationsActionStartedEvent) event).getInstanceId());
				record.setVersion(((ApplicationsActionStartedEvent) event).getVersion());
				break;
			case ACTION_FINISHED:
				record.setInstanceId(((ApplicationsActionFinishedEvent) event).getInstanceId());
				record.setVersion(((ApplicationsActionFinishedEvent) event).getVersion());
				break;
			// Any enum constant without a case here throws instead of producing a half-filled
			// record.
			default:
				throw new RuntimeException("Unsupported ApplicationsEvent: " + event);
		}
		// build runs only after the type-specific fields are set, so name and type are already
		// present as its contract requires.
		record.build();
		return record;
	}

	/**
	 * Inverse of toRecord: picks the event subclass from the stored type and passes it the fields
	 * toRecord wrote for that type. Unlike toRecord, an unhandled type returns null instead of
	 * throwing. A null record throws NullPointerException on the first getter.
	 */
	public static aws157.instancecontroller.app.ApplicationsEvent fromRecord(ApplicationsEvent record) {
		String name = record.getName();
		ApplicationsEventType type = record.getType();
		aws157.instancecontroller.app.ApplicationsEvent applicationEvent = null;
		switch (type) {
			case APPLICATIONS_ALLOCATED:
				// The constructor takes instances before allocation, configuration and topology,
				// in a different order from the one toRecord copies them in.
				applicationEvent = new ApplicationsAllocatedEvent(name,
				    record.getInstances(),
				    record.getApplicationsAllocation(),
				    record.getClusterConfiguration(),
				    record.getTopology());
				break;
			case COMPONENT_CONFIGURED:
				applicationEvent = new ApplicationsComponentConfiguredEvent(name, record.getVersion(), record.getComponentInstanceAttemptId());
				break;
			case COMPONENT_FAILED:
				applicationEvent = new ApplicationsComponentFailedEvent(name, record.getVersion(), record.getComponentInstanceAttemptId());
				break;
			case APPLICATIONS_READY:
				applicationEvent = new ApplicationsReadyEvent(name);
				break;
			case APPLICATIONS_TIMEOUT:
				// Parses the millisecond string written by toRecord, so "30000" gives a 30-second
				// Duration; a null or non-numeric message throws NumberFormatException.
				Duration duration = new Duration(new Long(record.getMessage()));
				applicationEvent = new ApplicationsTimeoutEvent(name, duration);
				break;
			case APPLICATIONS_FAILED:
				applicationEvent = new ApplicationsFailedEvent(name, record.getMessage());
				break;
			case APPLICATIONS_REALLOCATED:
				applicationEvent = new ApplicationsReallocatedEvent(name,
				    record.getInstances(),
				    record.getApplicationsAllocation(),
				    record.getClusterConfiguration(),
				    record.getTopology());
				break;
			case COMPONENT_RECONFIGURED:
				applicationEvent = new ApplicationsComponentReconfiguredEvent(name, record.getVersion(), record.getComponentInstanceAttemptId());
				break;
			case SHUTDOWN:
				applicationEvent = new ApplicationsShutdownEvent(name);
				break;
			case SYNC_STATE:
				applicationEvent = new ApplicationsSyncStateEvent(name,
				    record.getServerComponentAttempts(),
				    record.getClientComponentAttempts());
				break;
			case ACTION_STARTED:
				applicationEvent = new ApplicationsActionStartedEvent(name, record.getInstanceId(), record.getVersion());
				break;
			case ACTION_FINISHED:
				applicationEvent = new ApplicationsActionFinishedEvent(name, record.getInstanceId(), record.getVersion());
				break;
			// An unknown type leaves applicationEvent null, and that null is returned to the
			// caller.
			default:
				break;
		}
		return applicationEvent;
	}

	public abstract String getName();

	public abstract void setName(String name);

	public abstract ApplicationsEventType getType();

	public abstract void setType(ApplicationsEventType type);

	/**
	 * Set by toRecord only for the configured, failed and reconfigured component events.
	 */
	public abstract ComponentInstanceAttemptId getComponentInstanceAttemptId();

	public abstract void setComponentInstanceAttemptId(ComponentInstanceAttemptId componentInstanceAttemptId);

	/**
	 * Set by toRecord only for allocated and reallocated events, along with cluster configuration,
	 * topology and instances.
	 */
	public abstract ApplicationsAllocation getApplicationsAllocation();

	public abstract void setApplicationsAllocation(ApplicationsAllocation applicationsAllocation);

	public abstract InstanceControllerProtos.ClusterConfiguration getClusterConfiguration();

	public abstract void setClusterConfiguration(InstanceControllerProtos.ClusterConfiguration clusterConfiguration);

	public abstract InstanceControllerProtos.Topology getTopology();

	public abstract void setTopology(InstanceControllerProtos.Topology topology);

	/**
	 * Holds the timeout in milliseconds as text for APPLICATIONS_TIMEOUT, and the failure reason
	 * for APPLICATIONS_FAILED.
	 */
	public abstract String getMessage();

	public abstract void setMessage(String message);

	/**
	 * Filled by toRecord only for SYNC_STATE, together with the client attempts.
	 */
	public abstract List<ComponentInstanceAttempt> getServerComponentAttempts();

	public abstract void setServerComponentAttempts(List<ComponentInstanceAttempt> serverComponentAttempts);

	public abstract List<ComponentInstanceAttempt> getClientComponentAttempts();

	public abstract void setClientComponentAttempts(List<ComponentInstanceAttempt> clientComponentAttempts);

	public abstract List<Instance> getInstances();

	public abstract void setInstances(List<Instance> instances);

	/**
	 * Used by toRecord only for ACTION_STARTED and ACTION_FINISHED.
	 */
	public abstract String getInstanceId();

	public abstract void setInstanceId(String instanceId);

	/**
	 * Set for component and action events; the overloads without an instanceId store -1.
	 */
	public abstract long getVersion();

	public abstract void setVersion(long version);

	// Ensure setName() and setType() have been called
	protected abstract void build();

	public abstract byte[] toBytes();
}
