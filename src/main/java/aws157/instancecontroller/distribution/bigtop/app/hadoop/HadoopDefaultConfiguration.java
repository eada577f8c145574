package aws157.instancecontroller.distribution.bigtop.app.hadoop;

public class HadoopDefaultConfiguration {
  /**
   * Default ResourceManager web app port for this distribution.
   */
  public static final int YARN_RESOURCE_MANAGER_WEBAPP_DEFAULT_PORT = 8088;

  // Default web service URI schema when configuring applications components.
  public static final String DEFAULT_WEB_SERVICE_URI_SCHEMA = "http";
}
