package aws157.protocolbuffersclient;

/**
 * Unchecked failure of a protobuf RPC made over HTTP: the call could not be sent, the server
 * answered with an error status, or the answer could not be parsed.
 */
public class ProtocolBufferClientException extends RuntimeException {
    private static final long serialVersionUID = 4520841275634123197L;

    public ProtocolBufferClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
