/*
 * Reads a JSON file whose path is fixed at construction and parses it with Gson into a
 * Distribution. Each call to load rereads the file, so edits made to it between calls are picked
 * up. A read failure is logged and the same IOException is rethrown to the caller.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.metadata.Distribution;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDistributionMetadataLoader implements DistributionMetadataLoader {
    private static Logger log = LoggerFactory.getLogger(FileDistributionMetadataLoader.class);
    private final String distributionMetaFile;
    private final Gson gson;

    public FileDistributionMetadataLoader(String distributionMetaFile) {
        this.distributionMetaFile = distributionMetaFile;
        this.gson = new GsonBuilder().create();
    }

    @Override
    public Distribution load(Context context) throws IOException {
        log.info("Reading distribution meta data from file {}", distributionMetaFile);

        Path file = Paths.get(distributionMetaFile);
        // A strict US-ASCII decoder makes any non-ASCII byte fail the read with
        // MalformedInputException, which is an IOException.
        Charset charset = Charset.forName("US-ASCII");
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
            String line = null;
            // Line terminators are dropped as lines are joined, so the text handed to Gson has no
            // line breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            log.error("Failed to read file " + distributionMetaFile, e);
            throw e;
        }

        // An empty file gives null here. Malformed JSON raises Gson's unchecked
        // JsonSyntaxException rather than IOException.
        return gson.fromJson(sb.toString(), Distribution.class);
    }
}
