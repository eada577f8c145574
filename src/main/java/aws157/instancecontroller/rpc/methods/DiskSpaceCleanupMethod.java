/*
 * Serves the /diskSpaceCleanup RPC. It checks that the mount parameter names one of the valid
 * mount directories, then asks DiskSpaceManager to scan and clean that mount against the numeric
 * threshold parameter, reporting through the instance metric profile. The reply is an empty
 * Response.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Scans the given mount and cleans up disk space against the given free space threshold
 */

public class DiskSpaceCleanupMethod implements RpcMethod {
    private Context context;

    public static String getPath() {
        return "/diskSpaceCleanup";
    }

    public DiskSpaceCleanupMethod(Context context){
        this.context = context;
    }

    public static class Response {
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        String mount = servletRequest.getParameter("mount");
        String freeSpaceThreshold = servletRequest.getParameter("threshold");

        if (!isMountedDir(mount)) {
            throw new IllegalArgumentException("Unknown mount: " + mount);
        }

        // A missing or non-numeric threshold makes Long.parseLong throw NumberFormatException, and
        // this happens only after the mount check has passed.
        DiskSpaceManager.scanAndCleanDisk(Paths.get(mount).normalize().toString(), Long.parseLong(freeSpaceThreshold),
                context.getMetricsContext().getInstanceMetricProfile());

        return RpcHelper.toGson(new Response());
    }

    private static boolean isMountedDir(String mount) {
        if (mount == null) {
            return false;
        }
        // Both sides are normalized before comparing, so /mnt/./x/.. matches a listed /mnt, and
        // the same normalized form is what gets cleaned.
        Path requested = Paths.get(mount).normalize();
        for (String dir : HadoopConfigurator.getValidMountDirs(HadoopConfigurator.MOUNT_DIRS)) {
            if (Paths.get(dir).normalize().equals(requested)) {
                return true;
            }
        }
        return false;
    }

}
