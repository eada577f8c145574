/*
 * Prepares the name node by formatting the master DFS storage once. It reads the comma-separated
 * dfs.data.dir list from the instance's Hadoop configuration and checks only the first directory
 * for current/VERSION. When that file is absent, it deletes and recreates every listed directory,
 * sets their permissions through HadoopConfigurator.chmodDfsDir, and then asks the connector to
 * format the name node. When the file exists, nothing is touched, so running prepare again on a
 * formatted node does not wipe data.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.regular;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameNodeExecutor extends HadoopServerComponentExecutor {

  private static Logger log = LoggerFactory.getLogger(NameNodeExecutor.class);

  public NameNodeExecutor(CoordinationProtocol coordinationProtocol) {
    super(HadoopComponentType.NameNode.getAppName(), HadoopComponentType.NameNode.name(),
        HadoopComponentType.NameNode.getAlias(), coordinationProtocol);
  }

  /**
   * Format the hadoop master's DFS folder
   */
  public static void formatMasterDfs(ExtraInstanceData extraInstanceData,
      HadoopConnector connector) throws IOException {

    // Splitting "/mnt/a,/mnt1/a" gives two entries, and /mnt/a is the one checked for VERSION.
    String[] dfsDataDirList =
        getHadoopConfiguration(extraInstanceData).get("dfs.data.dir").split(",");
    File firstDfsDataDir = new File(dfsDataDirList[0]);
    // File(parent, child) resolves the leading-slash child under the parent, so /mnt/a yields
    // /mnt/a/current/VERSION.
    File firstDfsVersionFile = new File(firstDfsDataDir, "/current/VERSION");
    if (!firstDfsVersionFile.exists()) {
      log.info("Formatting DFS because dfsVersionFile '{}' doesn't exist", firstDfsVersionFile);
      log.info("DFS data dir is '{}'", firstDfsDataDir);
      for (String dfsDataDirString : dfsDataDirList) {
        File dfsDataDir = new File(dfsDataDirString);
        // Removes the directory and its contents while ignoring errors. mkdir creates only the
        // last path element, and its result is only logged.
        FileUtils.deleteQuietly(dfsDataDir);
        boolean created = dfsDataDir.mkdir();
        log.info("mkdir {} {}", dfsDataDirString, created);
        HadoopConfigurator.chmodDfsDir(dfsDataDirString);
      }
      // Formatting runs after every directory has been recreated.
      connector.formatNameNode();
    } else {
      log.info("Not formatting DFS because DFS version file '{}' already exists",
          firstDfsVersionFile);
    }
  }

  @Override
  public void prepare(Context context) throws Exception {
    formatMasterDfs(context.getExtraInstanceData(), hadoopConnector);
  }

}
