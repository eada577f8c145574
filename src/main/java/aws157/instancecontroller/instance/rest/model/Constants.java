/*
 * Holds the shared name string for the log pusher done parameter.
 */
package aws157.instancecontroller.instance.rest.model;

public class Constants {

    public static final String PARAM_LOGPUSHER_DONE = "logpusherDone";

}
