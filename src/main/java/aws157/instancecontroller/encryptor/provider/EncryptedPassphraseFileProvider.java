/*
 * Abstracts where the encrypted disk passphrase lives, so callers can check, read, write and
 * delete it.
 */
package aws157.instancecontroller.encryptor.provider;

public interface EncryptedPassphraseFileProvider {
    boolean isEncryptedPassphraseFileExists();

    String readEncryptedPassphraseFile();

    void writeDiskKey(String toWrite, String diskKeyPath);

    void deleteDiskKey(String diskKeyPath);
}
