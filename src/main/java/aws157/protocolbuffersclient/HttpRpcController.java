package aws157.protocolbuffersclient;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of one protobuf RPC made over HTTP. It records a failure reason and a cancel request;
 * callbacks registered with notifyOnCancel run once, when the call is cancelled.
 */
public class HttpRpcController implements RpcController {
    private String errorText;
    private boolean canceled;
    private final List<RpcCallback<Object>> cancelCallbacks = new ArrayList<>();

    @Override
    public synchronized void reset() {
        errorText = null;
        canceled = false;
        cancelCallbacks.clear();
    }

    @Override
    public synchronized boolean failed() {
        return errorText != null;
    }

    @Override
    public synchronized String errorText() {
        return errorText;
    }

    @Override
    public void startCancel() {
        List<RpcCallback<Object>> callbacks;
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            callbacks = new ArrayList<>(cancelCallbacks);
            cancelCallbacks.clear();
        }
        for (RpcCallback<Object> callback : callbacks) {
            callback.run(null);
        }
    }

    @Override
    public synchronized void setFailed(String reason) {
        this.errorText = reason;
    }

    @Override
    public synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * A callback registered after the call was cancelled runs at once.
     */
    @Override
    public void notifyOnCancel(RpcCallback<Object> callback) {
        synchronized (this) {
            if (!canceled) {
                cancelCallbacks.add(callback);
                return;
            }
        }
        callback.run(null);
    }
}
