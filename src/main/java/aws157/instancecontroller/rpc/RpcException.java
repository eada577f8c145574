/*
 * Unchecked exception carrying only a message, for RPC failures.
 */
package aws157.instancecontroller.rpc;

public class RpcException extends RuntimeException {
	public RpcException(String message) {
		super(message);
	}
}
