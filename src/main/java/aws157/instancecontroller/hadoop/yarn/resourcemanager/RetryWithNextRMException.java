/*
 * Unchecked runtime exception that holds only a message string.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager;

public class RetryWithNextRMException extends RuntimeException {
  public RetryWithNextRMException(String message) {
    super(message);
  }
}
