package aws157.instancecontroller.encryptor;

import java.util.List;

/**
 * Disk encryption interface to encrypt or open a list of devices and return the
 * encrypted device as a list.
 */
public interface DiskEncryptor {

    /**
     * Encrypt or open a list of block devices and return the encrypted
     * devices if any or throw exception when there is a failure.
     *
     * @param devicesToEncrypt the devices to encrypt or open.
     * @return encrypted devices that can be mounted or interacted with.
     */
    public List<String> encryptOrOpen(List<String> devicesToEncrypt)
        throws EMRDiskEncryptorException;
}
