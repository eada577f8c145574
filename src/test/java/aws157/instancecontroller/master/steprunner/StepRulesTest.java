/*
 * Checks single rules of the step runner against real objects. StepExecutionManagerConfig re-reads
 * its settings file, StepGarbageCollector deletes step rows and folders, HibernateDb seeds a new
 * database from the job-flow state file, and AddStepsActivity stores a duplicate id once. Each
 * database is a HibernateDb in a fresh folder of the TemporaryFolder rule. The save, ids and
 * sorted helpers create rows and print sorted id lists for comparison.
 */
package aws157.instancecontroller.master.steprunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.google.protobuf.TextFormat;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos.AddStepResponse;
import aws157.instancecontroller.InstanceControllerProtos.AddStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.JobFlowStateRecord;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepEntityRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.master.server.AddStepsActivity;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateDb;

/** The rules under step execution, step garbage collection and the job-flow state of a V1 master. */
public class StepRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void concurrencyFollowsTheSettingsFileAtEachReload() throws Exception {
    // The file does not exist yet, so the first reload must fall back to defaults.
    File file = new File(tmp.getRoot(), "concurrent_steps.properties");
    Properties props = new Properties();
    props.setProperty("concurrent-steps-config.file.path", file.getPath());
    StepExecutionManagerConfig config = new StepExecutionManagerConfig(new ApplicationProperties(props));

    config.reloadConfigFile();
    assertFalse(config.isConcurrentStepsEnabled());
    // The defaults are concurrency off and a pool size of 5.
    assertEquals(5, config.getMaxPoolSize());

    // The file alone turns concurrency on.
    write(file, "NumConcurrentSteps=3\n");
    // NumConcurrentSteps=3 alone sets the pool to 3 and turns concurrency on, with no
    // ConcurrentStepsEnabled line.
    config.reloadConfigFile();
    assertTrue(config.isConcurrentStepsEnabled());
    assertEquals(3, config.getMaxPoolSize());

    // A bad number keeps both settings as they were.
    write(file, "NumConcurrentSteps=many\nConcurrentStepsEnabled=false\n");
    // The file is taken whole or not at all: the valid ConcurrentStepsEnabled=false is ignored as
    // well.
    config.reloadConfigFile();
    assertTrue(config.isConcurrentStepsEnabled());
    assertEquals(3, config.getMaxPoolSize());

    write(file, "ConcurrentStepsEnabled=false\n");
    // With no NumConcurrentSteps line the pool keeps the 3 it had.
    config.reloadConfigFile();
    assertFalse(config.isConcurrentStepsEnabled());
    assertEquals(3, config.getMaxPoolSize());
  }

  @Test
  public void garbageCollectorDeletesOldStepsBelowTheMarkerAndFoldersOfStepsItDoesNotKeep() throws Exception {
    File runDir = tmp.newFolder("run");
    Properties props = new Properties();
    props.setProperty("step-runner.run-dir", runDir.getPath());
    HibernateConnector db = new HibernateDb(tmp.newFolder("db").getPath(), true).getHibernateConnector();
    StepGarbageCollector collector = new StepGarbageCollector(new Context(new ApplicationProperties(props)), db);
    // s-old and s-marker ended 4 * 3600 * 1000 = 14,400,000 ms ago, s-recent ended now.
    long fourHoursAgo = System.currentTimeMillis() - 4 * 3600 * 1000L;
    save(db, "s-old", StepState.COMPLETED, fourHoursAgo);
    save(db, "s-recent", StepState.FAILED, System.currentTimeMillis());
    // Rows are saved as s-old, s-recent, s-marker, so both others lie below the marker; only s-old
    // is below it and old as well.
    StepEntity marker = save(db, "s-marker", StepState.COMPLETED, fourHoursAgo);
    // s-unknown gets a folder but no row.
    for (String dir : new String[] {"s-old", "s-recent", "s-marker", "s-unknown"}) {
      new File(runDir, "steps/" + dir).mkdirs();
    }

    // Without a marker from getStatus nothing goes.
    collector.deleteSteps(1.0);
    assertEquals(3, StepEntity.fetchAll(db).size());

    collector.setDeleteStepMarkerId(marker.getStepId());
    // Folders stay while the disk has room (no disk has less than 0% free).
    collector.deleteSteps(0.0);
    assertEquals("[s-marker, s-recent]", ids(db));
    assertEquals(4, new File(runDir, "steps").list().length);

    // With too little room (every disk has less than 100% free), folders of steps not kept go.
    collector.deleteSteps(1.0);
    // The folders of s-old and s-unknown go, and the kept rows keep theirs.
    assertEquals("[s-marker, s-recent]", sorted(new File(runDir, "steps").list()));
  }

  @Test
  public void aNewDatabaseIsRebuiltFromTheJobFlowStateFile() throws Exception {
    StepRecord record = StepRecord.newBuilder().setId("s-1").setState(StepState.COMPLETED).build();
    JobFlowStateRecord state = JobFlowStateRecord.newBuilder()
        .setLocalInstance(CommonInstanceRecord.newBuilder().setLocalStartupState(LocalStartupState.STARTING))
        .addStepEntities(StepEntityRecord.newBuilder().setSequence(7)
            .setStep(Step.newBuilder().setId("s-1").setJar("/x.jar")).setStepRecord(record))
        .build();
    // The state file goes to this fixed path, and the finally block deletes it so no later test or
    // database reads it.
    File info = new File("/emr/instance-controller/lib/info");
    // Written in text form before the database exists, since only a new database is seeded from
    // it.
    JobFlowStateUpdater.writeJobFlowStateProtoFile(TextFormat.printToString(state));
    HibernateConnector db;
    try {
      db = new HibernateDb(tmp.newFolder("db").getPath(), true).getHibernateConnector();
    } finally {
      FileUtils.deleteDirectory(info);
    }
    // A restored node counts as configured.
    assertEquals(LocalStartupState.COMPLETED, LocalInstanceState.fetch(db).getCir().getLocalStartupState());
    // The stored step record comes back equal to the one in the file.
    assertEquals(record, StepEntity.fetchAll(db).get(0).getStepRecord());
  }

  @Test
  public void aStepIdListedTwiceInOneAddRequestIsStoredOnce() throws Exception {
    HibernateConnector db = new HibernateDb(tmp.newFolder("db").getPath(), true).getHibernateConnector();
    StepExecutionManager manager = new StepExecutionManager(null, db, null,
        new StepExecutionManagerConfig(new ApplicationProperties(new Properties())));
    Step step = Step.newBuilder().setId("s-1").setJar("/x.jar").build();
    AddStepResponse[] response = new AddStepResponse[1];

    // The response arrives through the callback, and the array holds it for the asserts below.
    new AddStepsActivity(db, manager).addSteps(null,
        AddStepsRequest.newBuilder().addStep(step).addStep(step).build(), r -> response[0] = r);

    assertFalse(response[0].getErrorReason(), response[0].hasErrorReason());
    // Two entries with id s-1 leave one row.
    assertEquals("[s-1]", ids(db));
  }

  private static StepEntity save(HibernateConnector db, String id, StepState state, long end) {
    StepEntity entity = new StepEntity(Step.newBuilder().setId(id).setJar("/x.jar").build());
    // Starts from the entity's own record, so only the state and the end instant change.
    entity.setStepRecord(StepRecord.newBuilder(entity.getStepRecord()).setState(state).setEndInstant(end).build());
    // The cast fixes which functional type the lambda implements.
    db.performTransaction((HibernateConnector.WorkUnit) session -> session.save(entity));
    return entity;
  }

  private static String ids(HibernateConnector db) {
    List<String> ids = new ArrayList<>();
    for (StepEntity entity : StepEntity.fetchAll(db)) {
      // The encoded id equals the id the step was saved with, such as s-1.
      ids.add(entity.getEncodedStepId());
    }
    return sorted(ids.toArray(new String[0]));
  }

  private static String sorted(String[] names) {
    // Sorts in place so the printed list does not depend on the order of the rows or of the folder
    // listing.
    java.util.Arrays.sort(names);
    return java.util.Arrays.toString(names);
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
