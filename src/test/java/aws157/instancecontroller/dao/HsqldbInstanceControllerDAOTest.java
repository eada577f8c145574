/*
 * Runs HsqldbInstanceControllerDAO on a file database in a temporary folder, writes through it,
 * stops it, then starts a second DAO on the same folder to show the data survived. start builds a
 * Context with only ic.db.dir set and a fixed instance id, then calls init before start. Before
 * each test a cached user data record is placed in a static field of UserDataProvider by
 * reflection, and it is cleared afterwards. One test covers steps, their states and executor ids;
 * the other covers an applications event stored through LocalStateStore.
 */
package aws157.instancecontroller.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.InstanceControllerProtos.TopologyNode;
import aws157.instancecontroller.app.ApplicationsAllocatedEvent;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.statestore.LocalStateStore;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HsqldbInstanceControllerDAOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void useCoreNodeUserData() throws Exception {
        // The DAO reads user data on start; a cached core-node record keeps it off the network.
        setCachedUserData(new UserData());
    }

    @After
    public void clearUserData() throws Exception {
        // The field is static and lives as long as the JVM, so it is reset to keep this record out
        // of later tests.
        setCachedUserData(null);
    }

    private static void setCachedUserData(UserData userData) throws Exception {
        // The field is found by name; if it is renamed, getDeclaredField throws
        // NoSuchFieldException and every test here fails in setup.
        Field field = UserDataProvider.class.getDeclaredField("userData");
        field.setAccessible(true);
        // The target is null because the field is static.
        field.set(null, userData);
    }

    private HsqldbInstanceControllerDAO start(String dbDir) {
        Properties properties = new Properties();
        properties.setProperty("ic.db.dir", dbDir);
        Context context = new Context(new ApplicationProperties(properties)).withEc2Metadata(new Ec2Metadata() {
            @Override
            public String getInstanceId() {
                return "i-local";
            }
        });
        HsqldbInstanceControllerDAO dao = new HsqldbInstanceControllerDAO();
        dao.init(context);
        dao.start();
        return dao;
    }

    private static Step step(String id) {
        // Every step shares the same jar and argument, so two calls with the same id build equal
        // messages, which the comparison with s-2 below relies on.
        return Step.newBuilder().setId(id).setJar("command-runner.jar").addArg("true").build();
    }

    @Test
    public void stepsAreKeptInTheFileDatabaseAcrossAReopen() throws Exception {
        String dbDir = tmp.newFolder("icdb").getPath();

        HsqldbInstanceControllerDAO dao = start(dbDir);
        // addSteps returns how many steps it stored: here both.
        assertEquals(2, dao.addSteps(Arrays.asList(step("s-1"), step("s-2"))));
        // The first pending step, s-1, is taken and assigned executor 7.
        StepEntity taken = dao.takeStep(7);
        assertEquals("s-1", taken.getEncodedStepId());
        // The first DAO is stopped before the second opens the same files.
        dao.stop();

        HsqldbInstanceControllerDAO reopened = start(dbDir);
        try {
            List<StepEntity> steps = reopened.fetchAllSteps();
            assertEquals(2, steps.size());
            // Steps come back in the order they were added, so index 0 is s-1 and index 1 is s-2.
            assertEquals("s-1", steps.get(0).getEncodedStepId());
            assertEquals(StepState.SCHEDULED, steps.get(0).getStepRecord().getState());
            // The SCHEDULED state and executor 7 given by takeStep survive the reopen, while s-2
            // stays PENDING with no executor.
            assertEquals(Integer.valueOf(7), steps.get(0).getExecutorId());
            assertEquals(step("s-2"), steps.get(1).getStep());
            assertEquals(StepState.PENDING, steps.get(1).getStepRecord().getState());
            assertNull(steps.get(1).getExecutorId());
            // A step already stored is not added a second time.
            assertEquals(0, reopened.addSteps(Arrays.asList(step("s-2"))));
        } finally {
            reopened.stop();
        }
    }

    @Test
    public void anAllocatedEventKeepsItsTopologyInTheLocalStateStoreAcrossAReopen() throws Exception {
        String dbDir = tmp.newFolder("icdb").getPath();
        Topology topology = Topology.newBuilder().setVersion(3).addNode(TopologyNode.newBuilder()
                .setNodeId("master-1").setRole("MASTER").addComponentName("hadoop-hdfs-namenode")).build();

        HsqldbInstanceControllerDAO dao = start(dbDir);
        // Only the topology is checked later; the application list is empty and the two other
        // arguments are null.
        new LocalStateStore(dao).saveApplicationsEvent(new ApplicationsAllocatedEvent("apps",
                Collections.emptyList(), null, null, topology));
        dao.stop();

        HsqldbInstanceControllerDAO reopened = start(dbDir);
        try {
            // The cast fails with ClassCastException if the store brings back any other event
            // type.
            ApplicationsAllocatedEvent event =
                    (ApplicationsAllocatedEvent) new LocalStateStore(reopened).getApplicationsEvent();
            // Protobuf equality compares every field, so the version 3, node id, role and
            // component name must all survive the reopen.
            assertEquals(topology, event.getTopology());
        } finally {
            reopened.stop();
        }
    }
}
