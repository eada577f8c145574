/*
 * Entry point of the log pusher process. main loads ApplicationProperties from the file named by
 * the first argument, builds Main and hands control to the run method inherited from AppProcess.
 * start wires the dependencies in order. It first attaches extra instance data to the Context. It
 * then opens the log pusher database and initialises storage policies from it, and creates a
 * heartbeat watcher and a configured Gson. Finally it constructs LogPusher with all of these and
 * starts it.
 */
package aws157.logpusher;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.AppProcess;
import aws157.instancecontroller.common.BasicUncaughtExceptionHandler;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.GsonFactory;
import aws157.instancecontroller.common.HeartbeatFileCreator;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateDb;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

public class Main extends AppProcess{
    private ApplicationProperties properties;

    public Main(ApplicationProperties properties) throws IOException {
        super("logpusher", properties, new BasicUncaughtExceptionHandler());
        this.properties = properties;
    }

    private static void showUsages() {
        System.err.println("Usage: java " + Main.class.getName() + " <config_file_path>");
        System.err.println("\t<config_file_path> - path to the configuration file");
    }

    @Override
    protected void start() {
        Context context = new Context().withApplicationProperties(properties);
        ExtraInstanceData extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(context);
        // The Context must hold the extra instance data before it is passed to LogPusher below.
        context.setExtraInstanceData(extraInstanceData);

        HibernateConnector hibernateConnector = new HibernateDb(properties.getLogPusherDbDir(), false).getHibernateConnector();
        ApplicationUtil.initializeS3Policies(hibernateConnector, context.getEc2Metadata());

        HeartbeatWatcher logFileWatcher = new HeartbeatFileCreator(properties.getHeartbeatDir()).createLogFileWatcher();

        Gson gson = GsonFactory.createConfiguredGson();
        LogPusher logpusher = new LogPusher(gson, context, hibernateConnector, logFileWatcher);
        logpusher.start();
    }


    public static void main(String []args) {
        // Without a config path, prints usage and exits with status -1.
        if (args.length < 1) {
            showUsages();
            System.exit(-1);
        }

        try {
            ApplicationProperties properties = ApplicationProperties.fromFile(new File(args[0]));
            Main app = new Main(properties);
            app.run();
        } catch(Throwable e) {
            System.err.println("Error starting");
            e.printStackTrace(System.err);
            System.exit(-2);
        }

    }
}
