/*
 * Generic holder exposing a single public value field of type T.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager.model;

public class WebServiceResponse<T> {
  public T value;
}
