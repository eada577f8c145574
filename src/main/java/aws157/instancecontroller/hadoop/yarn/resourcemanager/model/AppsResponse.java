package aws157.instancecontroller.hadoop.yarn.resourcemanager.model;

import java.util.List;

/**
 * Body of the ResourceManager /apps resource, of the form {"apps":{"app":[...]}}. Field names
 * match the JSON keys.
 */
public class AppsResponse {
  /**
   * The constant names are sent as-is in the states query parameter, so they must match the
   * server's application state names.
   */
  public enum AppState {
    NEW,
    NEW_SAVING,
    SUBMITTED,
    ACCEPTED,
    RUNNING,
    FINISHED,
    FAILED,
    KILLED
  }

  /**
   * Extra level so the shape matches the JSON; "apps" is null when the server lists no app.
   */
  public static class Apps {
    public List<App> app;
  }

  public static class App {
    public String id;
    public AppState state;
    /**
     * Percent complete, 0 to 100.
     */
    public float progress;
    public String trackingUrl;
    public String applicationType;
    public long elapsedTime;
    public String amHostHttpAddress;
    public int runningContainers;
  }

  public Apps apps;
}
