/*
 * Unchecked exception that ConfigSet.getGroup throws when no group in any tree has the requested
 * classification; its constructors just pass their arguments on to RuntimeException.
 */
package aws157.instancecontroller.config;

public class UnknownClassificationException extends RuntimeException {
  public UnknownClassificationException() {
  }

  public UnknownClassificationException(final String message) {
    super(message);
  }

  public UnknownClassificationException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public UnknownClassificationException(final Throwable cause) {
    super(cause);
  }

  /**
   * Lets subclasses turn off suppression or stack trace capture.
   */
  protected UnknownClassificationException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
