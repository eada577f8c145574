package aws157.instancecontroller.common;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key and trust stores of an instance controller, by type. It comes as JSON
 * (keyStoreContainer.json, or inside the user data), with the stores inline as KeyStoreHolder
 * describes, and is written to disk as one JKS file per store.
 */
public class KeyStoreContainer {
    private static final Logger log = LoggerFactory.getLogger(KeyStoreContainer.class);

    /**
     * V1 containers hold separate master server and slave client stores; V2 containers hold one
     * key store and the internal and external trust stores, the same on every node.
     */
    public enum KeyStoreContainerFormatVersion {
        V1,
        V2
    }

    public enum KeyStoreType {
        IC_KEYSTORE("icKeyStore.jks"),
        IC_INTERNAL_TRUSTSTORE("icInternalTrustStore.jks"),
        IC_EXTERNAL_TRUSTSTORE("icExternalTrustStore.jks"),
        MASTER_IC_SERVER_KEYSTORE("masterIcServerKeyStore.jks"),
        MASTER_IC_CM_SERVER_TRUSTSTORE("masterIcCmServerTrustStore.jks"),
        MASTER_IC_SLAVE_SERVER_TRUSTSTORE("masterIcSlaveServerTrustStore.jks"),
        IC_SLAVE_CLIENT_KEYSTORE("icSlaveClientKeyStore.jks"),
        IC_SLAVE_CLIENT_TRUSTORE("icSlaveClientTrustStore.jks");

        private final String defaultFileName;

        KeyStoreType(String defaultFileName) {
            this.defaultFileName = defaultFileName;
        }

        public String getDefaultFileName() {
            return defaultFileName;
        }
    }

    // The version name; a container without one is V1.
    private String keyStoreContainerFormatVersion;
    private Map<KeyStoreType, KeyStoreHolder> keyStoreCollection = new EnumMap<>(KeyStoreType.class);

    public KeyStoreContainer(KeyStoreContainerFormatVersion formatVersion) {
        this.keyStoreContainerFormatVersion = formatVersion.name();
    }

    // Used by Gson, so a JSON without stores gives an empty collection.
    private KeyStoreContainer() {
    }

    public void add(KeyStoreType type, KeyStoreHolder holder) {
        keyStoreCollection.put(type, holder);
    }

    public KeyStoreHolder get(KeyStoreType type) {
        return keyStoreCollection.get(type);
    }

    /** The store's file name, or the type's default when the holder names none. */
    public String getFileName(KeyStoreType type) {
        String fileName = keyStoreCollection.get(type).getFileName();
        return fileName != null ? fileName : type.getDefaultFileName();
    }

    public boolean contains(KeyStoreType... types) {
        for (KeyStoreType type : types) {
            if (!keyStoreCollection.containsKey(type)) {
                return false;
            }
        }
        return true;
    }

    public Map<KeyStoreType, KeyStoreHolder> getKeyStoreCollection() {
        return keyStoreCollection;
    }

    public KeyStoreContainerFormatVersion getKeyStoreContainerFormatVersionAsEnum() {
        return keyStoreContainerFormatVersion == null
                ? KeyStoreContainerFormatVersion.V1
                : KeyStoreContainerFormatVersion.valueOf(keyStoreContainerFormatVersion);
    }

    /**
     * Writes each store to baseDir + its file name (baseDir ends with a separator), protected by
     * its integrity check parameter.
     */
    public void persistKeyStoresToDisk(String baseDir) {
        new File(baseDir).mkdirs();
        for (Map.Entry<KeyStoreType, KeyStoreHolder> entry : keyStoreCollection.entrySet()) {
            KeyStoreHolder holder = entry.getValue();
            String path = baseDir + getFileName(entry.getKey());
            try (OutputStream out = new FileOutputStream(path)) {
                holder.getKeyStore().store(out, holder.getIntegrityCheckParameter().toCharArray());
            } catch (Exception e) {
                throw new RuntimeException("Unable to write key store " + entry.getKey() + " to " + path, e);
            }
            log.info("Wrote key store {} to {}", entry.getKey(), path);
        }
    }

    public static KeyStoreContainer deserialize(String json) {
        return new Gson().fromJson(json, KeyStoreContainer.class);
    }
}
