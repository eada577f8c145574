/*
 * Names four application kinds as plain enum constants with no fields or behaviour.
 */
package aws157.instancecontroller.distribution.traditional.app;

public enum ApplicationType {
  HDFS,
  YARN,
  MapReduce,
  Dummy,
}
