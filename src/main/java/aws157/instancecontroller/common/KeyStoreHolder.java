/*
 * Keeps a loaded JKS store together with the password that opens it and an optional file name, and
 * converts it to and from JSON through the Gson adapter attached by the annotation. Serializing
 * stores the key store into bytes with its password and writes them as base64. Deserializing
 * decodes those bytes and loads them into a new JKS instance with the same password. A failure
 * becomes an IllegalStateException on write and a JsonParseException on read.
 */
package aws157.instancecontroller.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

/**
 * A JKS key store with the password that protects it and its keys, and the file name it is
 * written under. In JSON the store is the base64 of its JKS bytes:
 * {"keyStore": "...", "integrityCheckParameter": "...", "fileName": "..."}.
 */
@JsonAdapter(KeyStoreHolder.GsonAdapter.class)
public class KeyStoreHolder {
    /**
     * Deserialized stores are loaded as JKS, so the bytes written by serialize must come from a
     * JKS store.
     */
    private static final String KEY_STORE_TYPE = "JKS";

    private final KeyStore keyStore;
    private final String integrityCheckParameter;
    /**
     * Null when the JSON had no fileName; KeyStoreContainer.getFileName then falls back to the
     * type's default name.
     */
    private final String fileName;

    public KeyStoreHolder(KeyStore keyStore, String integrityCheckParameter, String fileName) {
        this.keyStore = keyStore;
        this.integrityCheckParameter = integrityCheckParameter;
        this.fileName = fileName;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getIntegrityCheckParameter() {
        return integrityCheckParameter;
    }

    public String getFileName() {
        return fileName;
    }

    static class GsonAdapter implements JsonSerializer<KeyStoreHolder>, JsonDeserializer<KeyStoreHolder> {
        @Override
        public JsonElement serialize(KeyStoreHolder holder, Type type, JsonSerializationContext context) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // The store is encoded with the same password that is written beside it, so
                // deserialize can reopen it with integrityCheckParameter.
                holder.keyStore.store(bytes, holder.integrityCheckParameter.toCharArray());
            } catch (Exception e) {
                throw new IllegalStateException("Unable to serialize key store " + holder.fileName, e);
            }
            JsonObject json = new JsonObject();
            json.addProperty("keyStore", Base64.getEncoder().encodeToString(bytes.toByteArray()));
            json.addProperty("integrityCheckParameter", holder.integrityCheckParameter);
            json.addProperty("fileName", holder.fileName);
            return json;
        }

        @Override
        public KeyStoreHolder deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            JsonObject json = element.getAsJsonObject();
            String password = json.get("integrityCheckParameter").getAsString();
            // fileName is optional, but integrityCheckParameter and keyStore are required:
            // json.get returns null for a missing member, and getAsString on it throws
            // NullPointerException.
            String fileName = json.has("fileName") ? json.get("fileName").getAsString() : null;
            try {
                KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
                // load checks the store's integrity with the password, so a wrong password or
                // corrupt bytes throws IOException, wrapped below. Malformed base64 throws
                // IllegalArgumentException from the decoder, which is not caught here.
                keyStore.load(new ByteArrayInputStream(
                        Base64.getDecoder().decode(json.get("keyStore").getAsString())), password.toCharArray());
                return new KeyStoreHolder(keyStore, password, fileName);
            } catch (GeneralSecurityException | IOException e) {
                throw new JsonParseException("Unable to load key store " + fileName, e);
            }
        }
    }
}
