/*
 * Checked exception raised when components cannot be placed on instances.
 */
package aws157.instancecontroller.app.allocator;

public class AllocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AllocationException(String message) {
		super(message);
	}

}
