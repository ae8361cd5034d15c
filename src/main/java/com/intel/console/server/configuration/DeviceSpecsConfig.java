package com.intel.console.server.configuration;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rack size (in units) and weight configured per device model, read once from
 * deviceSpecs.config.xml beside the console settings file:
 *
 * <pre>
 * &lt;deviceList&gt;
 *     &lt;device model="..." size="2" weight="25.5"/&gt;
 * &lt;/deviceList&gt;
 * </pre>
 *
 * Both size and weight are optional. Models match ignoring case. Without the file no model has a
 * configured size or weight.
 */
public class DeviceSpecsConfig {
    private static final String CONFIG_FILE_SPECS = "deviceSpecs.config.xml";

    /**
     * Null means not read yet. load() assigns both maps before reading, so after the first call
     * neither is ever null, even when the file is missing or unreadable.
     */
    private static Map<String, Double> sizes = null;
    private static Map<String, Double> weights = null;

    /**
     * The file is read at most once per run, and later edits to it are not picked up. The method
     * is synchronized so that two first callers cannot both fill the maps.
     */
    private static synchronized void load() {
        if (sizes != null) {
            return;
        }
        // These are set before parsing, so a failed read is not retried. Entries read before the
        // failure stay in the maps.
        sizes = new HashMap<String, Double>();
        weights = new HashMap<String, Double>();

        File confFile = Configuration.getSiblingFile(CONFIG_FILE_SPECS);
        if (!confFile.isFile()) {
            AppLogger.info("DeviceSpecsConfig: no device specs file " + confFile.getPath());
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(confFile);
            doc.normalize();

            NodeList devices = doc.getElementsByTagName("device");
            for (int i = 0; i < devices.getLength(); i++) {
                Node device = devices.item(i);
                Node model = device.getAttributes().getNamedItem("model");
                if (model == null) {
                    continue;
                }
                // Locale.ENGLISH keeps the lower-casing the same under every default locale, for
                // example with a dotless i. The getters normalize the same way, so their keys
                // match.
                String key = model.getNodeValue().trim().toLowerCase(Locale.ENGLISH);
                Node size = device.getAttributes().getNamedItem("size");
                if (size != null) {
                    // A later entry for the same model overwrites this one. A non-numeric value
                    // throws NumberFormatException, which ends the read at this device.
                    sizes.put(key, Double.valueOf(size.getNodeValue().trim()));
                }
                Node weight = device.getAttributes().getNamedItem("weight");
                if (weight != null) {
                    weights.put(key, Double.valueOf(weight.getNodeValue().trim()));
                }
            }
        } catch (Exception e) {
            AppLogger.error("Failed to read device specs from " + confFile.getPath(), e);
        }
    }

    /**
     * @return the configured size of the model, or null when none is configured
     */
    public static Double getDeviceConfiguredSize(String model) {
        if (model == null) {
            return null;
        }
        load();
        return sizes.get(model.trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return the configured weight of the model, or null when none is configured
     */
    public static Double getDeviceConfiguredWeight(String model) {
        if (model == null) {
            return null;
        }
        load();
        return weights.get(model.trim().toLowerCase(Locale.ENGLISH));
    }
}
