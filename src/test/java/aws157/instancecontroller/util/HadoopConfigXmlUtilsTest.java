/*
 * Tests the XML rewriting of Hadoop configuration files. Each case writes a small file into a
 * temporary folder, runs the code under test, and reads the result through Hadoop's Configuration,
 * so values are compared after XML unescaping. Two cases point the static
 * HadoopConfigurator.confFiles at the temporary folder and restore it in finally, because that
 * field is shared by every test in the JVM. The cases cover an overwriting update that must keep
 * comments and descriptions, a non-overwriting update, adding an entry beside escaped values, and
 * a file that is not XML.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.HadoopTwoExtraConfigHandler;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HadoopConfigXmlUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The fixture holds a comment, a property with a description and a second property, so tests
     * can check what a rewrite preserves besides values.
     */
    private File writeConfig(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<configuration>\n"
                + "  <!-- scheduler -->\n"
                + "  <property><name>yarn.scheduler.capacity.node-locality-delay</name><value>40</value>"
                + "<description>kept</description></property>\n"
                + "  <property><name>yarn.scheduler.capacity.root.queues</name><value>default</value></property>\n"
                + "</configuration>\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Configuration read(File file) throws Exception {
        // false skips Hadoop's default resources, so only properties from the given file are
        // visible.
        Configuration conf = new Configuration(false);
        conf.addResource(file.toURI().toURL());
        return conf;
    }

    @Test
    public void hadoopTwoHandlerOverwritesTheNodeLocalityDelayInCapacitySchedulerXml() throws Exception {
        File confDir = tmp.newFolder("conf");
        File capacityScheduler = writeConfig(confDir, "capacity-scheduler.xml");
        ExtraInstanceData data = new ExtraInstanceData();
        data.masterHost = "localhost";
        data.instanceRole = "master";
        data.hasIAMInstanceProfile = true;
        // With six instances in all and core groups of 3 and 2, the handler is expected to change
        // the node-locality delay from 40 to 5.
        data.instanceCount = 6;
        ExtraInstanceData.InstanceGroupInfo three = new ExtraInstanceData.InstanceGroupInfo();
        three.instanceCount = 3;
        ExtraInstanceData.InstanceGroupInfo two = new ExtraInstanceData.InstanceGroupInfo();
        two.instanceCount = 2;
        data.instanceGroups = new HashMap<>();
        data.instanceGroups.put("CORE", Arrays.asList(three, two));

        // Restoring the saved confFiles in finally keeps later tests off the temporary conf dir
        // even when handle throws.
        HadoopConfigurator.HadoopConfFiles saved = HadoopConfigurator.confFiles;
        HadoopConfigurator.confFiles = new HadoopConfigurator.HadoopConfFiles(confDir.getPath());
        try {
            new HadoopTwoExtraConfigHandler().handle(data, new HashMap<String, HadoopConfigurator.ConfigEntry>());
        } finally {
            HadoopConfigurator.confFiles = saved;
        }

        Configuration conf = read(capacityScheduler);
        assertEquals("5", conf.get("yarn.scheduler.capacity.node-locality-delay"));
        assertEquals("default", conf.get("yarn.scheduler.capacity.root.queues"));
        // Comments and descriptions are invisible through Configuration, so they are checked in
        // the file's raw text.
        String text = new String(Files.readAllBytes(capacityScheduler.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<!-- scheduler -->") && text.contains("<description>kept</description>"));
    }

    @Test
    public void withoutOverwriteExistingValuesStayAndOnlyNewKeysAreAdded() throws Exception {
        File file = writeConfig(tmp.getRoot(), "site.xml");
        // The second value holds & and < to prove they are escaped on write and read back
        // unchanged.
        Map<String, String> updates = new LinkedHashMap<>(ImmutableMap.of(
                "yarn.scheduler.capacity.node-locality-delay", "7",
                "yarn.scheduler.capacity.maximum-am-resource-percent", "0.5 & <more>"));

        // false keeps existing keys as they are: node-locality-delay stays 40, while the absent
        // maximum-am-resource-percent is added.
        HadoopConfigXmlUtils.updateHadoopConfigFile(file, updates, false);

        Configuration conf = read(file);
        assertEquals("40", conf.get("yarn.scheduler.capacity.node-locality-delay"));
        assertEquals("0.5 & <more>", conf.get("yarn.scheduler.capacity.maximum-am-resource-percent"));
        assertEquals("default", conf.get("yarn.scheduler.capacity.root.queues"));
    }

    @Test
    public void addingAMissingKeyKeepsEscapedValuesOfOtherPropertiesReadable() throws Exception {
        File confDir = tmp.newFolder("site");
        File yarnSite = new File(confDir, "yarn-site.xml");
        // The existing value is stored escaped. After the new key is written it must still read
        // back as a&b <c>, neither double-escaped nor lost.
        Files.write(yarnSite.toPath(), ("<?xml version=\"1.0\"?>\n<configuration>\n"
                + "  <property><name>yarn.app.mapreduce.am.command-opts</name><value>a&amp;b &lt;c&gt;</value></property>\n"
                + "</configuration>\n").getBytes(StandardCharsets.UTF_8));

        HadoopConfigurator.HadoopConfFiles saved = HadoopConfigurator.confFiles;
        HadoopConfigurator.confFiles = new HadoopConfigurator.HadoopConfFiles(confDir.getPath());
        String value;
        try {
            // yarn-site.xml lacks the key, so the given default is both returned and written into
            // the file.
            value = HadoopConfigurator.retrieveOrAddConfigEntry(new HadoopConfigurator.ConfigEntry(
                    "yarn.resourcemanager.nodes.exclude-path", "/tmp/yarn.nodes.exclude", HadoopConfigName.yarn));
        } finally {
            HadoopConfigurator.confFiles = saved;
        }

        assertEquals("/tmp/yarn.nodes.exclude", value);
        Configuration conf = read(yarnSite);
        assertEquals("a&b <c>", conf.get("yarn.app.mapreduce.am.command-opts"));
        assertEquals("/tmp/yarn.nodes.exclude", conf.get("yarn.resourcemanager.nodes.exclude-path"));
    }

    /**
     * Malformed XML must surface as an unchecked RuntimeException, here with overwrite set to
     * true.
     */
    @Test(expected = RuntimeException.class)
    public void aFileThatIsNotXmlFailsUnchecked() throws Exception {
        File file = tmp.newFile("broken.xml");
        Files.write(file.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        HadoopConfigXmlUtils.updateHadoopConfigFile(file, ImmutableMap.of("k", "v"), true);
    }
}
