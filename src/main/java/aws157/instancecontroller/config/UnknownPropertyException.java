package aws157.instancecontroller.config;

/**
 * Unchecked, so ConfigGroup.getValue can throw it for a key or classification it does not hold.
 */
public class UnknownPropertyException extends RuntimeException {
  public UnknownPropertyException(final String message) {
    super(message);
  }
}
