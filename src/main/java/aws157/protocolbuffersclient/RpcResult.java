package aws157.protocolbuffersclient;

import com.google.protobuf.RpcCallback;

/**
 * Callback that keeps the message it is run with, so a service called synchronously hands its
 * response back to the caller. getMessage returns null until run has been called.
 */
public class RpcResult<T> implements RpcCallback<T> {
    private T message;

    @Override
    public void run(T message) {
        this.message = message;
    }

    public T getMessage() {
        return message;
    }
}
