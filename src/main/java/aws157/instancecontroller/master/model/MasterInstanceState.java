/*
 * Keeps the master-state row and offers static helpers that read or create it inside
 * HibernateConnector work units. ensureExists locks through fetchForUpdate and saves a new row,
 * with id 0, only when no row is found. fetch reads the row without a lock and passes the result
 * back out of its work unit.
 */
package aws157.instancecontroller.master.model;

import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateConnector.WorkUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.LockMode;
import org.hibernate.Session;

@Entity
public class MasterInstanceState {

  ///////////////////////////////////////////////////////////////////////////
  // columns
  ///////////////////////////////////////////////////////////////////////////

  @Id
  @Column(updatable=false, nullable=false)
  Integer id = 0;


  ///////////////////////////////////////////////////////////////////////////
  // ctor
  ///////////////////////////////////////////////////////////////////////////

  public MasterInstanceState() {
  }


  ///////////////////////////////////////////////////////////////////////////
  // simple getters
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public String toString() {
    return "id: " + id;
  }


  ///////////////////////////////////////////////////////////////////////////
  // static helpers
  ///////////////////////////////////////////////////////////////////////////

  public static MasterInstanceState fetchForUpdate(Session session) {
    // LockMode.UPGRADE locks the selected row until the session's transaction ends. uniqueResult
    // returns null when the table is empty and throws if more than one row exists.
    return (MasterInstanceState) session
        .createCriteria(MasterInstanceState.class)
        .setLockMode(LockMode.UPGRADE)
        .uniqueResult();
  }

  public static MasterInstanceState fetch(final HibernateConnector hibernateConnector) {
    // A named local class is used instead of an anonymous one so the code can read ret after the
    // work unit has run.
    class MyWorkUnit implements WorkUnit {
      MasterInstanceState ret = null;
      @Override public void run(Session session) {
        ret = (MasterInstanceState) session.createCriteria(MasterInstanceState.class).uniqueResult();
      }
    }
    MyWorkUnit myWorkUnit = new MyWorkUnit();
    hibernateConnector.performTransaction(myWorkUnit);

    // Null when no row exists yet.
    return myWorkUnit.ret;
  }

  public static void ensureExists(final HibernateConnector hibernateConnector) {
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        MasterInstanceState instanceState = MasterInstanceState.fetchForUpdate(session);
        if (instanceState == null) {
          session.save(new MasterInstanceState());
        }
      }
    });
  }

}
