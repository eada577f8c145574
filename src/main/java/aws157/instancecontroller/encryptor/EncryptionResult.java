/*
 * Outcome record that DiskEncryptorMain serializes to JSON. It holds a result and, for failures,
 * the error code and formatted message taken from an EMRDiskEncryptorException.
 */
package aws157.instancecontroller.encryptor;

public class EncryptionResult {
    public enum Result {
        FAILED, SUCCEEDED;
    }

    public static final EncryptionResult SUCCEEDED = new EncryptionResult(Result.SUCCEEDED);

    private Result result;
    private EMRDiskEncryptorException.ErrorCode errorCode;
    private String errorDetail;

    /**
     * The exception must be non-null, since both error fields are read from it.
     */
    public EncryptionResult(Result result, EMRDiskEncryptorException exception) {
        this.result = result;
        this.errorCode = exception.getErrorCode();
        this.errorDetail = exception.getMessage();
    }

    public EncryptionResult(Result result, EMRDiskEncryptorException.ErrorCode errorCode, String errorDetail) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    /**
     * Leaves errorCode and errorDetail null.
     */
    public EncryptionResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public EMRDiskEncryptorException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
