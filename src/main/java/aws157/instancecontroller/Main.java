/*
 * Starts the controller process: it configures log4j, takes a pid lock file, installs an
 * exit-on-crash handler, builds the shared Context and starts one of two service frameworks. Log4j
 * settings come from an external properties file, then an entry packaged with the classes, then
 * built-in defaults. The Context holds real instance metadata, or dummy desktop metadata on a
 * desktop run, plus extra instance data when it is available. After startup the main thread sleeps
 * in a loop, so the try-with-resources keeps the LockFile open while services run on other
 * threads.
 */
package aws157.instancecontroller;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.server.InstanceControllerService;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.LockFile;
import aws157.instancecontroller.util.ProcessRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static Logger log = LoggerFactory.getLogger(Main.class);

    public static Ec2Metadata getDummyMetaData(String privateDnsName, String privateIp) {
        return new DesktopMetadata(privateDnsName, privateIp);
    }

    /**
     * Sets a JVM-wide default handler. A thread that dies from any uncaught throwable is reported
     * to stderr and the log, and then the whole process exits with -1. Without this, the process
     * would keep running with a dead worker thread.
     */
    private static void setExitOnUncaughtException() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.println("Thread failed" + t.getName());
                e.printStackTrace();
                log.error("Thread + '" + t.getName() + "' failed with error", e);
                System.exit(-1);
            } });
    }

    /**
     * Tries sources in order: the external file, if it exists; then an entry named
     * embeddedPropertyFile beside the loaded classes; then configureLog4jDefault. An exception in
     * the first two steps only falls through to the default. Desktop runs also get a console
     * appender on top of whichever configuration won.
     */
    public static void configureLog4j(String propertyFileToUse,
            String embeddedPropertyFile) {
        boolean configured = false;
        try {
            if (propertyFileToUse != null) {
                File propertyFile = new File(propertyFileToUse);
                if (propertyFile.exists()) {
                    PropertyConfigurator.configure(propertyFile.getPath());
                    configured = true;
                }
            }

            if (!configured) {
                // The code-source location of InstanceController shows where the classes were
                // loaded from. toURI().getPath() gives a decoded path that can be opened as a
                // File.
                String jarFilePath = InstanceController.class.getProtectionDomain().
                        getCodeSource().getLocation().toURI().getPath();
                File file = new File(jarFilePath);
                // classes may be loaded from a directory instead of a jar
                if (file.isDirectory()) {
                    // Only the top level of the directory is scanned (recursive false), with no
                    // extension filter (null). A file matches only on its exact name.
                    Collection<File> files = FileUtils.listFiles(file, null, false);
                    for (File f : files) {
                        if (f.getName().equals(embeddedPropertyFile)) {
                            PropertyConfigurator.configure(f.toURI().toURL());
                            try (FileInputStream inputStream = new FileInputStream(f)) {
                                String content = readInputStreamToString(inputStream).trim();
                                log.info("Configured log4j with embedded {} :\n{}", embeddedPropertyFile, content);
                                configured = true;
                                break;
                            }
                        }
                    }
                } else {
                    // Entry names are compared whole, so the embedded file matches only at the jar
                    // root unless embeddedPropertyFile itself carries a path prefix.
                    try (JarFile jar = new JarFile(jarFilePath)) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            if (e.getName().equals(embeddedPropertyFile)) {
                                try (InputStream configStream = jar.getInputStream(e)) {
                                    PropertyConfigurator.configure(configStream);
                                }
                                // The entry is opened a second time because configure consumed the
                                // first stream. This second read only serves to log the applied
                                // configuration.
                                try (InputStream contentStream = jar.getInputStream(e)) {
                                    String content = readInputStreamToString(contentStream).trim();
                                    log.info("Configured log4j with embedded {} :\n{}", embeddedPropertyFile, content);
                                }
                                configured = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Printed to stdout because log4j may not be configured yet at this point.
            System.out.println("configureLog4j error " + ex.getMessage());
        }

        if (!configured) {
            configureLog4jDefault();
        }
        if (ApplicationUtil.isDesktop()) {
            enableLog4jToConsole();
        }
    }

    // The default config is used when property file does not exist.
    public static void configureLog4jDefault() {
        DailyRollingFileAppender fileAppender = new DailyRollingFileAppender();
        fileAppender.setFile("/emr/instance-controller/log/instance-controller.log");
        fileAppender.setDatePattern(".yyyy-MM-dd-HH");
        PatternLayout layout = new PatternLayout();
        layout.setConversionPattern("%d{ISO8601} %p %t: %m%n");
        fileAppender.setLayout(layout);
        fileAppender.setThreshold(Level.INFO);
        // activateOptions must follow the setters so that the appender opens the file with these
        // settings.
        fileAppender.activateOptions();
        org.apache.log4j.Logger.getRootLogger().addAppender(fileAppender);
    }

    /**
     * Adds a console appender at INFO without removing the existing appenders, so desktop runs
     * also echo log lines to stdout.
     */
    public static void enableLog4jToConsole() {
        ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setWriter(new OutputStreamWriter(System.out));
        consoleAppender.setLayout(new PatternLayout("%d{HH:mm:ss} %-5p : %m%n"));
        consoleAppender.setThreshold(Level.INFO);
        org.apache.log4j.Logger.getRootLogger().addAppender(consoleAppender);
    }

    /**
     * Reads byte by byte through a buffer until read returns -1, then decodes with the platform
     * default charset. The given stream is not closed here; the callers close it in
     * try-with-resources.
     */
    public static String readInputStreamToString(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while(result != -1) {
            byte b = (byte)result;
            buf.write(b);
            result = bis.read();
        }
        return buf.toString();
    }

    /**
     * Instances use the fixed run directory; desktop runs use the JVM temp directory.
     */
    private static File getLockFileDirectory() {
        if (ApplicationUtil.isDesktop()) {
            return FileUtils.getTempDirectory();
        } else {
            return new File("/emr/instance-controller/run");
        }
    }

    private static File getProcessLockFile() {
        return new File(getLockFileDirectory(), "instance-controller.pid");
    }

    /**
     * Builds the Context from the default application properties, instance metadata and extra
     * instance data. The host name resolved here is used only for the desktop dummy metadata. On
     * an instance, extra instance data is loaded only if its JSON file already exists; otherwise
     * the Context receives null.
     */
    static Context setupContext() {
        ApplicationProperties applicationProperties = ApplicationProperties.loadDefault();
        Context context = new Context(applicationProperties);
        Ec2Metadata ec2Metadata = null;
        ExtraInstanceData extraInstanceData = null;
        String hostname = null;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.info("Can't resolve local host name", e);
            // If the local name can't be resolved, a local dnsmasq is started through setup-dns,
            // and the name is then looked up again through ApplicationUtil.
            ProcessRunner.execSimpleCmd("sudo /usr/bin/setup-dns rundnsmasq");
            hostname = ApplicationUtil.getLocalHostName(null);
            log.info("Started Dnsmasq, hostname = {}", hostname);
        }
        boolean isDesktop = ApplicationUtil.isDesktop();
        if (!isDesktop) {
            log.info("Initializing Instance Controller");
            ec2Metadata = new Ec2Metadata();
            // check whether extraInstanceData exist or not
            File extraInstanceDataFile = new File(context.getApplicationProperties().getExtraInstanceDataPath() + "/extraInstanceData.json");
            if (extraInstanceDataFile.exists()) {
                extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(context);
                log.info("Read extraInstanceData, framework version: {}", extraInstanceData.icFrameworkVersion);
            } else {
                log.info("ExtraInstanceData doesn't exist yet");
                extraInstanceData = null;
            }
        } else { // for desktop usage
            String hostIp = "127.0.0.1";
            log.info("Initializing Instance Controller On desktop");
            ec2Metadata = Main.getDummyMetaData(hostname, hostIp);
            extraInstanceData = new ExtraInstanceData();
        }

        context.withEc2Metadata(ec2Metadata).withExtraInstanceData(extraInstanceData);
        // This check runs on both the desktop and instance paths. The notice is logged whenever a
        // dnsmasq process is found, whether or not this run started it.
        List<ProcessRunner.ProcessDescriptor> foundProcesses = ProcessRunner.findProcess("dnsmasq");
        if (!foundProcesses.isEmpty()) {
            log.info("DNS issue was detected and FQDN for the local host was not resolvable. "
                     + "Dnsmasq was running locally to resolve host name within current VPC to allow instance to start up normally. "
                     + "Local DNS server IP address(127.0.0.1) was added to /etc/resolv.conf file as the first DNS name server. "
                     + "DNS requests other than the hostnames within current VPC will be forward to DNS servers provided by customer.");
        }
        return context;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        configureLog4j("/emr/instance-controller/lib/log4j.properties", "log4j.properties");
        // The lock is taken after logging is set up and before the handler and Context. It stays
        // open until the sleep loop below is interrupted, and then main returns.
        try (LockFile lockFile = new LockFile(getProcessLockFile())) {
            setExitOnUncaughtException();
            Context context = setupContext();
            
            // The choice uses the application properties and the extra instance data, which is
            // null on an instance whose JSON file was not yet present.
            if (ApplicationUtil.isV2FrameworkEnabled(context.getApplicationProperties(), context.getExtraInstanceData())) {
                runV2Framework(context);
            } else {
                runV1Framework(context);
            }

            try {
                while(true) {
                    // Sleeps in 100 000 ms steps indefinitely; only an interrupt leaves the loop.
                    Thread.sleep(100000);
                }
            } catch (InterruptedException e) {
                log.info("InstanceController is interrupted and shut down.", e);
            }
        }
    }
    

    /**
     * Any throwable from start, errors included, is logged and ends the process with -1, so main
     * never reaches its sleep loop after a failed start.
     */
    public static void runV1Framework(Context context) throws IOException, InterruptedException {
        log.info("Starting old framework");
        
        InstanceController instanceController = new InstanceController(context);

        try {
            instanceController.start();
        } catch (Throwable e) {
            log.error("Error whilst starting: ", e);
            System.exit(-1);
        }
    }
    
    /**
     * Mirrors runV1Framework, calling startServices on the new service with the same
     * exit-on-failure handling.
     */
    public static void runV2Framework(Context context) throws IOException, InterruptedException {
        log.info("Starting new framework");
        InstanceControllerService instanceControllerService = new InstanceControllerService(context);
        try {
            instanceControllerService.startServices();
        } catch (Throwable e) {
            log.error("Error whilst starting: ", e);
            System.exit(-1);
        }
    }

}
