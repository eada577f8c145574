/*
 * Parses the configuration file into a DOM, walks every property element to change the values of
 * keys it finds, then appends the keys it did not find and rewrites the file only when something
 * changed. A sorted copy of the updates tracks which keys are still missing: each key met in the
 * file is removed from it, so the entries left are exactly the ones to append. firstChild looks up
 * a property's name and value among its direct children only. write serializes each top-level node
 * on its own, after a single hand-written declaration.
 */
package aws157.instancecontroller.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Edits Hadoop configuration files in place, that is
 * {@code <configuration><property><name>k</name><value>v</value></property>...</configuration>}.
 */
public class HadoopConfigXmlUtils {
    private static Logger log = LoggerFactory.getLogger(HadoopConfigXmlUtils.class);

    private static final String PROPERTY = "property";
    private static final String NAME = "name";
    private static final String VALUE = "value";

    private HadoopConfigXmlUtils() {
    }

    /**
     * Sets the given properties in the configuration file. A property already in the file gets
     * the new value only when overwrite is true, and otherwise keeps its own. Properties not yet
     * in the file are appended in key order. Everything else in the file (other properties,
     * descriptions, comments) is kept. The file is written only if something changed. Failures
     * to read or write the file are thrown as RuntimeException.
     */
    public static void updateHadoopConfigFile(File configFile, Map<String, String> updates, boolean overwrite) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
            Element root = doc.getDocumentElement();
            // The copy is the one changed, so the caller's map stays as given; its key order also
            // decides the order of the appended properties.
            Map<String, String> toAdd = new TreeMap<String, String>(updates);
            boolean changed = false;

            // This matches property elements at any depth, not only the root's children. The list
            // stays the same length during the loop, because new properties are appended only
            // after it.
            NodeList properties = root.getElementsByTagName(PROPERTY);
            for (int i = 0; i < properties.getLength(); i++) {
                Element property = (Element) properties.item(i);
                // A property without a name element can't match a key, so it is left as it is.
                Element nameElement = firstChild(property, NAME);
                if (nameElement == null) {
                    continue;
                }
                // The name is trimmed before lookup, but the old value is compared untrimmed, so a
                // value padded with spaces counts as changed.
                String name = nameElement.getTextContent().trim();
                if (!updates.containsKey(name)) {
                    continue;
                }
                // The key is removed even when the value is not overwritten, so a key already in
                // the file is never appended a second time.
                toAdd.remove(name);
                Element valueElement = firstChild(property, VALUE);
                String oldValue = valueElement == null ? null : valueElement.getTextContent();
                String newValue = updates.get(name);
                // A missing value element gives a null oldValue, which never equals the new value,
                // so with overwrite true one is created below.
                if (!overwrite || newValue.equals(oldValue)) {
                    continue;
                }
                if (valueElement == null) {
                    valueElement = doc.createElement(VALUE);
                    property.appendChild(valueElement);
                }
                valueElement.setTextContent(newValue);
                log.info("Update {} in {}: '{}' -> '{}'", name, configFile, oldValue, newValue);
                changed = true;
            }

            for (Map.Entry<String, String> entry : toAdd.entrySet()) {
                Element property = doc.createElement(PROPERTY);
                Element name = doc.createElement(NAME);
                name.setTextContent(entry.getKey());
                Element value = doc.createElement(VALUE);
                value.setTextContent(entry.getValue());
                property.appendChild(name);
                property.appendChild(value);
                // The two-space indent and trailing newline put each appended property on a line
                // of its own inside the root.
                root.appendChild(doc.createTextNode("  "));
                root.appendChild(property);
                root.appendChild(doc.createTextNode("\n"));
                log.info("Add {} to {}: '{}'", entry.getKey(), configFile, entry.getValue());
                changed = true;
            }

            // An unchanged file is not written at all.
            if (changed) {
                write(doc, configFile);
            }
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            throw new RuntimeException("Unable to update Hadoop config file " + configFile, e);
        }
    }

    /**
     * Writes the declaration, then each top-level node (stylesheet, comments, configuration) on a
     * line of its own.
     */
    private static void write(Document doc, File configFile) throws IOException, TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The declaration is written once by hand below; without this each separately transformed
        // node would emit its own.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        try (Writer writer = Files.newBufferedWriter(configFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // Each top-level node is transformed on its own so that a newline can be written after
            // it.
            for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling()) {
                transformer.transform(new DOMSource(node), new StreamResult(writer));
                writer.write("\n");
            }
        }
    }

    /**
     * Only direct children are searched, and the first element with that tag wins when there are
     * several.
     */
    private static Element firstChild(Element parent, String tagName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
