/*
 * Stores each SlaveRecord protobuf as one row keyed by instanceId. The DNS name and last
 * state-change time are copied into columns, and the full record is kept as bytes in
 * encodedRecord. Each static call runs inside a HibernateConnector work unit. create returns the
 * stored record or inserts a new one, update writes over an existing row or saves a new one, and
 * the fetch calls decode the stored bytes back into SlaveRecord messages. Callers only ever see
 * SlaveRecord values, never the row objects; the exception is the constructor, which builds a row
 * straight from a record.
 */
package aws157.instancecontroller.master.model;

import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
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

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// DB representation of a SlaveRecord proto
@Entity
public class SlaveRecordDbRow {
  private static Logger log = LoggerFactory.getLogger(SlaveRecordDbRow.class);

  ///////////////////////////////////////////////////////////////////////////
  // columns
  ///////////////////////////////////////////////////////////////////////////

  @Id
  @Column(updatable = false, nullable = false, length = 255)
  String instanceId;

  /**
   * updatable=false means update never changes this column for an existing row.
   */
  @Column(updatable = false, unique = false, nullable = false, length = 255)
  String privateDnsName;

  /**
   * Defaults to the moment the object is built. A row created by create or update keeps this
   * default, not the time inside the record.
   */
  @Column(updatable = true, nullable = false)
  @Type(type = "org.joda.time.contrib.hibernate.PersistentDateTime")
  DateTime lastStateChangeTime = new DateTime();

  /**
   * The whole SlaveRecord as protobuf bytes, capped at 1024 by the column length.
   */
  @Column(updatable = true, nullable = false, length = 1024)
  byte[] encodedRecord = null;


  ///////////////////////////////////////////////////////////////////////////
  // ctor
  ///////////////////////////////////////////////////////////////////////////

  public SlaveRecordDbRow(SlaveRecord r) {
    instanceId = r.getInstanceId();
    privateDnsName = r.getPrivateDnsName();
    lastStateChangeTime = new DateTime(r.getLastStateChangeTime());
    // Copies r through a builder and serializes it.
    encodedRecord = SlaveRecord.newBuilder(r).build().toByteArray();
  }

  /**
   * Package-private no-argument constructor, used by Hibernate and by the static calls below,
   * which fill the fields themselves.
   */
  SlaveRecordDbRow() {}

  ///////////////////////////////////////////////////////////////////////////
  // simple getters
  ///////////////////////////////////////////////////////////////////////////

  public String getInstanceId() {
    return instanceId;
  }

  public String getPrivateDnsName() {
    return privateDnsName;
  }

  public DateTime getLastStateChangeTime() {
    return lastStateChangeTime;
  }

  @Override
  public String toString() {
    return "instanceId: " + instanceId
        + " privateDnsName: " + privateDnsName
        + " lastStateChangeTime: " + lastStateChangeTime;
  }

  /**
   * Decodes on every call; bytes that cannot be parsed surface as an unchecked exception.
   */
  public SlaveRecord getSlaveRecord() {
    SlaveRecord.Builder builder = SlaveRecord.newBuilder();
    try {
      builder.mergeFrom(encodedRecord);
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
    return builder.build();
  }


  ///////////////////////////////////////////////////////////////////////////
  // static db api calls
  ///////////////////////////////////////////////////////////////////////////

  public static void update(final HibernateConnector hibernateConnector, final SlaveRecord r) {
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        log.info("Update SlaveRecordDbRow for {} {}", r.getInstanceId(), r.getPrivateDnsName());
        // Locks the existing row, if any, until the transaction ends.
        SlaveRecordDbRow row = fetchForUpdate(session, r.getInstanceId());
        // For an existing row the encoded record and lastStateChangeTime change; the
        // privateDnsName column keeps its stored value. A new row gets lastStateChangeTime
        // as now, not r's.
        if (row == null) {
          row = new SlaveRecordDbRow();
          row.instanceId = r.getInstanceId();
          row.privateDnsName = r.getPrivateDnsName();
          row.encodedRecord = SlaveRecord.newBuilder(r).build().toByteArray();
          session.save(row);
        } else {
          row.lastStateChangeTime = new DateTime(r.getLastStateChangeTime());
          row.encodedRecord = SlaveRecord.newBuilder(r).build().toByteArray();
        }
      }
    });
  }
  
  /**
   * Returns the stored record for instanceId if one exists, ignoring state. Otherwise it saves and
   * returns a new record built from the arguments.
   */
  public static SlaveRecord create(
      final HibernateConnector hibernateConnector,
      final String instanceId,
      final String privateDnsName,
      final SlaveRecord.SlaveState state
  ) {
    final List<SlaveRecord> output = new ArrayList<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override public void run(Session session) {
        SlaveRecordDbRow row = fetchForUpdate(session, instanceId);
        SlaveRecord r;
        if (row == null) {
          log.info("Create SlaveRecordDbRow for {} {}", instanceId, privateDnsName);
          row = new SlaveRecordDbRow();
          row.instanceId = instanceId;
          row.privateDnsName = privateDnsName;
          // A new record starts with hasFailed false and a change time of now. The row's
          // lastStateChangeTime column uses its own default, read separately from the clock.
          r = SlaveRecord.newBuilder().setInstanceId(instanceId)
              .setPrivateDnsName(privateDnsName)
              .setState(state)
              .setHasFailed(false)
              .setLastStateChangeTime(System.currentTimeMillis()).build();
          row.encodedRecord = r.toByteArray();
          session.save(row);
        } else {
          r = row.getSlaveRecord();
        }
        output.add(r);
      }
    });
    // Both branches add exactly one record, so the list is never empty here if the work unit ran.
    return output.get(0);
  }

  private static SlaveRecordDbRow fetchForUpdate(Session session, final String instanceId) {
    return (SlaveRecordDbRow) session
        .createCriteria(SlaveRecordDbRow.class)
        .add(Restrictions.eq("instanceId", instanceId))
        .setLockMode(LockMode.UPGRADE)
        .uniqueResult();
  }

  /**
   * Reads all rows with LockMode.READ and decodes each one. A single row that cannot be parsed
   * makes the whole call throw.
   */
  public static HashMap<String, SlaveRecord> fetchAll(final HibernateConnector hibernateConnector) {
    final HashMap<String, SlaveRecord> output = new HashMap<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override public void run(Session session) {
        List<SlaveRecordDbRow> rows = session
            .createCriteria(SlaveRecordDbRow.class)
            .setLockMode(LockMode.READ)
            .list();
        for (SlaveRecordDbRow r : rows) {
          output.put(r.getInstanceId(), r.getSlaveRecord());
        }
      }
    });
    return output;
  }

  /**
   * No lock is taken. If no row matches, row is null and the getSlaveRecord call throws
   * NullPointerException.
   */
  public static SlaveRecord fetchSlaveRecord(final HibernateConnector hibernateConnector, final String instanceId) {
    final List<SlaveRecord> output = new ArrayList<>();
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override public void run(Session session) {
        SlaveRecordDbRow row = (SlaveRecordDbRow) session
            .createCriteria(SlaveRecordDbRow.class)
            .add(Restrictions.eq("instanceId", instanceId))
            .uniqueResult();
        output.add(row.getSlaveRecord());
      }
    });
    return output.get(0);
  }

  public static void deleteRows(final HibernateConnector hibernateConnector, final List<String> instanceIds) {
    // A null or empty list returns before logging or opening a transaction.
    if (instanceIds == null || instanceIds.size() == 0) { return; }
    log.info("Delete SlaveRecordDbRow rows {}", Joiner.on(',').join(instanceIds));
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override public void run(Session session) {
        // Loads the listed rows with a single IN query and deletes each match through the session.
        List<SlaveRecordDbRow> items = session
            .createCriteria(SlaveRecordDbRow.class)
            .add(Restrictions.in("instanceId", instanceIds))
            .list();
        for (SlaveRecordDbRow row : items) {
          if (instanceIds.contains(row.instanceId)) {
            session.delete(row);
          }
        }
      }
    });
  }
}
