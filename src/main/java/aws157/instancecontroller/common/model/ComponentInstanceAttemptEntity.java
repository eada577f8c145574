package aws157.instancecontroller.common.model;

import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.impl.pb.ComponentInstanceAttemptPBImpl;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple persistence layer to hold {@link aws157.instancecontroller.common.record.ComponentInstanceAttempt}
 * protobuf objects in a database.
 */
@Entity
public class ComponentInstanceAttemptEntity {
  /**
   * The serialized attempt must fit in the 1024-byte attempt column; the id column takes at most
   * 255 characters.
   */
  private static final Logger log = LoggerFactory.getLogger(ComponentInstanceAttemptEntity.class);
  private static final String ATTEMPT_ID_COL = "attemptId";
  private static final String ATTEMPT_COL = "attempt";

  @Id
  @Column(name=ATTEMPT_ID_COL, updatable = false, nullable = false, length = 255)
  String attemptId;

  @Column(name=ATTEMPT_COL, updatable = true, nullable = false, length = 1024)
  byte[] attempt;

  private static String getEntityId(ComponentInstanceAttempt attempt) {
    return attempt.getComponentInstanceAttemptId().toID();
  }

  /**
   * No-args constructor for use by Hibernate.
   */
  public ComponentInstanceAttemptEntity() {
  }

  /**
   * Instantiate the attempt entity object.
   *
   * @param attempt the attempt to be persisted
   */
  public ComponentInstanceAttemptEntity(ComponentInstanceAttempt attempt) {
    // The id comes from the attempt itself, so an attempt is always stored under its own id. The
    // id column is not updatable, so that key never changes after insert.
    attemptId = getEntityId(attempt);
    this.attempt = attempt.toBytes();
  }

  /**
   * Return the attempt id in string format for use as the entity id.
   * @return the attempt id in string format
   */
  public String getAttemptId() {
    return attemptId;
  }

  /**
   * Returns the current state of the ComponentInstanceAttempt object.
   * @return the current state of the ComponentInstanceAttempt object
   */
  public ComponentInstanceAttempt getAttempt() {
    // A null or empty byte array yields null rather than an error. Bytes that fail to parse raise
    // an unchecked exception.
    if (attempt != null && attempt.length > 0) {
      try {
        return ComponentInstanceAttemptPBImpl.fromBytes(attempt);
      } catch (InvalidProtocolBufferException e) {
        throw new RuntimeException(e);
      }
    }

    return null;
  }

  /**
   * Fetches the persisted ComponentInstanceAttemptEntity object.
   * @param session The active hibernate session
   * @param attemptId The id of the object to get
   * @return the object
   */
  private static ComponentInstanceAttemptEntity get(Session session, String attemptId) {
    // The id is the primary key, so uniqueResult finds at most one row. It returns null when there
    // is none.
    return (ComponentInstanceAttemptEntity) session.createCriteria(ComponentInstanceAttemptEntity.class)
      .add(Restrictions.eq(ATTEMPT_ID_COL, attemptId)).uniqueResult();
  }

  /**
   * Write a ComponentInstanceAttemptEntity object to the database.
   *
   * @param hibernateConnector the connector used to submit the operation to the database
   * @param attempt the attempt to write to the database
   */
  public static void put(HibernateConnector hibernateConnector, final ComponentInstanceAttempt attempt) {
    HibernateConnector.WorkUnit workUnit = new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        // This makes put an upsert. A second call with the same attempt id replaces the stored
        // bytes instead of inserting a duplicate row.
        ComponentInstanceAttemptEntity entity = get(session, getEntityId(attempt));
        if (entity == null) {
          session.save(new ComponentInstanceAttemptEntity(attempt));
        } else {
          // The loaded entity belongs to this session, so changing its field is enough and no save
          // call is made. This relies on the session writing the change when the transaction ends.
          entity.attempt = attempt.toBytes();
        }
      }
    };

    hibernateConnector.performTransaction(workUnit);
  }

  /**
   * Removes all records from the database.
   * @param hibernateConnector the connector used to submit the removal operation to the database
   */
  public static void removeAll(HibernateConnector hibernateConnector) {
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        // This is native SQL, so the entity name is used directly as the table name.
        Query deleteQuery = session.createSQLQuery("Delete from ComponentInstanceAttemptEntity");
        deleteQuery.executeUpdate();
      }
    });
  }

  /**
   * Returns all records from the database.
   * @param hibernateConnector the connector used to submit the fetch operation to the database
   * @return the list of all ComponentInstanceAttempt objects
   */
  public static List<ComponentInstanceAttempt> fetchAll(HibernateConnector hibernateConnector) {
    class FetchAttemptEntitiesWorkUnit implements HibernateConnector.WorkUnit {
      private List<ComponentInstanceAttemptEntity> attemptEntities;

      @Override
      public void run(Session session) {
        // The result is captured in a field because run returns nothing; it is read back after the
        // transaction.
        attemptEntities = session.createCriteria(ComponentInstanceAttemptEntity.class).list();
      }

      public List<ComponentInstanceAttemptEntity> getAttemptEntities() {
        return attemptEntities;
      }
    }

    FetchAttemptEntitiesWorkUnit workUnit = new FetchAttemptEntitiesWorkUnit();
    hibernateConnector.performTransaction(workUnit);

    List<ComponentInstanceAttemptEntity> attemptEntities = workUnit.getAttemptEntities();

    if (attemptEntities != null) {
      // Lists.transform returns a lazy view. getAttempt runs each time an element is read, so
      // parse errors appear then rather than here. The view is read-only, and an element may be
      // null when its stored bytes are empty.
      return Lists.transform(attemptEntities, new Function<ComponentInstanceAttemptEntity, ComponentInstanceAttempt>() {
        @Nullable
        @Override
        public ComponentInstanceAttempt apply(ComponentInstanceAttemptEntity input) {
          return input.getAttempt();
        }
      });
    }

    // A null result comes back as null, not an empty list.
    return null;
  }
}
