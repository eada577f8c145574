package aws157.instancecontroller.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates the common.record records. Each abstract record X is backed by the protobuf class
 * impl.pb.XPBImpl in the record's own package: a new record comes from its no-argument
 * constructor, and a serialized one from its static fromBytes(byte[]).
 */
public class RecordFactory {

    private static final String IMPL_PACKAGE = "impl.pb";
    private static final String IMPL_SUFFIX = "PBImpl";

    private RecordFactory() {
    }

    /**
     * Returns a new empty record of the given type.
     */
    public static <T> T newRecord(Class<T> recordClass) {
        Class<?> implClass = getImplClass(recordClass);
        try {
            return recordClass.cast(implClass.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to create record " + implClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create record " + implClass.getName(), e);
        }
    }

    /**
     * Returns the record of the given type serialized in bytes. Bytes that do not parse fail with
     * a RuntimeException.
     */
    public static <T> T newRecord(Class<T> recordClass, byte[] bytes) {
        Class<?> implClass = getImplClass(recordClass);
        try {
            Method fromBytes = implClass.getMethod("fromBytes", byte[].class);
            return recordClass.cast(fromBytes.invoke(null, (Object) bytes));
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to parse record " + implClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to parse record " + implClass.getName(), e);
        }
    }

    private static Class<?> getImplClass(Class<?> recordClass) {
        // aws157.instancecontroller.common.record.Candidate ->
        // aws157.instancecontroller.common.record.impl.pb.CandidatePBImpl
        String implName = recordClass.getPackage().getName() + "." + IMPL_PACKAGE + "."
                + recordClass.getSimpleName() + IMPL_SUFFIX;
        try {
            return Class.forName(implName, true, recordClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("No implementation " + implName + " for record " + recordClass.getName(), e);
        }
    }
}
