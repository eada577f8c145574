package aws157.instancecontroller.distribution.metadata;

import aws157.instancecontroller.distribution.DistributionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Distribution metadata: its identity and the applications it provides. Read with Gson from the
 * metadata file, or built in code with no applications.
 */
public class Distribution {
  private String name;
  private DistributionType type;
  private String id;
  private List<String> applicationsEnabledByDefault;
  private List<Application> applications;

  /**
   * A distribution built in code starts with empty application lists, so a registry built from it
   * registers no application.
   */
  public Distribution(String name, DistributionType type, String id) {
    this.name = name;
    this.type = type;
    this.id = id;
    this.applicationsEnabledByDefault = new ArrayList<>();
    this.applications = new ArrayList<>();
  }

  public String getName() {
    return name;
  }

  public DistributionType getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public List<String> getApplicationsEnabledByDefault() {
    return applicationsEnabledByDefault;
  }

  public List<Application> getApplications() {
    return applications;
  }
}
