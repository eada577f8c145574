/*
 * Tracks cluster instances by instance id and merges three sources into one joint state for each:
 * the EMR instance record (RemoteInstanceState), HDFS datanode reports and YARN node reports, plus
 * the YARN applications hosted on each instance. mergeEmrInstanceState must run first for an
 * instance, because it creates the entry and registers the private DNS name and private IP
 * lookups. Later datanode, node and app reports find their instance through those lookups, and
 * reports for unknown hosts are logged and skipped. Every merge or clear recomputes the cached
 * joint state, and the apply methods swap in a whole new batch by first resetting the previous
 * HDFS, YARN or app data on every entry. Formatting helpers turn the map into compact per-instance
 * log lines and per-state counts.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord.InstanceJointState;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.common.HadoopConnector.DataNodeState;
import aws157.instancecontroller.common.HadoopConnector.DataNodeStatus;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse.App;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse.Node;
import aws157.instancecontroller.master.model.RemoteInstanceState;

import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InstanceJointStatusMap keeps track of a set of instances and their current statuses.
 */
public class InstanceJointStatusMap {
    private static Logger log = LoggerFactory.getLogger(InstanceJointStatusMap.class);

    /**
     * Per-instance record whose public fields are written directly by the outer map, which calls
     * updateJointState after every change so that getJointState stays consistent with dataNode,
     * yarnNode and the active flags.
     */
    public static class InstanceJointStatus {
        public final String instanceId;
        public String hostName;  // merged from EMR privateDnsName, or HDFS or YARN host name
        public RemoteInstanceState ris;
        public DataNodeStatus dataNode;
        public Node yarnNode;
        public List<App> apps;
        /**
         * Wall-clock millis at which draining was first seen, or 0 when not draining.
         * hdfsDrainTime starts on any non-LIVE datanode report, while yarnDrainTime starts only on
         * a DECOMMISSIONING node report.
         */
        public long hdfsDrainTime;
        public long yarnDrainTime;

        /**
         * hdfsActive is true only for a LIVE datanode, and yarnActive only for a RUNNING, NEW or
         * REBOOTED node. Both drop to false whenever reports are cleared.
         */
        public boolean hdfsActive;
        public boolean yarnActive;

        /**
         * Null until the first updateJointState call. getShortInstanceJointState prints null as an
         * empty string.
         */
        InstanceJointState jointState;

        /**
         * The apps list starts empty so that applyYarnAppStatuses can clear and add to it without
         * null checks. ris stays null until mergeEmrInstanceState assigns it.
         */
        public InstanceJointStatus(String instanceId) {
            this.instanceId = instanceId;
            this.yarnDrainTime = 0;
            this.hdfsDrainTime = 0;
            this.apps = new ArrayList<>();
            this.hdfsActive = false;
            this.yarnActive = false;
        }

        public void updateJointState() {
            this.jointState = computeJointState();
        }
        public InstanceJointState getJointState() {
            // Cached value, recomputed whenever any of the tracked states is updated.
            return this.jointState;
        }

        /**
         * Rules are checked in a fixed priority order: a startup state of STARTING or FAILED, then
         * LOST, DECOMMISSIONING, DECOMMISSIONED, IDLE, and RUNNING for every remaining case. The
         * method dereferences ris, so it relies on the map having set ris first.
         */
        public InstanceJointState computeJointState() {
            final long now = new DateTime().getMillis();
            // Ten minutes, which is 600,000 ms.
            final long LOST_CUTOFF_MILLIS = 10 * 60 * 1000;

            CommonInstanceRecord cir = ris.getCir();

            // While local startup is STARTING or FAILED, daemon reports are ignored and the joint
            // state comes from the startup state alone.
            if (cir.getLocalStartupState() == LocalStartupState.STARTING ||
                    cir.getLocalStartupState() == LocalStartupState.FAILED) {
                return LocalInstanceState.getInitialInstanceJointState(cir.getLocalStartupState());
            } else {
                // check for LOST
                long lastCheckinAge = now - ris.getLastInstanceControllerCheckInInstant().getMillis();
                // LOST needs all three conditions together. Example: last check-in 11 minutes ago
                // with no YARN node but a LIVE datanode is not LOST, because HDFS still reports
                // the host.
                if (lastCheckinAge > LOST_CUTOFF_MILLIS &&
                     (yarnNode == null || yarnNode.state == NodeState.LOST || yarnNode.state == NodeState.UNHEALTHY) &&
                     (dataNode == null || dataNode.state == DataNodeState.DEAD)) {
                    return InstanceJointState.LOST;
                }

                boolean yarnDecommissioning = yarnNode != null && yarnNode.state == NodeState.DECOMMISSIONING;
                boolean hdfsDecommissioning = dataNode != null && dataNode.state == DataNodeState.DECOMMISSIONING;
                // Decommissioning in either daemon gives DECOMMISSIONING only when neither daemon
                // is active. Example: a YARN node that is DECOMMISSIONING next to a LIVE datanode
                // falls through and ends as RUNNING.
                if (yarnDecommissioning || hdfsDecommissioning) {
                    if (yarnActive || hdfsActive) {
                        // the other one is still active, fall through
                    } else {
                        return InstanceJointState.DECOMMISSIONING;
                    }
                }

                boolean yarnDecommissioned = yarnNode != null && yarnNode.state == NodeState.DECOMMISSIONED;
                boolean hdfsDecommissioned = dataNode != null && dataNode.state == DataNodeState.DECOMMISSIONED;
                // Same rule for decommissioned: a finished YARN decommission next to a still-LIVE
                // datanode does not yield DECOMMISSIONED.
                if (yarnDecommissioned || hdfsDecommissioned) {
                    if (yarnActive || hdfsActive) {
                        // one or others yet to finish decommission.
                        // fall through to yield running
                    } else {
                        return InstanceJointState.DECOMMISSIONED;
                    }
                }

                // neither yarn nor hdfs active and instance older than 10 minutes
                // -> IDLE, else
                // -> RUNNING
                long age = ris.getAgeSec();
                // getAgeSec is compared against 600 seconds. An instance with no active daemon
                // that is younger than ten minutes therefore falls to RUNNING rather than IDLE.
                if (!yarnActive && !hdfsActive && age > 10 * 60) {
                    return InstanceJointState.IDLE;
                } else if (yarnActive && (dataNode == null || hdfsActive)) {
                    return InstanceJointState.RUNNING;
                } else {
                    return InstanceJointState.RUNNING;
                }
            }
        }

        public String prettyPrint() {
            StringBuilder sb = new StringBuilder();
            prettyPrint(sb);
            return sb.toString();
        }

        /**
         * Appends one fixed-width line: id, age since first check-in, short joint state, age since
         * last state change, group id prefix, host, and age of the last check-in. Optional YARN,
         * HDFS, termination and unhealthy-reason sections follow, then one indented line per
         * hosted app.
         */
        public void prettyPrint(StringBuilder sb) {
            CommonInstanceRecord cir = ris.getCir();
            sb.append (String.format("%10s %6s %-2s %6s %s %-30s I:%6s",
                    instanceId,
                    getShortAgeStr(ris.getInitialInstanceControllerCheckInInstant().getMillis()),
                    getShortInstanceJointState(jointState),
                    getShortAgeStr(cir.getLastJointStateChangeTime()),
                    getInstanceGroupIdSuffix(),
                    hostName,
                    getShortAgeStr(ris.getLastInstanceControllerCheckInInstant().getMillis())
                    ));
            if (yarnNode != null) {
                sb.append(String.format(" Y:%s %6s c:%2d am:%5d",
                        getShortYarnNodeStatus(yarnNode),
                        getShortAgeStr(yarnNode.lastHealthUpdate),
                        yarnNode.numContainers,
                        yarnNode.availMemoryMB
                        ));
            }
            if (dataNode != null) {
                sb.append(" H:" + getShortDataNodeStatus(dataNode));
                // The used-space percentage is shown only for datanodes that are not DEAD.
                if (dataNode.state != DataNodeState.DEAD) {
                    sb.append(String.format(" %4.1f%%", dataNode.dfsUsedPct));
                }
            }
            // A value of 0 means neither termination time is set. Otherwise the time is printed as
            // a signed gap from now.
            long terminationTime = getJointTerminationTime(cir);
            if (terminationTime != 0) {
                sb.append(" T:" + getShortTimeGapStr(terminationTime));
            }
            if (yarnNode != null && yarnNode.state == NodeState.UNHEALTHY && yarnNode.healthReport != null) {
                sb.append("Yarn unhealthy Reason : "+ yarnNode.healthReport);
            }
            for (App a : apps) {
                sb.append( "\n    " + prettyPrintYarnAppStatus(a));
            }
        }
        /**
         * elapsedTime is in milliseconds and is printed as whole seconds, so 125,400 ms becomes
         * "125s".
         */
        public static String prettyPrintYarnAppStatus(App app) {
            return String.format("%30s %s %9s %5.2f%% %5ds rc:%3d %s",
                    app.id,
                    app.state,
                    app.applicationType,
                    app.progress,
                    app.elapsedTime / 1000,
                    app.runningContainers,
                    app.amHostHttpAddress);
        }

        /**
         * Returns at most the first five characters of the instance group id, so "ig-ABCDEFG"
         * gives "ig-AB". It returns an empty string when the id is null.
         */
        private String getInstanceGroupIdSuffix() {
            final int SUFFIX_LEN = 5;
            String output = ris.getCir().getInstanceGroupId();
            if (output == null)
                return "";
            if (output.length() > SUFFIX_LEN)
                output = output.substring(0, SUFFIX_LEN);
            return output;
        }

        /**
         * Maps YARN node states to one-letter codes. Any state not listed prints its full enum
         * name.
         */
        public static String getShortYarnNodeStatus(Node n) {
            switch (n.state) {
                case NEW:
                    return "N";
                case RUNNING:
                    return "R";
                case UNHEALTHY:
                    return "U";
                case DECOMMISSIONED:
                    return "D";
                case LOST:
                    return "L";
                case REBOOTED:
                    return "B";
                case DECOMMISSIONING:
                    return "N";
                default:
                    return n.state.toString();
            }
        }
        /**
         * Only LIVE, DECOMMISSIONING and DECOMMISSIONED are abbreviated. Other states, such as
         * DEAD, print their enum name.
         */
        public static String getShortDataNodeStatus(DataNodeStatus d) {
            if (d.state == DataNodeState.LIVE) {
                return "R";
            } else if (d.state == DataNodeState.DECOMMISSIONING) {
                return "N";
            } else if (d.state == DataNodeState.DECOMMISSIONED) {
                return "D";
            } else {
                return d.state.toString();
            }
        }

        public static String getShortInstanceJointState(InstanceJointState s) {
            if (s == null)
                return "";
            switch (s) {
                case RUNNING:
                    return "R";
                case IDLE:
                    return "ID";
                case STARTING:
                    return "S";
                case DECOMMISSIONING:
                    return "DN";
                case DECOMMISSIONED:
                    return "DD";
                case FAILED:
                    return "F";
                case LOST:
                    return "L";
                default:
                    return s.toString();
            }
        }


        /**
         * Age of an epoch-millis timestamp: under an hour as seconds, under a day as hours and
         * minutes, under 100 days as days and hours, otherwise whole days capped at 999 with "+".
         * Example: 5400 s gives " 1h30m" and 90000 s gives " 1d01h". A future timestamp yields
         * negative seconds, such as "-30s".
         */
        public static String getShortAgeStr(long millis) {
            long ageSec = (System.currentTimeMillis() - millis) / 1000;
            int ageDay = (int) (ageSec / (60*60*24));
            if (ageSec < 60*60) {
                return ageSec + "s";
            } else if (ageSec < 24*60*60) {
                return String.format("%2dh%02dm", (ageSec / 3600), (ageSec % 3600)/60);
            } else if (ageDay < 100) {
                return String.format("%2dd%02dh", ageDay, (ageSec % (24*60*60)) / 3600);
            } else {
                ageDay = Math.min(ageDay, 999);
                return String.format("%dd+", ageDay);
            }
        }

        /**
         * Returns the freshest sign of life in seconds, taking the smallest of the instance
         * controller check-in age, the YARN last health update age and the datanode last contact
         * age. Example: check-in 300 s ago and YARN update 20 s ago gives 20.
         */
        public int getMinCheckinAgeSec() {
            long now = System.currentTimeMillis();
            int value = ris.getICCheckinAgeSec();
            if (yarnNode != null) {
                value = Math.min(value, (int) ((now - yarnNode.lastHealthUpdate) / 1000));
            }
            if (dataNode != null) {
                value = Math.min(value, (int) ((now - dataNode.lastContact) / 1000));
            }
            return value;
        }

        /**
         * Signed gap from now to the target, with "-" when the target is in the past. Thresholds:
         * 99 or more days gives "99d+", over 4 days gives days with "+", 10 or more hours gives
         * hours with "+", 1000 or more seconds gives minutes, otherwise seconds. Example: 7200 s
         * is 2 hours, below 10, so it prints "120m".
         */
        public static String getShortTimeGapStr(long millis) {
            int sec = (int) ((millis - System.currentTimeMillis()) / 1000);
            String sign = sec < 0 ? "-" : "";
            sec = Math.abs(sec);
            int day  = sec / 86400;
            int hour = sec / 3600;
            if (day >= 99) {
                return String.format("%s99d+", sign);
            } else if (day > 4) {
                return String.format("%s%dd+", sign, day);
            } else if (hour >= 10) {
                return String.format("%s%dh+", sign, hour);
            } else if (sec >= 1000) {
                return String.format("%s%dm", sign, sec/60);
            } else {
                return String.format("%s%ds", sign, sec);
            }
        }

        /**
         * Returns whichever of the regular and spot termination times is set, or 0 when neither
         * is. When both are set, it picks the one closer to now in either direction, and a tie
         * goes to the regular termination time.
         */
        public static long getJointTerminationTime(CommonInstanceRecord cir) {
            if (!cir.hasTerminationTime()) {
                return cir.hasSpotTerminationTime() ? cir.getSpotTerminationTime() : 0;
            } else if (!cir.hasSpotTerminationTime()) {
                return cir.getTerminationTime();
            } else {
                long now = System.currentTimeMillis();
                long gap1 = Math.abs(cir.getTerminationTime() - now);
                long gap2 = Math.abs(cir.getSpotTerminationTime() - now);
                return (gap1 <= gap2 ? cir.getTerminationTime() : cir.getSpotTerminationTime());
            }
        }
    }

    /**
     * Kept in a TreeMap so that values() and descendingKeySet() iterate in instance-id order.
     * Entries are added only in mergeEmrInstanceState, which sets ris before the first
     * updateJointState; that lets computeJointState and prettyPrint dereference ris.
     */
    TreeMap<String, InstanceJointStatus> instances;
    /**
     * Reverse lookups from private DNS name and private IP to instance id, filled only by
     * mergeEmrInstanceState. Entries are never removed here, only overwritten.
     */
    HashMap<String, String> privateDNSNameToInstanceId;
    HashMap<String, String> privateIpToInstanceId;

    public InstanceJointStatusMap() {
        this.instances = new TreeMap<>();
        this.privateDNSNameToInstanceId = new HashMap<>();
        this.privateIpToInstanceId = new HashMap<>();
    }

    public int getInstanceCount() {
        return instances.size();
    }
    public InstanceJointStatus get(String instanceId) {
        return instances.get(instanceId);
    }

    /**
     * Consults only the DNS-name table, whereas getInstanceId also falls back to the IP table.
     */
    public InstanceJointStatus getFromHostname(String privateDNSName) {
        String instanceId = privateDNSNameToInstanceId.get(privateDNSName);
        return (instanceId == null ? null : instances.get(instanceId));
    }
    /**
     * Treats the argument first as a DNS name and then as a private IP, so daemon reports that
     * identify hosts by IP address still resolve.
     */
    public String getInstanceId(String privateDNSName) {
        String instanceId = privateDNSNameToInstanceId.get(privateDNSName);
        if (instanceId == null)
            instanceId = privateIpToInstanceId.get(privateDNSName);
        return instanceId;
    }

    public Collection<InstanceJointStatus> values() {
        return instances.values();
    }

    public NavigableSet<String> descendingKeySet() {
        return instances.descendingKeySet();
    }

    public boolean isHdfsInstance(String instanceId) {
        InstanceJointStatus s = instances.get(instanceId);
        return (s != null && s.dataNode != null);
    }

    public void mergeEmrInstanceStates(Collection<RemoteInstanceState> remoteInstanceStates) {
        for (RemoteInstanceState ris : remoteInstanceStates) {
            mergeEmrInstanceState(ris);
        }
    }
    /**
     * If the DNS name is already recorded for a different instance id, that older entry is removed
     * from instances before the name and IP are remapped. The lookups are rewritten and logged
     * only when the name is new or changes owner. The entry is then fetched or created, and its
     * ris and hostName are replaced, so the EMR DNS name always overrides host names taken from
     * daemon reports.
     */
    public void mergeEmrInstanceState(RemoteInstanceState ris) {
        String instanceId = privateDNSNameToInstanceId.get(ris.getPrivateDnsName());
        if (instanceId == null || !instanceId.equals(ris.getInstanceId())) {
            if (instanceId != null && !instanceId.equals(ris.getInstanceId())) {
                InstanceJointStatus v = instances.get(instanceId);
                if (v != null) {
                    log.info("Remove legacy RemoteInstanceState {} {}", v.instanceId, v.hostName);
                    instances.remove(v.instanceId);
                }
            }
            instanceId = ris.getInstanceId();
            privateDNSNameToInstanceId.put(ris.getPrivateDnsName(), instanceId);
            privateIpToInstanceId.put(ris.getPrivateIp(), instanceId);
            log.info(String.format("%3d %s ==> pdn:%-30s pip:%s", privateDNSNameToInstanceId.size(),
                    ris.getInstanceId(), ris.getPrivateDnsName(), ris.getPrivateIp()));
        }

        InstanceJointStatus s = instances.get(instanceId);
        if (s == null) {
            s = new InstanceJointStatus(instanceId);
            instances.put(instanceId, s);
        }
        s.ris = ris;
        s.hostName = ris.getPrivateDnsName();
        s.updateJointState();
    }

    /**
     * Resolves the report's host through the DNS table and then the IP table, and skips unknown
     * hosts. A host name that differs from the recorded one is only logged; the report is still
     * applied.
     */
    public void mergeDataNodeStatus(DataNodeStatus d) {
        String instanceId = this.getInstanceId(d.hostName);
        if (instanceId == null) {
            log.info("Skip DataNodeStatus for unknown host {}", d.hostName);
            return;
        }
        InstanceJointStatus s = this.instances.get(instanceId);
        if (s == null) {
            log.info("Unexpected missing InstanceJointStatus for {}", instanceId);
            return;
        }
        if (s.hostName != null && !s.hostName.equals(d.hostName)) {
            // pretty unexpected...
            log.info("Mismatch DataNodeStatus hostName {} expected:{}", d.hostName, s.hostName);
        }
        if (s.hostName == null || s.hostName.isEmpty())
            s.hostName = d.hostName;
        s.dataNode = d;
        s.hdfsActive = (d.state == DataNodeState.LIVE);
        // The drain start is set on the first non-LIVE report and kept through later non-LIVE
        // ones. Example: DECOMMISSIONING at time t followed by DEAD keeps t, and a later LIVE
        // report resets it to 0.
        if (s.hdfsDrainTime == 0 && !s.hdfsActive) {
            s.hdfsDrainTime = System.currentTimeMillis();
        } else if (s.hdfsDrainTime != 0 && s.hdfsActive) {
            s.hdfsDrainTime = 0;
        }
        s.updateJointState();
    }

    /**
     * Treats the batch as a full snapshot: instances missing from it end with dataNode null and
     * hdfsActive false. hdfsDrainTime is not reset here, so a node that keeps reporting non-LIVE
     * keeps its original drain start.
     */
    public void applyDataNodeStatuses(Collection<DataNodeStatus> hdfsDataNodes) {
        // clear last HDFS update state
        for (InstanceJointStatus s : this.instances.values()) {
            s.dataNode = null;
            s.hdfsActive = false;
            s.updateJointState();
        }
        // re-apply new HDFS update state
        for (DataNodeStatus v : hdfsDataNodes) {
            this.mergeDataNodeStatus(v);
        }
    }

    /**
     * Clears one instance's HDFS data and recomputes its state. An unknown id is ignored.
     */
    public void clearDataNodeStatus(String instanceId) {
        InstanceJointStatus s = this.instances.get(instanceId);
        if (s != null) {
            s.dataNode = null;
            s.hdfsActive = false;
            s.updateJointState();
        }
    }
    /**
     * YARN counterpart of clearDataNodeStatus; yarnDrainTime is left as it was.
     */
    public void clearYarnNodeStatus(String instanceId) {
        InstanceJointStatus s = this.instances.get(instanceId);
        if (s != null) {
            s.yarnNode = null;
            s.yarnActive = false;
            s.updateJointState();
        }
    }

    public void mergeYarnNodeStatus(Node n) {
        String instanceId = this.getInstanceId(n.hostName);
        if (instanceId == null) {
            log.info("Skip YarnNodeStatus for unknown host {}", n.hostName);
            return;
        }
        InstanceJointStatus s = this.instances.get(instanceId);
        if (s == null) {
            log.info("Unexpected missing InstanceJointStatus for {}", instanceId);
            return;
        }
        if (s.hostName != null && !s.hostName.equals(n.hostName)) {
            // pretty unexpected...
            log.info("Mismatch YarnNodeStatus hostName {} expected:{}", n.hostName, s.hostName);
        }
        if (s.hostName == null || s.hostName.isEmpty())
            s.hostName = n.hostName;
        s.yarnNode = n;
        // Any state other than RUNNING, NEW or REBOOTED, such as UNHEALTHY, LOST or
        // DECOMMISSIONING, counts as inactive for the joint-state rules.
        s.yarnActive = n.state == NodeState.RUNNING || n.state == NodeState.NEW || n.state == NodeState.REBOOTED;
        // track when the node started decommissioning, reset once it leaves that state
        if (s.yarnDrainTime == 0 && n.state == NodeState.DECOMMISSIONING) {
            // Unlike hdfsDrainTime, this starts only on DECOMMISSIONING, so an UNHEALTHY or LOST
            // node leaves it at 0.
            s.yarnDrainTime = System.currentTimeMillis();
        }
        if (n.state != NodeState.DECOMMISSIONING && s.yarnDrainTime > 0) {
            s.yarnDrainTime = 0;
        }
        s.updateJointState();
    }

    /**
     * Full-snapshot replacement of YARN node data, mirroring applyDataNodeStatuses. Instances
     * absent from the batch end with no YARN node and yarnActive false.
     */
    public void applyYarnNodeStatuses(Collection<Node> yarnNodes) {
        // clear last Yarn update state
        for (InstanceJointStatus s : this.instances.values()) {
            s.yarnNode = null;
            s.yarnActive = false;
            s.updateJointState();
        }
        // re-apply new Yarn update state
        for (Node n : yarnNodes) {
            this.mergeYarnNodeStatus(n);
        }
    }

    /**
     * Attaches each running app to the instance that hosts its application master. Apps do not
     * feed computeJointState, so no state is recomputed here.
     */
    public void applyYarnAppStatuses(Collection<App> runningApps) {
        // clear last Yarn app state
        for (InstanceJointStatus s : this.instances.values()) {
            s.apps.clear();
        }
        // re-apply new Yarn app status update
        for (App app : runningApps) {
            String host = getAmHostFromAddress(app.amHostHttpAddress);
            String instanceId = getInstanceId(host);
            if (instanceId == null) {
                log.info("Skip YarnApp with un-resolvable app address {}", app.amHostHttpAddress);
                continue;
            }
            InstanceJointStatus s = this.instances.get(instanceId);
            if (s == null) {
                log.info("Unexpected missing InstanceJointStatus for {}", instanceId);
                continue;
            }
            s.apps.add(app);
        }
    }

    public String prettyPrint() {
        StringBuilder sb = new StringBuilder();
        for(InstanceJointStatus s : this.instances.values()) {
            // Hides LOST instances whose instance controller has not checked in for over a day
            // (86,400 s). Each remaining instance goes on its own line, indented by two spaces.
            if (s.jointState == InstanceJointState.LOST && s.ris.getICCheckinAgeSec() > 24*3600) {
                continue;
            }
            sb.append("\n  ");
            s.prettyPrint(sb);
        }
        return sb.toString();
    }
    public void logPrettyPrint() {
        log.info("InstanceJointStatusMap contains {} entries ({}):{}", instances.size(), getStateCountStatStr(), prettyPrint());
    }

    /**
     * Drops everything from the last colon onward. If there is no colon, or the colon is the first
     * character, the address is returned unchanged.
     */
    public static String getAmHostFromAddress(String address) {
        int i = address.lastIndexOf(":");
        return (i > 0 ? address.substring(0, i) : address);
    }

    /**
     * Counts instances per joint state and prints entries such as "R:12 ID:3", highest count
     * first.
     */
    public String getStateCountStatStr() {
        Map<InstanceJointState, Integer> counts = new HashMap<>();
        for (InstanceJointStatus s : this.instances.values()) {
            if (!counts.containsKey(s.jointState)) {
                counts.put(s.jointState, 1);
            } else {
                counts.put(s.jointState, counts.get(s.jointState) + 1);
            }
        }
        // Keys are counts in descending order. States that share a count are listed in their
        // natural enum order.
        TreeMultimap<Integer, InstanceJointState> sorted = TreeMultimap.create(
                Ordering.natural().reverse(),
                Ordering.natural());
        for (Map.Entry<InstanceJointState, Integer> v : counts.entrySet()) {
            sorted.put(v.getValue(), v.getKey());
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<Integer, InstanceJointState> e : sorted.entries()) {
            sb.append((first ? "" : " ") +
                    InstanceJointStatus.getShortInstanceJointState(e.getValue()) + ":" + e.getKey());
            first = false;
        }
        return sb.toString();
    }
}
