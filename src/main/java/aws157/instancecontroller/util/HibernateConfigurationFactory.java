package aws157.instancecontroller.util;

import aws157.instancecontroller.common.model.ComponentInstanceAttemptEntity;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.common.model.S3DebuggingPolicy;
import aws157.instancecontroller.common.model.S3Policy;
import aws157.instancecontroller.master.model.MasterInstanceState;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.SlaveRecordDbRow;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.statestore.LocalKeyValueStoreEntity;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Hibernate configuration of the two local databases: the instance controller's
 * (icDb) and the log pusher's. Each is an HSQLDB file database whose files (data.*) sit in the
 * given base directory; the schema is created or updated from the entities when the session
 * factory is built.
 */
public class HibernateConfigurationFactory {
    private static Logger logger = LoggerFactory.getLogger(HibernateConfigurationFactory.class);

    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
    static final String DIALECT = "org.hibernate.dialect.HSQLDialect";
    static final String USER = "SA";
    /**
     * Name of the database inside the base directory; HSQLDB keeps it in data.properties,
     * data.script, data.log and data.lck. HibernateDb moves the data.* files away to rebuild it.
     */
    static final String DB_NAME = "data";

    /**
     * Type name that the entities give their joda DateTime columns in @Type.
     */
    static final String JODA_DATE_TIME_TYPE = "org.joda.time.contrib.hibernate.PersistentDateTime";

    private static final List<Class<?>> IC_DB_ENTITIES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            LocalInstanceState.class,
            RemoteInstanceState.class,
            MasterInstanceState.class,
            SlaveRecordDbRow.class,
            StepEntity.class,
            InstanceGroupConfigurationEntity.class,
            S3Policy.class,
            S3DebuggingPolicy.class,
            ComponentInstanceAttemptEntity.class,
            LocalKeyValueStoreEntity.class));

    private static final List<Class<?>> LOG_PUSHER_DB_ENTITIES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            LogFile.class,
            S3Policy.class,
            S3DebuggingPolicy.class));

    private HibernateConfigurationFactory() {
    }

    /**
     * Configuration of the database under dbBasePath: the instance controller's entities when
     * icDb is true, the log pusher's otherwise. The driver, URL and user are set under the
     * Environment keys that HibernateConnector reads. The database is shut down when its last
     * connection closes, that is when the session factory is closed.
     */
    public static Configuration newDefaultConfiguration(String dbBasePath, boolean icDb) {
        String url = "jdbc:hsqldb:file:" + new File(dbBasePath, DB_NAME).getPath() + ";shutdown=true";

        EntityConfiguration config = new EntityConfiguration();
        config.setProperty(Environment.DRIVER, DRIVER);
        config.setProperty(Environment.URL, url);
        config.setProperty(Environment.USER, USER);
        config.setProperty(Environment.PASS, "");
        config.setProperty(Environment.DIALECT, DIALECT);
        config.setProperty(Environment.HBM2DDL_AUTO, "update");
        config.registerTypeOverride(new JodaDateTimeType(), new String[] {JODA_DATE_TIME_TYPE});

        for (Class<?> entity : icDb ? IC_DB_ENTITIES : LOG_PUSHER_DB_ENTITIES) {
            config.addAnnotatedClass(entity);
        }
        logger.info("Hibernate configuration for {} database: {}", icDb ? "instance controller" : "log pusher", url);
        return config;
    }

    /**
     * Entity classes added to a configuration made by newDefaultConfiguration, in the order they
     * were added. Empty for any other configuration.
     */
    public static Collection<Class<?>> getEntities(Configuration configuration) {
        if (configuration instanceof EntityConfiguration) {
            return Collections.unmodifiableSet(((EntityConfiguration) configuration).entities);
        }
        return Collections.emptySet();
    }

    public static boolean hasEntity(Configuration configuration, Class<?> entity) {
        return getEntities(configuration).contains(entity);
    }

    /**
     * Configuration that remembers its annotated classes, which Configuration does not expose.
     */
    private static class EntityConfiguration extends Configuration {
        private final Set<Class<?>> entities = new LinkedHashSet<Class<?>>();

        @Override
        public Configuration addAnnotatedClass(@SuppressWarnings("rawtypes") Class annotatedClass) {
            entities.add(annotatedClass);
            return super.addAnnotatedClass(annotatedClass);
        }
    }

    /**
     * Maps a joda DateTime to a TIMESTAMP column, read back in the default time zone.
     */
    static class JodaDateTimeType implements UserType {

        @Override
        public int[] sqlTypes() {
            return new int[] {Types.TIMESTAMP};
        }

        @Override
        public Class<?> returnedClass() {
            return DateTime.class;
        }

        @Override
        public boolean equals(Object x, Object y) {
            return Objects.equals(x, y);
        }

        @Override
        public int hashCode(Object x) {
            return Objects.hashCode(x);
        }

        @Override
        public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
                throws SQLException {
            Timestamp timestamp = rs.getTimestamp(names[0]);
            return timestamp == null ? null : new DateTime(timestamp.getTime());
        }

        @Override
        public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
                throws SQLException {
            if (value == null) {
                st.setNull(index, Types.TIMESTAMP);
            } else {
                st.setTimestamp(index, new Timestamp(((DateTime) value).getMillis()));
            }
        }

        @Override
        public Object deepCopy(Object value) {
            // DateTime is immutable.
            return value;
        }

        @Override
        public boolean isMutable() {
            return false;
        }

        @Override
        public Serializable disassemble(Object value) {
            return (Serializable) value;
        }

        @Override
        public Object assemble(Serializable cached, Object owner) {
            return cached;
        }

        @Override
        public Object replace(Object original, Object target, Object owner) {
            return original;
        }
    }
}
