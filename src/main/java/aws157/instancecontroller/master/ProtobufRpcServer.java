/*
 * Runs two HTTPS protobuf RPC endpoints that require client certificates, one external and one
 * internal, as child services of a composite service. The constructor creates both Jetty servers
 * and registers them as children. serviceInit first calls the parent's init and then adds each
 * server's TLS connector and a ProtobufRpcServlet at /rpc. Each servlet learns which protobuf
 * Service classes to load from a comma-separated class-name init parameter. By default the
 * internal endpoint exposes InternalRpcService in addition to the master service that is also
 * served externally.
 */
package aws157.instancecontroller.master;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.RpcConfiguration;
import aws157.instancecontroller.rpc.service.ClusterManagerMasterRpcService;
import aws157.instancecontroller.rpc.service.InternalRpcService;
import aws157.instancecontroller.service.CompositeService;
import aws157.instancecontroller.util.userdata.UserDataProvider;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.protobuf.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtobufRpcServer extends CompositeService {

    private EmbeddedJettyServer externalServer;
    private EmbeddedJettyServer internalServer;
    private SSLCredentialsInterface externalSSLCredentials;
    private SSLCredentialsInterface internalSSLCredentials;

    private List<Class<? extends Service>> externalServices;
    private List<Class<? extends Service>> internalServices;

    private int externalServerPort;
    private int internalServerPort;

    public ProtobufRpcServer(SSLCredentialsInterface externalSSLCredentials, SSLCredentialsInterface internalSSLCredentials) {
        this(externalSSLCredentials, 
             Arrays.<Class<? extends Service>>asList(ClusterManagerMasterRpcService.class),
             internalSSLCredentials, 
             Arrays.<Class<? extends Service>>asList(ClusterManagerMasterRpcService.class, InternalRpcService.class));
    }

    /**
     * Package-private so that tests can supply their own service lists; the public constructor
     * fixes the default lists.
     */
    ProtobufRpcServer(SSLCredentialsInterface externalSSLCredentials, List<Class<? extends Service>> externalServices,
                      SSLCredentialsInterface internalSSLCredentials, List<Class<? extends Service>> internalServices) {

        super("master-rpc-composite");

        this.externalSSLCredentials = externalSSLCredentials;
        this.internalSSLCredentials = internalSSLCredentials;

        externalServer = new EmbeddedJettyServer("external-rpc-server");
        internalServer = new EmbeddedJettyServer("internal-rpc-server");
        this.externalServices = externalServices;
        this.internalServices = internalServices;
        addService(externalServer);
        addService(internalServer);
    }

    /**
     * Joins fully qualified class names with commas, e.g. the default internal list becomes
     * aws157.instancecontroller.rpc.service.ClusterManagerMasterRpcService,aws157.instancecontroller.rpc.service.InternalRpcService.
     * This is the format that ProtobufRpcServlet.init splits apart again.
     */
    String convertToString(List<Class<? extends Service>> serviceList){
        List<String> serviceClasses = new ArrayList<>();
        for(Class<? extends Service> serviceClass : serviceList){
            serviceClasses.add(serviceClass.getName());
        }
        return Joiner.on(",").join(serviceClasses);
    }

    @Override
    protected void serviceInit(Context context) throws Exception {
        // Runs before the endpoint and servlet setup below, which dereference the Jetty server and
        // root context that each EmbeddedJettyServer builds in its own serviceInit.
        super.serviceInit(context);

        setServerPorts(context);

        Map<String, String> externalRpcConfiguration = new HashMap<>();


        externalRpcConfiguration.put(ProtobufRpcServlet.CONFIG_RPC_SERVICES, convertToString(externalServices));


        externalServer.addHttpsEndpoint(externalServerPort,
                                        externalSSLCredentials.getKeyStore(),
                                        externalSSLCredentials.getTrustStore(),
                                        externalSSLCredentials.getPassword());

        externalServer.addServlet("/rpc",
                                  ProtobufRpcServlet.class, externalRpcConfiguration);


        Map<String, String> internalRpcConfiguration = new HashMap<>();

        internalRpcConfiguration.put(ProtobufRpcServlet.CONFIG_RPC_SERVICES, convertToString(internalServices));

        internalServer.addHttpsEndpoint(internalServerPort,
                        internalSSLCredentials.getKeyStore(),
                        internalSSLCredentials.getTrustStore(),
                        internalSSLCredentials.getPassword());

        internalServer.addServlet("/rpc",
                ProtobufRpcServlet.class, internalRpcConfiguration);

    }

    /**
     * The external port comes from the application properties unless user data carries an RPC
     * configuration, in which case that configuration's legacy port is used instead. The internal
     * port always comes from the application properties.
     */
    private void setServerPorts(Context context) {
        ApplicationProperties appProperties = context.getApplicationProperties();
        this.externalServerPort = appProperties.getExternalRpcPort();
        RpcConfiguration rpcConfig = UserDataProvider.getUserData().rpcConfiguration;
        // When an RpcConfiguration is present, its port replaces the property value
        // unconditionally, whatever number it holds.
        if(rpcConfig != null){
          this.externalServerPort  = rpcConfig.legacyExternalInstanceControllerServicePort;
        }
        this.internalServerPort = appProperties.getInternalRpcPort();
    }

    /**
     * Exposed so that tests can check which port source took effect.
     */
    @VisibleForTesting
    int getExternalServerPort() {
        return externalServerPort;
    }

    @VisibleForTesting
    int getInternalServerPort() {
        return internalServerPort;
    }
}
