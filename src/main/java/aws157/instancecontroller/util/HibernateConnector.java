package aws157.instancecontroller.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.criterion.Projections;
import org.hibernate.exception.LockAcquisitionException;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides mechanism to create a new DB connection and perform things on HibernateDB
 */
public class HibernateConnector {

    /**
     * Logs under the HibernateConfigurationFactory category, not this class.
     */
    private static Logger logger =
            LoggerFactory.getLogger(HibernateConfigurationFactory.class);

    // Max number of retries for HibernateDB in case of a failure
    private static final int dbMaxRetries = 5;

    // backoff time for retrying due to deadlock exceptions
    private static final Duration initialDeadlockBackOff = new Duration(100);
    private static final int backoffMultiplier = 2;

    SessionFactory sessionFactory;

    Configuration configuration;

    public HibernateConnector(Configuration configuration) {
        this.configuration = configuration;

        extractConnectionProperties(configuration);

        // The session factory is built only after the driver classes have loaded.
        this.sessionFactory = configuration.buildSessionFactory();
    }

    /**
     * Entities list contained in the db
     * @return collection of entities contained in the db
     */
    public Collection<Class<?>> getEntities() {
        return HibernateConfigurationFactory.getEntities(configuration);
    }

    /**
     * Check if db has entity mapped to the given class
     * @param e - class corresponding to an entity in our db
     * @return true if entity is present, else false
     */
    public boolean hasEntity(Class<?> e) {
        return HibernateConfigurationFactory.hasEntity(configuration, e);
    }

    /**
     * Clearing the field makes a second close a no-op.
     */
    public void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }

    static void warnSqlException(String action, JDBCException e) {
        logger.warn("SQLException doing action '{}': {}",
                action,
                ExceptionUtils.extractRealCause(e).toString());
        logger.warn("SQLState: " + e.getSQLState());
        logger.warn("VendorError: " + e.getErrorCode());
    }

    static void logSqlException(String action, JDBCException e) {
        logger.error("SQLException doing action '{}': {}", action, ExceptionUtils.extractRealCause(e).toString());
        logger.error("SQLState: {}", e.getSQLState());
        logger.error("VendorError: {}", e.getErrorCode());
    }

    /**
     * A missing driver class becomes a RuntimeException, so construction fails. The secure driver
     * also needs the Oracle driver loaded.
     */
    void extractConnectionProperties(Configuration config) {
        final String driver = config.getProperty(Environment.DRIVER);
        try {
            logger.info("Loading driver '" + driver + "'");
            Class.forName(driver);
            if (driver.equals("amazon.jdbc.driver.SecureDriver")) {
                Class.forName("oracle.jdbc.driver.OracleDriver");
            }

            // Log username and connect string
            String dbConnectUser = config.getProperty(Environment.USER);
            String dbConnectString = config.getProperty(Environment.URL);
            logger.info("Db connection info - username: {}, url: {}",
                    dbConnectUser,
                    dbConnectString);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to create HibernateConnector", e);
        }
    }

    /**
     * Simple class to help return a value from an anonymous inner class
     */
    private static class TaskResult<T> {
        private T result;

        public T getResult() {
            return result;
        }

        public void setResult(T result) {
            this.result = result;
        }
    }

    /**
     * Interface used to define work unit which in turn is used to perform a transaction
     * on Hibernate and return its result
     */
    public interface Task<T> {
        T execute(Session session);
    }

    /**
     * Interface used to define work unit which in turn is used to perform a transaction
     * on Hibernate
     */
    public interface WorkUnit {
        void run(Session session);
    }

    /**
     * Basic structure to perform a transaction on Hibernate. Can be extended to run on our
     * specific entities
     * @param task - caller specified work that we intend to perform as a transaction
     * @return result of the transaction
     */
    public <T> T performTransaction(final Task<T> task) {
        final TaskResult<T> resultHolder = new TaskResult<T>();
        performTransaction(new WorkUnit() {
            @Override
            public void run(Session session) {
                T result = task.execute(session);
                resultHolder.setResult(result);
            }
        });
        return resultHolder.getResult();
    }

    /**
     * Each attempt opens a fresh session and transaction. Only LockAcquisitionException is
     * retried. Other JDBC failures are logged and rethrown, and non-JDBC exceptions propagate
     * unlogged.
     */
    public void performTransaction(WorkUnit unit) {
        boolean transactionComplete = false;
        int retry = 0;
        Duration deadlockBackOff = initialDeadlockBackOff;
        while (!transactionComplete) {
            Session session = null;
            Transaction t = null;
            try {
                session = sessionFactory.openSession();
                t = session.beginTransaction();
                unit.run(session);
                t.commit();
                // Cleared after commit so the finally block does not roll back a committed
                // transaction.
                t = null;
                transactionComplete = true;
            } catch (JDBCException e) {
                String sqlState = e.getSQLState();
                if (e instanceof LockAcquisitionException) {
                    // Allows up to 5 attempts with 4 sleeps. The sleep caps double each time: up
                    // to 100, 200, 400, then 800 ms.
                    if (++retry < dbMaxRetries) {
                        // Backoff multiple times and retry
                        int time = (int)Math.ceil(Math.random() * deadlockBackOff.getMillis());
                        deadlockBackOff = new Duration(deadlockBackOff.getMillis() * backoffMultiplier);
                        logger.info("Retrying transaction after sleep '"
                                + time + "' millis due to fail code '" + sqlState + "', exception: ", e);
                        ExceptionUtils.sleepWithRuntimeEx(time);
                        continue;
                    } else {
                        // Log exception and bail out
                        warnSqlException("Performing a transaction", e);
                        throw e;
                    }
                }
                warnSqlException("Performing a transaction", e);
                throw e;
            } finally {
                try {
                    if (t != null)
                        t.rollback();
                } catch (JDBCException e) {
                    logSqlException("Completing a transaction", e);
                } catch (Exception e) {
                    logger.error("Exception rolling back", e);
                }
                t = null;
                if (session != null) {
                    try {
                        session.close();
                    } catch (JDBCException e) {
                        logSqlException("Closing connection", e);
                    } catch (Exception e) {
                        logger.error("Exception closing session", e);
                    }
                }
                session = null;
            }
        }
    }

    /**
     * Method that get and display (in logging mediums) the rows corrsponding
     * to a supplied entity class
     * @param klass - entity class represented as a db entity
     * @return count of records corresponding to the supplied entity
     */
    public int showEntityRows(final Class<?> klass) {
        // An unmapped class returns 0 without opening a transaction.
        if (!hasEntity(klass)) {
            return 0;
        }
        // Hack to get around final keyword
        final AtomicInteger result = new AtomicInteger(0);
        this.performTransaction(new WorkUnit() {
            @Override
            public void run(Session session) {
                // Query errors are swallowed here, so the transaction still commits and the count
                // stays 0.
                try {
                    List<?> items = session.createCriteria(klass).list();
                    logger.info("HibernateDb contains {} {}s: {}",
                            items.size(),
                            klass.getSimpleName(),
                            StringUtils.formatReport(items));
                    result.addAndGet(items.size());
                } catch (Exception e) {
                    logger.info("show {} error: {}", klass.getSimpleName(), ExceptionUtils.extractRealCause(e).getMessage());
                }
            }
        });
        return result.get();
    }

    /**
     * Method that counts the number of records corresponding
     * to a supplied entity class
     * @param klass - entity class represented as a db entity
     * @return count of records corresponding to the supplied entity
     */
    public int countEntityRows(final Class<?> klass) {
        if (!hasEntity(klass)) {
            return 0;
        }
        // Hack to get around final keyword
        final AtomicInteger result = new AtomicInteger(0);
        this.performTransaction(new WorkUnit() {
            @Override
            public void run(Session session) {
                try {
                    Number count =
                            (Number) session.createCriteria(klass).
                                    setProjection(Projections.rowCount()).uniqueResult();
                    // A null row count is treated as zero.
                    if (count == null) {
                        count = 0;
                    }
                    logger.info("HibernateDb contains {} {}s", count.intValue(), klass.getSimpleName());
                    result.addAndGet(count.intValue());
                } catch (Exception e) {
                    logger.info("count {} error: {}", klass.getSimpleName(), ExceptionUtils.extractRealCause(e).getMessage());
                }
            }
        });
        return result.get();
    }

    /**
     * Method to get the rows corresponding to a specific class. Use this method to extract the rows
     * and cast them to the specific class
     * @param klass - class corresponding to a specific db table
     * @param orderByColumn - order rows according to this column
     * @param ascending - fetch rows in ascending order if true, else descending
     * @param maxN - max number of rows to fetch
     * @return List of java objects representing individual records
     */
    public List<?> getTopNRows(
            final Class<?> klass,
            final String orderByColumn,
            final boolean ascending,
            final int maxN) {
        // A negative maxN fails here, outside the try block. Any failure inside the transaction,
        // including a rejected column name, is swallowed and gives an empty list.
        final List<?> result = new ArrayList<Object>(maxN);
        try {
            this.performTransaction(new WorkUnit() {
                @Override
                public void run(Session session) {
                    // Column name is placed into the query text, so only plain property paths are accepted
                    if (orderByColumn == null || !orderByColumn.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                        throw new IllegalArgumentException("Invalid order by column: " + orderByColumn);
                    }
                    // The class's simple name is used as the entity name in the query.
                    String query =
                            String.format("FROM %s t ORDER BY t.%s %s",
                                    klass.getSimpleName(),
                                    orderByColumn,
                                    ascending ? "ASC" : "DESC");
                    List items = session.createQuery(query).setMaxResults(maxN).list();
                    result.addAll(items);
                }
            });
        } catch (Throwable e) {
            logger.info("showTopNRows {} error: {}", klass.getSimpleName(), ExceptionUtils.extractRealCause(e).getMessage());
        }
        return result;
    }

    /**
     * Method to import rows back into hibernate DB
     * @param klass - entity class to restore
     * @param entities - List of data entities representing this class
     */
    public <T> void restoreEntities(final Class<T> klass, final List<T> entities) {
        if (!hasEntity(klass)) {
            return;
        }
        this.performTransaction(new WorkUnit() {
            @Override
            public void run(Session session) {
                for (Object entity : entities) {
                    session.save(entity);
                }
                if (!entities.isEmpty()) {
                    logger.info("Restored {} {} row", entities.size(), klass.getSimpleName());
                }
            }
        });
    }

    /**
     * Method to delete all records from the HibernateDb corresponding to a specific class
     * @param klass - entity class to delete
     */
    public void deleteEntityRows(final Class<?> klass) {
        if (!hasEntity(klass)) {
            return;
        }
        this.performTransaction(new WorkUnit() {
            @Override
            public void run(Session session) {
                // Bulk delete of every row of the entity, named by the class's simple name. The
                // affected row count is only logged.
                String query = String.format("DELETE FROM %s", klass.getSimpleName());
                int count = session.createQuery(query).executeUpdate();

                logger.info("Deleted {} {} rows", count, klass.getSimpleName());
            }
        });
    }
}
