/*
 * Persists one row per remote instance, keyed by instanceId. Each row holds the instance's DNS
 * name, its IP, the instants of its first and latest check-in, and a serialized
 * CommonInstanceRecord protobuf in encodedCir. Static operations run inside HibernateConnector
 * work units. The joint-state and termination-time updates follow the same sequence: lock the row
 * through fetchForUpdate, decode it with getCir, change it through a builder, and assign the
 * re-encoded bytes back to the loaded entity. They run while holding
 * InstanceController.dbUpdateLock. mergeSlaveCirUpdate touches no database; it combines a record
 * reported by the slave with the locally stored one.
 */
package aws157.instancecontroller.master.model;

import aws157.instancecontroller.InstanceController;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateConnector.WorkUnit;

import com.google.common.base.Joiner;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class RemoteInstanceState {

  private static Logger log = LoggerFactory.getLogger(RemoteInstanceState.class);

  ///////////////////////////////////////////////////////////////////////////
  // columns
  ///////////////////////////////////////////////////////////////////////////
  
  @Id
  @Column(updatable=false, nullable=false, length=255)
  String instanceId;

  /**
   * unique=false allows several rows to share a name. updatable=false means later changes to this
   * field are not written back after insert.
   */
  @Column(updatable=false, unique=false, nullable=false, length=255)
  String privateDnsName;
  
  @Column(updatable=false, unique=false, nullable=false, length=255)
  String privateIp;
  
  /**
   * Defaults to the moment the object is built. createFor keeps this default, so the first
   * check-in time is the creation time.
   */
  @Column(updatable=true, nullable=false)
  @Type(type="org.joda.time.contrib.hibernate.PersistentDateTime")
  DateTime initialInstanceControllerCheckInInstant = new DateTime();
  
  @Column(updatable=true, nullable=false)
  @Type(type="org.joda.time.contrib.hibernate.PersistentDateTime")
  DateTime lastInstanceControllerCheckInInstant = new DateTime();

  /**
   * Holds the CommonInstanceRecord as protobuf bytes, capped at 1024 by the column length.
   * nullable=false means it must be set before the row is saved, which both the public constructor
   * and createFor do.
   */
  @Column(updatable=true, nullable=false, length=1024)
  byte[] encodedCir = null;
  
  
  ///////////////////////////////////////////////////////////////////////////
  // ctor
  ///////////////////////////////////////////////////////////////////////////

  public RemoteInstanceState(InstanceControllerProtos.RemoteInstanceRecord r) {
    this.instanceId = r.getInstanceId();
    this.privateDnsName = r.getPrivateDnsName();
    this.privateIp = r.getPrivateIp();
    // The proto carries the instants as epoch milliseconds, which are turned into DateTime values
    // here.
    this.initialInstanceControllerCheckInInstant = new DateTime(r.getInitialInstanceControllerCheckInInstant());
    this.lastInstanceControllerCheckInInstant = new DateTime(r.getLastInstanceControllerCheckInInstant());
    // Rebuilds the nested common record and stores its serialized bytes.
    encodedCir =
        InstanceControllerProtos.CommonInstanceRecord.newBuilder(r.getCommon())
          .build()
          .toByteArray();
  }

  /**
   * Package-private no-argument constructor, used by Hibernate for loading and by createFor, which
   * fills the fields itself.
   */
  RemoteInstanceState() {
  }


  ///////////////////////////////////////////////////////////////////////////
  // simple getters
  ///////////////////////////////////////////////////////////////////////////

  public String getInstanceId() { return instanceId; }

  public String getPrivateDnsName() { return privateDnsName; }
  
  public String getPrivateIp() { return privateIp; }

  /**
   * Decodes encodedCir into a new message on every call. Editing the result has no effect on the
   * entity unless the bytes are written back, as the update operations below do.
   */
  public InstanceControllerProtos.CommonInstanceRecord getCir() {
    InstanceControllerProtos.CommonInstanceRecord.Builder step =
        InstanceControllerProtos.CommonInstanceRecord.newBuilder();
    try {
      step.mergeFrom(encodedCir);
    } catch (InvalidProtocolBufferException e) {
      // Bytes that cannot be parsed surface as an unchecked exception instead of a checked one.
      throw new RuntimeException(e);
    }
    return step.build();
  }

  public DateTime getInitialInstanceControllerCheckInInstant() {
    return initialInstanceControllerCheckInInstant;
  }

  public DateTime getLastInstanceControllerCheckInInstant() {
    return lastInstanceControllerCheckInInstant;
  }

  ///////////////////////////////////////////////////////////////////////////
  // update api
  ///////////////////////////////////////////////////////////////////////////

  public void setLastInstanceControllerCheckInInstant(long t) {
    // t is epoch milliseconds.
    lastInstanceControllerCheckInInstant = new DateTime(t);
  }

  /**
   * Replaces the whole stored record with cir, so any locally held joint state or termination time
   * is lost unless cir already carries it. mergeSlaveCirUpdate builds a record that keeps those
   * fields. Also stamps the check-in time as now.
   */
  public void reportRemoteInstanceStatus(InstanceControllerProtos.CommonInstanceRecord cir) {
    encodedCir = cir.toByteArray();
    lastInstanceControllerCheckInInstant = new DateTime();
  }


  ///////////////////////////////////////////////////////////////////////////
  // simple helpers
  ///////////////////////////////////////////////////////////////////////////

  public int getICCheckinAgeSec() {
    // Integer division truncates. For example, 2999 ms since the last check-in gives 2 seconds. A
    // check-in instant later than the local clock gives a negative age.
    long t = System.currentTimeMillis() - lastInstanceControllerCheckInInstant.getMillis();
    return (int) (t / 1000);
  }

  public int getAgeSec() {
    long t = System.currentTimeMillis() - initialInstanceControllerCheckInInstant.getMillis();
    return (int) (t / 1000);
  }

  @Override
  public String toString() {
    // encodedCir is left out, so the string shows only the plain columns.
    ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
    builder.append("instanceId", instanceId);
    builder.append("privateDnsName", privateDnsName);
    builder.append("privateIp", privateIp);
    builder.append("initialInstanceControllerCheckInInstant", initialInstanceControllerCheckInInstant);
    builder.append("lastInstanceControllerCheckInInstant", lastInstanceControllerCheckInInstant);
    return builder.toString();
  }


  ///////////////////////////////////////////////////////////////////////////
  // static operations
  ///////////////////////////////////////////////////////////////////////////

  public static void updateInstanceJointState(
      final HibernateConnector hibernateConnector,
      final String instanceId,
      final CommonInstanceRecord.InstanceJointState state,
      final long lastStateChangeTime) {
    // The shared monitor serializes these read-modify-write updates among threads that use the
    // same lock object. The UPGRADE lock taken inside also locks the row in the database for the
    // length of the transaction.
    synchronized (InstanceController.dbUpdateLock) {
      hibernateConnector.performTransaction(new WorkUnit() {
        @Override
        public void run(Session session) {
          // If no row has this instanceId, c is null and the next line throws
          // NullPointerException.
          RemoteInstanceState c = RemoteInstanceState.fetchForUpdate(session, instanceId);
          CommonInstanceRecord.Builder cb = CommonInstanceRecord.newBuilder(c.getCir());
          cb.setInstanceJointState(state);
          cb.setLastJointStateChangeTime(lastStateChangeTime);
          // Only the field on the entity loaded in this session is assigned; no explicit save is
          // called.
          c.encodedCir = cb.build().toByteArray();
        }
      });
    }
  }

  public static void updateTerminationTime(
      final HibernateConnector hibernateConnector,
      final String instanceId,
      final long terminationTime) {
    synchronized (InstanceController.dbUpdateLock) {
      hibernateConnector.performTransaction(new WorkUnit() {
        @Override
        public void run(Session session) {
          RemoteInstanceState c = RemoteInstanceState.fetchForUpdate(session, instanceId);
          CommonInstanceRecord.Builder cb = CommonInstanceRecord.newBuilder(c.getCir());
          // 0 means "no termination time": the field is cleared instead of being stored as 0.
          // mergeSlaveCirUpdate treats 0 the same way.
          if (terminationTime == 0) {
            cb.clearTerminationTime();
          } else {
            cb.setTerminationTime(terminationTime);
          }
          c.encodedCir = cb.build().toByteArray();
        }
      });
    }
  }

  /**
   * Returns null when no row matches and locks the matched row until the transaction ends.
   */
  public static RemoteInstanceState fetchForUpdate(Session session, String instanceId) {
    return (RemoteInstanceState) session
        .createCriteria(RemoteInstanceState.class)
        .add(Restrictions.eq("instanceId", instanceId))
        .setLockMode(LockMode.UPGRADE)
        .uniqueResult();
  }


  /**
   * Runs the session-based createFor in a work unit of its own.
   */
  @Deprecated
  public static void createFor(
      final HibernateConnector hibernateConnector,
      final String instanceId, final String privateDnsName, final String privateIp,
      final InstanceControllerProtos.LocalStartupState state) {
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        createFor(session, instanceId, privateDnsName, privateIp, state);
      }
    });
  }

  public static void createFor(
      final Session session, final String instanceId, final String privateDnsName, final String privateIp,
      final InstanceControllerProtos.LocalStartupState state) {
    // An existing row is left untouched, so the state argument is ignored for it.
    RemoteInstanceState instanceState = RemoteInstanceState.fetchForUpdate(session, instanceId);
    if (instanceState == null) {
      instanceState = new RemoteInstanceState();
      instanceState.instanceId = instanceId;
      instanceState.privateDnsName = privateDnsName;
      instanceState.privateIp = privateIp;
      // The initial joint state is derived from the startup state, the log-pusher flag starts
      // false, and the joint-state change time is now. The check-in instants keep their field
      // defaults.
      instanceState.encodedCir = CommonInstanceRecord.newBuilder()
          .setLocalStartupState(state)
          .setLogPusherHasShutDown(false)
          .setInstanceJointState(LocalInstanceState.getInitialInstanceJointState(state))
          .setLastJointStateChangeTime(System.currentTimeMillis())
          .build()
          .toByteArray();
      session.save(instanceState);
      log.info("creates RemoteInstanceState {} {} with initial:{} last:{}",
          instanceId, privateDnsName,
          instanceState.initialInstanceControllerCheckInInstant,
          instanceState.lastInstanceControllerCheckInInstant);
    }
  }


  /**
   * Returns every row keyed by instanceId. Because instanceId is the primary key, no two rows
   * share a map entry. The entities are used after their work unit has finished.
   */
  public static HashMap<String, RemoteInstanceState> fetchAll(final HibernateConnector hibernateConnector) {
    final HashMap<String, RemoteInstanceState> output = new HashMap<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        List<RemoteInstanceState> remoteInstanceList = session
            .createCriteria(RemoteInstanceState.class)
            .list();
        for (RemoteInstanceState remoteInstance : remoteInstanceList) {
          output.put(remoteInstance.getInstanceId(), remoteInstance);
        }
      }
    });
    return output;
  }

  public static RemoteInstanceState fetchOneRead(final HibernateConnector hibernateConnector, final String instanceId) {
    // A final list carries the result out, because the anonymous work unit can only capture final
    // locals.
    final List<RemoteInstanceState> output = new ArrayList<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        output.add((RemoteInstanceState) session
            .createCriteria(RemoteInstanceState.class)
            .add(Restrictions.eq("instanceId", instanceId))
            .setLockMode(LockMode.READ)
            .uniqueResult());
      }
    });
    // When no row matches, uniqueResult yields null and that null becomes the list's one element.
    // The size check covers the list staying empty.
    return output.size() == 0 ? null : output.get(0);
  }


  public static CommonInstanceRecord mergeSlaveCirUpdate(
      CommonInstanceRecord localCir,
      CommonInstanceRecord slaveCir) {
    // Starts from the slave's record; only the joint state, its change time and the termination
    // time may be overridden below. For any other startup state, the slave's joint state is kept
    // as sent.
    CommonInstanceRecord.Builder cb = CommonInstanceRecord.newBuilder(slaveCir);
    LocalStartupState slaveStartState = slaveCir.getLocalStartupState();
    if (slaveStartState == LocalStartupState.STARTING) {
      cb.setInstanceJointState(CommonInstanceRecord.InstanceJointState.STARTING);
    } else if (slaveStartState == LocalStartupState.FAILED) {
      cb.setInstanceJointState(CommonInstanceRecord.InstanceJointState.FAILED);
    } else if (slaveStartState == LocalStartupState.COMPLETED) {
      // For COMPLETED, an already tracked local joint state and its change time win over the
      // slave's values.
      if (!localCir.hasInstanceJointState()) {
        // no locally tracked joint state; go with what the slave says
        cb.setInstanceJointState(CommonInstanceRecord.InstanceJointState.RUNNING);
        // Backdates the change to when startup completed. For example, with now at 1,000,000 ms
        // and a duration of 30,000 ms, the change time becomes 970,000.
        cb.setLastJointStateChangeTime(System.currentTimeMillis() - slaveCir.getDurationSinceStartupCompleted());
      } else {
        cb.setInstanceJointState(localCir.getInstanceJointState());
        cb.setLastJointStateChangeTime(localCir.getLastJointStateChangeTime());
      }
    }

    // The termination time always comes from the local record; whatever the slave sent is either
    // replaced or cleared.
    if (localCir.getTerminationTime() != 0L) {
      cb.setTerminationTime(localCir.getTerminationTime());
    } else {
      cb.clearTerminationTime();
    }
    return cb.build();
  }

  public static void deleteRows(final HibernateConnector hibernateConnector, final List<String> instanceIds) {
    // A null or empty list returns before logging or opening a transaction.
    if (instanceIds == null || instanceIds.size() == 0) { return; }
    log.info("Delete RemoteInstanceState rows {}", Joiner.on(',').join(instanceIds));
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override public void run(Session session) {
        // Loads every row whose id is in the list with a single IN query, then deletes each
        // matched row through the session.
        List<RemoteInstanceState> items = session
            .createCriteria(RemoteInstanceState.class)
            .add(Restrictions.in("instanceId", instanceIds))
            .list();
        for (RemoteInstanceState remoteInstance : items) {
          if (instanceIds.contains(remoteInstance.instanceId)) {
            session.delete(remoteInstance);
          }
        }
      }
    });
  }

}
