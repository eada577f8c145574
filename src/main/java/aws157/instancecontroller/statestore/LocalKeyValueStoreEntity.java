/*
 * A Hibernate entity mapping a string id of up to 255 characters to a byte array value of up to 1
 * MiB. It offers get and put helpers that each run as one HibernateConnector transaction, with put
 * acting as an insert-or-update.
 */
package aws157.instancecontroller.statestore;

import aws157.instancecontroller.util.HibernateConnector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class LocalKeyValueStoreEntity {

  private static Logger log = LoggerFactory.getLogger(LocalKeyValueStoreEntity.class);

  @Id
  @Column(updatable = false, nullable = false, length = 255)
  String id;

  @Column(updatable = true, nullable = false, length = 1024 * 1024)
  byte[] value;

  /**
   * No-argument constructor for Hibernate's use when loading rows.
   */
  LocalKeyValueStoreEntity() {}

  public LocalKeyValueStoreEntity(String id, byte[] value) {
    this.id = id;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public byte[] getValue() {
    return value;
  }

  /**
   * uniqueResult returns null when no row matches the id.
   */
  protected static LocalKeyValueStoreEntity get(Session session, final String id) {
    return (LocalKeyValueStoreEntity) session.createCriteria(LocalKeyValueStoreEntity.class)
        .add(Restrictions.eq("id", id)).uniqueResult();
  }

  protected static void put(Session session, final String id, final byte[] value) {
    session.save(new LocalKeyValueStoreEntity(id, value));
  }

  public static byte[] get(HibernateConnector hibernateConnector, final String id) {
    // A local class holds the result in a field, because code inside a work unit cannot assign a
    // local variable of the enclosing method.
    class MyWorkUnit implements HibernateConnector.WorkUnit {
      byte[] ret = null;
      @Override
      public void run(Session session) {
        LocalKeyValueStoreEntity row = get(session, id);
        if (row != null) {
          ret = row.getValue();
        }
      }
    }
    MyWorkUnit myWorkUnit = new MyWorkUnit();

    hibernateConnector.performTransaction(myWorkUnit);

    // Null when no row exists for the id.
    return myWorkUnit.ret;
  }

  public static void put(HibernateConnector hibernateConnector, final String id, final byte[] value) {
    HibernateConnector.WorkUnit workUnit = new HibernateConnector.WorkUnit() {

      @Override
      public void run(Session session) {
        LocalKeyValueStoreEntity row = get(session, id);

        if (row == null) {
          put(session, id, value);
        } else {
          // The row was loaded in this session, so the changed field is left to Hibernate's change
          // tracking on the managed entity, with no explicit save call.
          row.value = value;
        }
      }
    };
    hibernateConnector.performTransaction(workUnit);
  }
}
