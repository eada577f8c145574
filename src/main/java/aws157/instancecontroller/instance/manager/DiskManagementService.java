/*
 * Service that, on start, builds a disk space manager from the context's application properties
 * and starts it, and on stop stops it before the base stop.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.service.AbstractService;

/** Service which manages instance local disk space */
public class DiskManagementService extends AbstractService {
  private DiskSpaceManager diskSpaceManager = null;

  public DiskManagementService() {
    super("DiskManagementService");
  }

  @Override
  protected void serviceStart() throws Exception {
    diskSpaceManager = new DiskSpaceManager(getContext().getApplicationProperties());

    diskSpaceManager.start();
  }

  @Override
  protected void serviceStop() throws Exception {
    // The null check covers a stop without a successful start, when no manager was created.
    if (diskSpaceManager != null) {
      diskSpaceManager.stop(false);
    }
    super.serviceStop();
  }
}
