/*
 * Fixed set of application components, one constant for each.
 */
package aws157.instancecontroller.app;

public enum ApplicationComponent {
    YARN_RESOURCE_MANAGER,
    MAPREDUCE_HISTORY_SERVER,
    YARN_RESOURCE_MANAGER_WEBAPP,
    HDFS_NAMENODE
}
