/*
 * Keeps one database row per instance controller: a serialized protobuf CommonInstanceRecord plus
 * shutdown flags, an InstanceState column and the time the local startup state last changed.
 * Updater creates the row on construction if none exists. Each of its setters then runs its own
 * transaction: it locks the row with fetchForUpdate, decodes the record through getCir, builds a
 * changed copy, re-encodes it through ensureLength so it fits the column, and passes the old and
 * new records to an optional Callback. The static fetch methods read the row without a lock.
 * getCir recomputes the time since startup completed from localStartupStateUpdated on each read,
 * so once startup is COMPLETED the stored duration field is replaced by a live value.
 */
package aws157.instancecontroller.common.model;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.InvalidProtocolBufferException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class LocalInstanceState {
    private static Logger log = LoggerFactory.getLogger(LocalInstanceState.class);
    /**
     * Byte limit for the serialized record, shared with the column length of encodedCir so a
     * record that passes ensureLength fits the column.
     */
    public static final int ENCODED_CIR_MAX_LENGTH = 4096;
    /**
     * Character limit applied to the node provision checkin message before it is stored.
     */
    public static final int NODE_PROVISION_CHECKIN_MESSAGE_LENGTH = 1024;
    /**
     * Status messages are kept as a rolling list of at most this many, dropping the oldest first.
     */
    public static final int INSTANCE_STATUS_MESSAGE_MAX_NUM = 5;
    public static final int INSTANCE_STATUS_MESSAGE_SUMMARY_MAX_LENGTH = 64;
    public static final int INSTANCE_STATUS_MESSAGE_DETAIL_MAX_LENGTH = 512;

    /**
     * Returns the record unchanged when its serialized size is within the limit. Otherwise it
     * shrinks the record in two steps: first it drops every instance status message, and if that
     * is still too large it also clears the checkin record's message. These are the only two
     * reductions tried.
     */
    private static InstanceControllerProtos.CommonInstanceRecord ensureLength(InstanceControllerProtos.CommonInstanceRecord cir) {
        int length = cir.toByteArray().length;
        if (length <= ENCODED_CIR_MAX_LENGTH) {
            return cir;
        }
        log.error("CommonInstanceRecord too long {} > {}", length, ENCODED_CIR_MAX_LENGTH);
        InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cir);
        cb.clearInstanceStatusMessages();
        // build() is called again on return, so the serialized size is checked on one build and a
        // second build with the same content is returned.
        if (cb.build().toByteArray().length <= ENCODED_CIR_MAX_LENGTH) {
            // good enough
            return cb.build();
        }
        // The checkin record is copied from the original record, but cb already has no status
        // messages, so the result lacks both the status messages and the checkin message.
        InstanceControllerProtos.NodeProvisionCheckinRecord.Builder nb = InstanceControllerProtos.NodeProvisionCheckinRecord.newBuilder(cir.getNodeProvisionCheckinRecord()).clearMessage();
        cb.setNodeProvisionCheckinRecord(nb.build());
        return cb.build();
    }

    /**
     * Keeps the first maxLength UTF-16 chars, for example ("abcdef", 4) gives "abcd"; shorter
     * strings come back whole. A null input throws NullPointerException through input.length().
     */
    private static String ensureLength(String input, int maxLength) {
        return input.substring(0, Math.min(input.length(), maxLength));
    }


    /**
     * Rows built by the no-arg constructor, as Updater does, keep id 0; the public constructor
     * uses 1. Reads use uniqueResult, so the table is expected to hold a single row.
     */
    @Id
    @Column(updatable = false, nullable = false)
    Integer id = 0;

    /**
     * Kept outside the encoded record, so changing it does not alter what getCir returns.
     */
    @Column(updatable = true, nullable = false)
    boolean doShutDown = false;

    // Updated whenever the local startup state changes
    @Column(updatable = true, nullable = false)
    @Type(type = "org.joda.time.contrib.hibernate.PersistentDateTime")
    DateTime localStartupStateUpdated = new DateTime();


    /**
     * Holds the serialized CommonInstanceRecord. Every writer in this class stores it only after
     * ensureLength.
     */
    @Column(updatable = true, nullable = false, length = ENCODED_CIR_MAX_LENGTH)
    byte[] encodedCir = null;

    /**
     * Stored by ordinal, so reordering the InstanceState constants would change the meaning of
     * rows already saved.
     */
    @Enumerated(EnumType.ORDINAL)
    InstanceState instanceState = InstanceState.INIT;

    @Column(updatable = true, nullable = false)
    private boolean appsReadyToShutDown = false;

    /**
     * Used by Hibernate and by Updater; leaves id at 0 and encodedCir null until a caller sets it.
     */
    LocalInstanceState() {
    }

    /**
     * Back-dates localStartupStateUpdated by the record's elapsed duration so getCir continues the
     * count. For example, a duration of 30000 ms sets the timestamp 30 s in the past, and a read 5
     * s later reports 35000 ms. instanceState and both flags keep their defaults.
     */
    public LocalInstanceState(InstanceControllerProtos.CommonInstanceRecord cir) {
        this.id = 1;
        localStartupStateUpdated = new DateTime().minus(cir.getDurationSinceStartupCompleted());
        this.encodedCir = ensureLength(cir).toByteArray();
    }

    public boolean getDoShutDown() {
        return doShutDown;
    }

    public boolean isAppsReadyToShutDown() {
        return appsReadyToShutDown;
    }

    public int getId() {
        return id;
    }

    public InstanceState getInstanceState() {
        return instanceState;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Decodes a fresh builder from encodedCir on each call, so callers never share a builder with
     * the stored bytes.
     */
    public InstanceControllerProtos.CommonInstanceRecord getCir() {
        InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder();
        try {
            cb.mergeFrom(encodedCir);
            // Only a COMPLETED record gets a live duration: with the timestamp set at time T, a
            // call at T+5000 ms reports 5000. Other states return the stored value as it is.
            if (cb.getLocalStartupState() == InstanceControllerProtos.LocalStartupState.COMPLETED) {
                // Report the time elapsed since startup completed
                cb.setDurationSinceStartupCompleted(
                        new DateTime().getMillis() - localStartupStateUpdated.getMillis());
            }
        } catch (InvalidProtocolBufferException e) {
            // A corrupt encoded record surfaces as an unchecked exception, which propagates out of
            // any work unit that called getCir.
            throw new RuntimeException(e);
        }
        return cb.build();
    }

    /**
     * Receives the record as decoded before the change and the record built after it. It is called
     * from inside the work unit passed to performTransaction.
     */
    public interface Callback {
        void onUpdate(InstanceControllerProtos.CommonInstanceRecord old, InstanceControllerProtos.CommonInstanceRecord neu);
    }

    /**
     * Serializes changes to the single row. Every setter locks the row with fetchForUpdate and
     * dereferences it without a null check, so the row must already exist; the constructor
     * guarantees this.
     */
    public static class Updater {
        HibernateConnector hibernateConnector;
        ExtraInstanceData extraInstanceData;
        Callback callback;

        /**
         * Creates the row with an initial record from ApplicationUtil only when none exists; an
         * existing row is left untouched. extraInstanceData and callback may be null, as the
         * shorter constructors pass.
         */
        public Updater(HibernateConnector hibernateConnector, final ExtraInstanceData extraInstanceData, Callback callback) {
            this.hibernateConnector = hibernateConnector;
            this.extraInstanceData = extraInstanceData;
            this.callback = callback;
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    if (instanceState == null) {
                        instanceState = new LocalInstanceState();
                        InstanceControllerProtos.CommonInstanceRecord commonInstanceRecord = ApplicationUtil.getInitialCommonInstanceRecord(extraInstanceData);
                        instanceState.encodedCir = ensureLength(commonInstanceRecord).toByteArray();
                        session.save(instanceState);
                    }
                }
            });
        }

        public Updater(HibernateConnector hibernateConnector) {
            this(hibernateConnector, null, null);
        }

        public Updater(HibernateConnector hibernateConnector, Callback callback) {
            this(hibernateConnector, null, callback);
        }

        /**
         * @return the unique row with a lock upgrade
         */
        public LocalInstanceState fetchForUpdate(Session session) {
            // LockMode.UPGRADE requests a pessimistic row lock for the rest of the transaction, so
            // concurrent updaters wait rather than overwrite each other. Returns null when the
            // table is empty.
            return (LocalInstanceState) session.createCriteria(LocalInstanceState.class).setLockMode(LockMode.UPGRADE).uniqueResult();
        }

        /**
         * Changes a field on the entity loaded in this session, which Hibernate writes back
         * without an explicit save. Because the flag is not part of the record, the callback
         * receives two records with the same content.
         */
        public void setDoShutDown() {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    instanceState.doShutDown = true;
                    invokeCallback(cirOld, instanceState.getCir());
                }
            });
        }

        /**
         * Same pattern as setDoShutDown: the flag lives outside the record, so both callback
         * records match.
         */
        public void setAppsReadyToShutDown() {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    instanceState.appsReadyToShutDown = true;
                    invokeCallback(cirOld, instanceState.getCir());
                }
            });
        }

        /**
         * Marks the log pusher shutdown inside the encoded record, so, unlike the two flag setters
         * above, the callback sees a real change.
         */
        public void setLogPusherHasShutDown() {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setLogPusherHasShutDown(true).
                            build();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * Overwrites the last completed bootstrap action with any number given; nothing checks
         * that it grows.
         */
        public void setBootstrapActionCompleted(final int number) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setLastCompletedBootstrapAction(number).
                            build();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * Same as setBootstrapActionCompleted, but for the last completed system action.
         */
        public void setSystemActionCompleted(final int number) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setLastCompletedSystemAction(number).
                            build();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * Moves startup to BA_COMPLETED and the joint state to STARTING, which matches what
         * getInitialInstanceJointState derives for that startup state.
         */
        public void setLocalStartupStateBACompleted() {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setLocalStartupState(InstanceControllerProtos.LocalStartupState.BA_COMPLETED).
                            setInstanceJointState(InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.STARTING).
                            setLastJointStateChangeTime(System.currentTimeMillis()).
                            build();
                    // Resets the startup timestamp on each startup state change, so a later
                    // COMPLETED duration counts from the latest transition.
                    instanceState.localStartupStateUpdated = new DateTime();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * After this change, getCir reports the time elapsed since this call as the duration since
         * startup completed.
         */
        public void setLocalStartupStateCompleted() {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setLocalStartupState(InstanceControllerProtos.LocalStartupState.COMPLETED).
                            setInstanceJointState(InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.RUNNING).
                            setLastJointStateChangeTime(System.currentTimeMillis()).
                            build();
                    instanceState.localStartupStateUpdated = new DateTime();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * Records the failure reason, sets both startup and joint state to FAILED, and appends the
         * optional status message through the same capped list as addInstanceStatusMessage.
         */
        public void setLocalStartupStateFailed(final InstanceControllerProtos.LocalStartupFailReason localStartupFailReason,
                                               final InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setLocalStartupState(InstanceControllerProtos.LocalStartupState.FAILED).
                            setInstanceJointState(InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.FAILED).
                            setLastJointStateChangeTime(System.currentTimeMillis()).
                            setLocalStartupFailReason(localStartupFailReason);
                    // A null message leaves the status message list as it was.
                    if (instanceStatusMessage != null) {
                        addInstanceStatusMessage(cb, instanceStatusMessage);
                    }
                    InstanceControllerProtos.CommonInstanceRecord cirNew = cb.build();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    instanceState.localStartupStateUpdated = new DateTime();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * Same failure transition, with no status message.
         */
        public void setLocalStartupStateFailed(InstanceControllerProtos.LocalStartupFailReason localStartupFailReason) {
            setLocalStartupStateFailed(localStartupFailReason, null);
        }

        /**
         * Appends one status message in its own transaction; the list and the string lengths are
         * capped by the private overload.
         */
        public void addInstanceStatusMessage(final InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld);
                    addInstanceStatusMessage(cb, instanceStatusMessage);
                    InstanceControllerProtos.CommonInstanceRecord cirNew = cb.build();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * With the list at the maximum of five, the oldest entry at index 0 is removed before
         * appending, so the count stays at five. The second test keeps removal from running on an
         * empty list if the maximum were set to zero. Detail and summary are cut to 512 and 64
         * chars; unset protobuf strings read as empty, so truncation never sees null.
         */
        private void addInstanceStatusMessage(InstanceControllerProtos.CommonInstanceRecord.Builder cb, InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage) {
            if (cb.getInstanceStatusMessagesCount() >= INSTANCE_STATUS_MESSAGE_MAX_NUM && cb.getInstanceStatusMessagesCount() >= 1) {
                cb.removeInstanceStatusMessages(0);
            }
            InstanceControllerProtos.InstanceStatusMessage newInstanceStatusMessage =
                    InstanceControllerProtos.InstanceStatusMessage.newBuilder(instanceStatusMessage).
                            setDetail(
                                    ensureLength(instanceStatusMessage.getDetail(), INSTANCE_STATUS_MESSAGE_DETAIL_MAX_LENGTH)).
                            setSummary(
                                    ensureLength(instanceStatusMessage.getSummary(), INSTANCE_STATUS_MESSAGE_SUMMARY_MAX_LENGTH)).
                            build();
            cb.addInstanceStatusMessages(newInstanceStatusMessage);
        }

        /**
         * Status is always replaced; message and failureReason are replaced only when non-null,
         * otherwise the previous values stay. The message is cut to 1024 chars before the whole
         * record goes through ensureLength.
         */
        public void setNodeProvisionCheckinRecord(final InstanceControllerProtos.NodeProvisionCheckinRecord.Status status,
                                                  final String message,
                                                  final InstanceControllerProtos.NodeProvisionCheckinRecord.FailureReason failureReason) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.NodeProvisionCheckinRecord.Builder nb = InstanceControllerProtos.NodeProvisionCheckinRecord.newBuilder(cirOld.getNodeProvisionCheckinRecord());
                    nb.setStatus(status);
                    if (message != null) {
                        nb.setMessage(ensureLength(message, NODE_PROVISION_CHECKIN_MESSAGE_LENGTH));
                    }
                    if (failureReason != null) {
                        nb.setFailureReason(failureReason);
                    }
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                            setNodeProvisionCheckinRecord(nb.build()).
                            build();
                    instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    invokeCallback(cirOld, cirNew);
                }
            });
        }

        /**
         * Adds one to the record's version. The two build() calls produce records with the same
         * content, one stored and one passed to the callback.
         */
        public void incrementVersion() {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld);
                    cb.setVersion(cb.getVersion() + 1);
                    instanceState.encodedCir = ensureLength(cb.build()).toByteArray();
                    invokeCallback(cirOld, cb.build());
                }
            });
        }

        /**
         * Does nothing, and skips the callback, when the value is unchanged. A value of 0 clears
         * the field rather than storing 0, for example 0 after 1700 removes the termination time.
         */
        public void setTerminationTime(final long terminationTime) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    if (cirOld.getTerminationTime() != terminationTime) {
                        InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld);
                        if (terminationTime == 0) {
                            cb.clearTerminationTime();
                        } else {
                            cb.setTerminationTime(terminationTime);
                        }
                        instanceState.encodedCir = ensureLength(cb.build()).toByteArray();
                        invokeCallback(cirOld, cb.build());
                    }
                }
            });
        }

        /**
         * Unlike setTerminationTime, 0 is stored as a value rather than cleared. An unchanged
         * value skips the write, the log line and the callback.
         */
        public void setSpotTerminationTime(final long spotTerminationTime) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState instanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = instanceState.getCir();
                    if (cirOld.getSpotTerminationTime() != spotTerminationTime) {
                        InstanceControllerProtos.CommonInstanceRecord cirNew =
                                InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld).
                                        setSpotTerminationTime(spotTerminationTime).build();
                        log.info("setSpotTerminationTime from {} to {}",
                                cirOld.getSpotTerminationTime(),
                                cirNew.getSpotTerminationTime());
                        instanceState.encodedCir = ensureLength(cirNew).toByteArray();
                        invokeCallback(cirOld, cirNew);
                    }
                }
            });
        }

        /**
         * Keeps the InstanceState column and the record's instance state field in step.
         */
        public void setInstanceState(final InstanceState newInstanceState) {
            this.hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    LocalInstanceState localInstanceState = fetchForUpdate(session);
                    InstanceControllerProtos.CommonInstanceRecord cirOld = localInstanceState.getCir();
                    InstanceControllerProtos.CommonInstanceRecord cirNew = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cirOld)
                            .setInstanceState(newInstanceState.toProto())
                            .build();
                    localInstanceState.instanceState = newInstanceState;
                    localInstanceState.encodedCir = ensureLength(cirNew).toByteArray();
                    // The callback receives the re-decoded record, so for a COMPLETED record its
                    // duration is recomputed, unlike the other setters, which pass the record they
                    // built.
                    invokeCallback(cirOld, localInstanceState.getCir());
                }
            });

        }

        /**
         * The callback is optional, so a null one is skipped.
         */
        private void invokeCallback(InstanceControllerProtos.CommonInstanceRecord cirOld, InstanceControllerProtos.CommonInstanceRecord cirNew) {
            if (callback != null) {
                callback.onUpdate(cirOld, cirNew);
            }
        }

        /**
         * Reads through its own transaction without the row lock used by the setters.
         */
        public LocalInstanceState fetch() {
            return LocalInstanceState.fetch(this.hibernateConnector);
        }

    }

    /**
     * Plain read without a lock; returns null when no row exists.
     */
    public static LocalInstanceState fetch(Session session) {
        return (LocalInstanceState) session.createCriteria(LocalInstanceState.class).uniqueResult();
    }

    public static LocalInstanceState fetch(HibernateConnector hibernateConnector) {
        // WorkUnit.run returns nothing, so the local class carries the fetched row out of the
        // transaction in a field.
        class MyWorkUnit implements HibernateConnector.WorkUnit {
            LocalInstanceState ret = null;

            @Override
            public void run(Session session) {
                ret = LocalInstanceState.fetch(session);
            }
        }
        MyWorkUnit myWorkUnit = new MyWorkUnit();
        hibernateConnector.performTransaction(myWorkUnit);
        return myWorkUnit.ret;
    }

    /**
     * Maps STARTING and BA_COMPLETED to STARTING and FAILED to FAILED. Every other value goes to
     * RUNNING, including COMPLETED and null, because the tests use ==.
     */
    public static InstanceControllerProtos.CommonInstanceRecord.InstanceJointState getInitialInstanceJointState(
            InstanceControllerProtos.LocalStartupState state) {
        if (state == InstanceControllerProtos.LocalStartupState.STARTING ||
                state == InstanceControllerProtos.LocalStartupState.BA_COMPLETED) {
            return InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.STARTING;
        } else if (state == InstanceControllerProtos.LocalStartupState.FAILED) {
            return InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.FAILED;
        } else {
            return InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.RUNNING;
        }
    }

}
