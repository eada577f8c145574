/*
 * Checks a HibernateDb opened in a temporary folder with false as its second argument. It must
 * hold no StepEntity rows. Log files written in one transaction must survive closing and
 * reopening, and their upload time must round-trip to the millisecond so a criteria query can
 * filter on it.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.master.model.StepEntity;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HibernateConfigurationFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logPusherDatabaseKeepsLogFilesWithTheirUploadTimeButHasNoSteps() throws Exception {
        final String dbDir = tmp.newFolder("lpdb").getPath();
        // A fixed instant keeps the millisecond comparison exact. The query below asks for upload
        // times at or after one second before it.
        final DateTime uploaded = new DateTime(1500000000000L);

        HibernateDb db = new HibernateDb(dbDir, false);
        // Both checks run before any write: the entity is absent, and counting its rows gives 0
        // rather than failing.
        assertFalse(db.getHibernateConnector().hasEntity(StepEntity.class));
        assertEquals(0, db.getHibernateConnector().countEntityRows(StepEntity.class));
        db.getHibernateConnector().performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                LogFile.add(session, "hadoop", "/var/log/a.log", "s3://bucket/a.log", 1)
                        .setLastUploadedModifiedTime(uploaded);
                // b.log gets no upload time, so only a.log passes the ge filter, while both count
                // as rows.
                LogFile.add(session, "hadoop", "/var/log/b.log", "s3://bucket/b.log", 1);
            }
        });
        // Closing first makes the checks below go through a new HibernateDb on the same folder, so
        // they see only what was stored.
        db.close();

        HibernateDb reopened = new HibernateDb(dbDir, false);
        try {
            assertTrue(reopened.getHibernateConnector().hasEntity(LogFile.class));
            List<?> rows = reopened.getHibernateConnector().performTransaction(new HibernateConnector.Task<List<?>>() {
                @Override
                public List<?> execute(Session session) {
                    return session.createCriteria(LogFile.class)
                            .add(Restrictions.ge("lastUploadedModifiedTime", uploaded.minusSeconds(1)))
                            .list();
                }
            });
            assertEquals(1, rows.size());
            LogFile row = (LogFile) rows.get(0);
            assertEquals("/var/log/a.log", row.getPath());
            assertEquals(uploaded.getMillis(), row.getLastUploadedModifiedTime().getMillis());
            // Two rows, where the filtered query found one, shows the filter excluded b.log rather
            // than b.log being missing.
            assertEquals(2, reopened.getHibernateConnector().countEntityRows(LogFile.class));
        } finally {
            reopened.close();
        }
    }
}
