package aws157.instancecontroller.encryptor.provider;

/**
 * An interface for getting passphrase.
 */
public interface LUKSPassphraseProvider {

    /**
     * Get the passphrase.
     *
     * @return The passphrase.
     */
	public String getPassphrase();
}
