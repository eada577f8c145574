/*
 * Command-line tool that sends one monitoring request to the instance controller over RPC and
 * prints or logs the reply. main registers its flags with Options, parses the arguments, then acts
 * on just the first defined flag in a fixed order: SNS topic registration, metrics, policy
 * records, reactions, policies, local metrics. Each helper builds a fresh ConcreteRpcClient from
 * RpcClient.newDefaultConfiguration() and makes a single call, so no client state is kept between
 * calls. With no flag given, it prints usage and exits with status 0.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.Main;
import aws157.instancecontroller.rpc.ConcreteRpcClient;
import aws157.instancecontroller.rpc.RpcClient;
import aws157.instancecontroller.rpc.methods.GetInstanceMetricMethod;
import aws157.instancecontroller.rpc.methods.GetMonitorDataMethod;
import aws157.instancecontroller.rpc.methods.UpdateSNSTopicArnsMethod;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorTool {
  private static Logger logger = LoggerFactory.getLogger(MonitorTool.class);

  /**
   * Prints fixed examples rather than Options.helpText, and exits with status 0 so an empty
   * command line is not treated as an error.
   */
  private static void showUsageAndExit() {
    System.out.println("Amazon EMR IC Monitor Utility Usage Examples:\n");
    System.out.println("  1. mon-tool --sns_topics arn:aws:sns:us-east-1:123456789012:EMR-Resource-Alarm" );
    System.out.println("     Register the AWS SNS Topic ARNs for sending alarms");
    System.out.println("  2. mon-tool --show_metrics i-12345" );
    System.out.println("     Display the metrics information for one or more instances. Show all instance if not instance id is specified");
    System.out.println("  3. mon-tool --show_reactions" );
    System.out.println("     Display all the reaction informations for one or more instances. Show all instance if not instance id is specified");
    System.out.println("  4. mon-tool --show_policies" );
    System.out.println("     Show all reaction policies");
    System.out.println("  5. mon-tool --local_metrics" );
    System.out.println("     Show all local metrics");
    System.out.println("  6. mon-tool --show_policy_records i-12345" );
    System.out.println("     Display the policy records information for one or more instances. Show all instance if not instance id is specified");
    System.out.println("");

    System.exit(0);
  }

  /**
   * Parse errors from Options propagate out of main as RuntimeExceptions: an unknown flag, a
   * repeated flag, a value after --show_policies or --local_metrics, or a bare token that does not
   * start with --.
   */
  public static void main( String[] args ) throws Exception {
    Main.enableLog4jToConsole();
    InstanceControllerTool.configureIctoolLog4jDefault();

    Options options = new Options();

    Options.OptionWithArgList snsTopicArnListOption = options.withArgs( "--sns_topics", "Register the AWS SNS Topic ARNs for sending alarms" );
    Options.OptionWithArgList showMetricsOption = options.withArgs( "--show_metrics", "Display the metrics information for one or more instances. Show all instance if not instance id is specified" );
    Options.OptionWithArgList showReactions = options.withArgs( "--show_reactions", "Display all the reaction informations for one or more instances. Show all instance if not instance id is specified" );
    Options.SimpleOption showPolicies = options.noArg( "--show_policies", "Show all reaction policies" );
    Options.SimpleOption localMetrics = options.noArg( "--local_metrics", "Show all local metrics" );
    Options.OptionWithArgList showPolicyRecordsOption = options.withArgs( "--show_policy_records", "Display the  policy records " +
        " information for one or more instances. Show all instance if not instance id is specified" );

    // A flag's values run until the next token beginning with '-', so '--show_metrics i-1 i-2'
    // gives [i-1, i-2] and '--show_metrics' alone gives an empty list.
    options.parseArguments( args );
    // Because this is an else-if chain, only one action runs per invocation: with
    // '--show_reactions --show_metrics' only the metrics branch executes, and the other flag is
    // parsed but ignored.
    if( snsTopicArnListOption.defined ) {
      // An empty --sns_topics list is still sent, and the logged count is whatever updatedNum the
      // reply carries.
      int updateNum = updateSNSTopicArns( snsTopicArnListOption.values ).updatedNum;
      logger.info( "Updated {} SNS Topics to IC.", updateNum );
    } else if( showMetricsOption.defined ) {
      System.out.println( getMonitorData( "instanceMetricMap", showMetricsOption.values ).data );
    } else if( showPolicyRecordsOption.defined ) {
      System.out.println( getMonitorData( "instancePolicyRecordMap", showPolicyRecordsOption.values ).data );
    } else if( showReactions.defined ) {
      System.out.println( getMonitorData( "reactionMap", showReactions.values ).data );
    } else if( showPolicies.defined ) {
      // showPolicies is a SimpleOption, which rejects any value, so its values list is always
      // empty here and the request carries an empty instance list.
      System.out.println( getMonitorData( "reactionPolicies", showPolicies.values ).data );
    } else if( localMetrics.defined ) {
      System.out.println( getLocalMetrics().data );
    } else {
      showUsageAndExit();
    }
  }

  /**
   * Register the given SNS topic ARNs with IC.
   */
  public static UpdateSNSTopicArnsMethod.Response updateSNSTopicArns( List<String> snsTopics ) {
    final ConcreteRpcClient client =
        new ConcreteRpcClient( RpcClient.newDefaultConfiguration() );

    return client.updateSNSTopics( snsTopics );
  }

  /**
   * Fetch monitor data of the given type from IC
   */
  private static GetMonitorDataMethod.Response getMonitorData( String type, List<String> instanceIds ) {
    final ConcreteRpcClient client =
        new ConcreteRpcClient( RpcClient.newDefaultConfiguration() );

    return client.getMonitorData( type, instanceIds );
  }

  /**
   * Get local metrics data
   */
  private static GetInstanceMetricMethod.Response getLocalMetrics() {
    final ConcreteRpcClient client =
        new ConcreteRpcClient( RpcClient.newDefaultConfiguration() );

    return client.getInstanceMetrics();
  }
}
