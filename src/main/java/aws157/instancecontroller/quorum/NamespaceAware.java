/*
 * Lets ZooKeeper users report the namespace their node paths sit under; NAMESPACE is the shared
 * value.
 */
package aws157.instancecontroller.quorum;

public interface NamespaceAware {

    String NAMESPACE = "EMR";

    public String getNamespace();
}
