/*
 * Stores the encrypted disk passphrase on local disk through FileUtils, behind one eagerly created
 * instance. The existence check and the read both use the fixed path
 * /var/setup-devices/.encrypted-diskKey, while the write and the delete go to whatever path the
 * caller passes.
 */
package aws157.instancecontroller.encryptor.provider;

import aws157.instancecontroller.util.FileUtils;

import java.io.File;

public class EncryptedPassphraseFileImpl implements EncryptedPassphraseFileProvider {
    /**
     * Created at class load; the private constructor keeps getInstance the only way to obtain it.
     */
    private static final EncryptedPassphraseFileImpl encryptedPassphraseFileInstance = new EncryptedPassphraseFileImpl();

    private EncryptedPassphraseFileImpl() {}

    public static EncryptedPassphraseFileImpl getInstance() {
        return encryptedPassphraseFileInstance;
    }

    @Override
    public boolean isEncryptedPassphraseFileExists() {
        return FileUtils.fileExists("/var/setup-devices/.encrypted-diskKey");
    }

    @Override
    public String readEncryptedPassphraseFile() {
        String fileContent = FileUtils.readFileAsString("/var/setup-devices/.encrypted-diskKey");
        return fileContent;
    }

    @Override
    public void writeDiskKey(String toWrite, String diskKeyPath) {
        FileUtils.writeStringToFile(toWrite, diskKeyPath);
    }

    @Override
    public void deleteDiskKey(String disKeyPath) {
        File diskKeyFile = new File(disKeyPath);
        // A missing file is skipped, so deleting twice is harmless.
        if (diskKeyFile.exists()) {
            diskKeyFile.delete();
        }
    }
}
