/*
 * Checks ExtraInstanceData in two ways: loading a full JSON sample through ApplicationUtil from
 * the folder named by ic.extra-instance-data.path, and round-tripping objects through the
 * ExtraInstanceDataRecord protobuf bytes. The full sample must set every instance field, which the
 * second test checks by reflection, so a field added without a sample value fails there. A sparse
 * sample with empty lists, null map values and empty objects checks that the record keeps null
 * apart from empty.
 */
package aws157.instancecontroller.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.util.ApplicationUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtraInstanceDataTest {
  // Every field set, with non-empty collections.
  private static final String FULL = "{'instanceRole':'core','instanceGroupId':'ig-1',"
      + "'instanceGroupInstanceType':'m5.xlarge','releaseLabel':'r-6','amiVersion':'3.1','accountId':'123',"
      + "'jobFlowId':'j-1','masterHost':'master.local','masterInstanceId':'i-m','masterInstanceType':'m5.large',"
      + "'slaveInstanceType':'m5.xlarge','icFrameworkVersion':'v2','jobFlowCreationInstant':1500000000000,"
      + "'instanceCount':4,'numCandidates':2,'haEnabled':true,'hasIAMInstanceProfile':false,'runNameNode':true,"
      + "'runJobTracker':false,'runDataNode':true,'runTaskTracker':false,'runResourceManager':true,"
      + "'runNodeManager':false,'jettyUseThrottle':true,'jettyMaxThreadIdleTimeMs':1,'jettyMaxThreads':2,"
      + "'jettyMinThreads':3,'jettyThrottleBlockTimeMs':4,'jettyThrottleQueueSize':5,"
      + "'remoteInstanceConfiguratorInitialSleepMs':6,'remoteInstanceConfiguratorMaxSleepMs':7,"
      + "'remoteInstanceUpdaterPollPeriodMs':8,'remoteInstanceUpdaterInitialSleepMs':9,"
      + "'remoteInstanceUpdaterMaxSleepMs':10,'hadoopEnv':{'HADOOP_HEAPSIZE':'1024'},"
      + "'supportedProducts':['hive','pig'],'hadoopVersion':'HADOOP_2_4_0',"
      + "'instanceGroups':{'MASTER':[{'instanceCount':1}],'CORE':[{'instanceCount':3},{'instanceCount':2}]},"
      + "'systemActions':[{'type':'t','args':['x']}],'startupScripts':[{'name':'s3://b/ba.sh','args':['a','b']}],"
      + "'candidates':[{'instanceId':'i-1','id':1,'privateDns':'h1','privateIp':'10.0.0.1'},"
      + "{'instanceId':'i-2','id':2,'privateDns':'h2','privateIp':'10.0.0.2'}],"
      + "'debuggingInfo':{'stepFailureAnalysisEnabled':true},"
      + "'ec2Endpoint':'https://ec2.example','s3Endpoint':'https://s3.example'}";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void applicationUtilLoadsTheFileUnderTheConfiguredPath() throws Exception {
    // Single quotes become double quotes so the file on disk is strict JSON. The in-memory Gson
    // parse below reads the single-quoted text as it is, because Gson's fromJson parses leniently.
    Files.write(tmp.getRoot().toPath().resolve("extraInstanceData.json"),
        FULL.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    Properties properties = new Properties();
    properties.setProperty("ic.extra-instance-data.path", tmp.getRoot().getPath());

    // The file already exists before the call, so loading does not depend on it appearing later.
    ExtraInstanceData eid =
        ApplicationUtil.waitForExtraInstanceDataAndLoad(new Context(new ApplicationProperties(properties)));

    assertEquals("j-1", eid.jobFlowId);
    assertEquals(ExtraInstanceData.HadoopVersion.HADOOP_2_4_0, eid.hadoopVersion);
    // The HADOOP_2_4_0 enum value is what makes isHadoopTwo true.
    assertTrue(eid.isHadoopTwo());
    // Index 1 of CORE is the second group, whose count is 2, so list order must survive loading.
    assertEquals(2, eid.instanceGroups.get("CORE").get(1).instanceCount);
    assertEquals("10.0.0.2", eid.candidates.get(1).privateIp);
    assertEquals(Arrays.asList("a", "b"), eid.startupScripts.get(0).args);
    // The JSON number 10 must land in a Long field.
    assertEquals(Long.valueOf(10), eid.remoteInstanceUpdaterMaxSleepMs);
    assertEquals("https://s3.example", eid.getS3Endpoint());
    assertTrue(eid.debuggingInfo.stepFailureAnalysisEnabled);
  }

  @Test
  public void recordRoundTripKeepsEveryFieldAndNullsApartFromEmpties() throws Exception {
    Gson gson = new Gson();
    ExtraInstanceData full = gson.fromJson(FULL, ExtraInstanceData.class);
    // getDeclaredFields includes private fields, hence setAccessible. Static fields are skipped
    // because they are not per-object data.
    for (Field f : ExtraInstanceData.class.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setAccessible(true);
        assertNotNull("sample lacks " + f.getName(), f.get(full));
      }
    }
    // 'TASK':null beside 'CORE':[] and 'K':null test null against empty inside maps. A startup
    // script without args leaves its args null, and debuggingInfo {} is an object with every field
    // at its default.
    ExtraInstanceData sparse = gson.fromJson(
        "{'systemActions':[],'hadoopEnv':{'K':null},'instanceGroups':{'TASK':null,'CORE':[]},"
            + "'startupScripts':[{'name':'n'}],'debuggingInfo':{}}", ExtraInstanceData.class);

    // By default Gson omits null fields and null map values, which would let a null that came back
    // as empty, or a dropped 'K' entry, compare equal. serializeNulls writes them out as null.
    Gson withNulls = new GsonBuilder().serializeNulls().create();
    for (ExtraInstanceData d : Arrays.asList(full, sparse)) {
      // Serializing to bytes and parsing back tests the wire format, not only the builder objects.
      byte[] wire = ExtraInstanceData.convertToRecord(d).toByteArray();
      ExtraInstanceData back = ExtraInstanceData.convertFromRecord(ExtraInstanceDataRecord.parseFrom(wire));
      assertEquals(withNulls.toJson(d), withNulls.toJson(back));
    }
  }
}
