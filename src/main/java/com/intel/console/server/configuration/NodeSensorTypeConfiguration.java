package com.intel.console.server.configuration;

import com.intel.console.server.event.NodeSensorType;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Which sensors a node of a given connector and model has, read once from sensor.config.xml
 * beside the console settings file:
 *
 * <pre>
 * &lt;nodeList&gt;
 *     &lt;node connector="..." model="..." cpuTemp="true" memTemp="true" outletTemp="false"/&gt;
 * &lt;/nodeList&gt;
 * </pre>
 *
 * The sensor attributes are named after the NodeSensorType constants. The model attribute is
 * optional: an entry without it applies to every model of its connector, and an entry naming the
 * model wins over it. Connector and model match ignoring case. Without a matching entry (or
 * without the file) the result is empty.
 */
public class NodeSensorTypeConfiguration {
    private static final String CONFIG_FILE_SENSOR = "sensor.config.xml";

    /**
     * Filled once by getEntries() and never re-read. The entries keep file order, which decides
     * which entry wins in getSensorConfiguration.
     */
    private static List<SensorEntry> entries = null;

    private static class SensorEntry {
        String connector;
        String model;
        /**
         * Only sensors named in the file get a key, so a sensor that is absent has no key rather
         * than a false value.
         */
        Hashtable<NodeSensorType, Boolean> sensors = new Hashtable<NodeSensorType, Boolean>();
    }

    private static synchronized List<SensorEntry> getEntries() {
        if (entries != null) {
            return entries;
        }
        // This is set before parsing, so a missing or broken file gives an empty or partial list
        // for the rest of the run, and the file is not read again.
        entries = new ArrayList<SensorEntry>();

        File confFile = Configuration.getSiblingFile(CONFIG_FILE_SENSOR);
        if (!confFile.isFile()) {
            AppLogger.info("NodeSensorTypeConfiguration: no sensor configuration file " + confFile.getPath());
            return entries;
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

            NodeList nodes = doc.getElementsByTagName("node");
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();
                Node connector = attributes.getNamedItem("connector");
                // An entry without a connector can never match, so it is dropped.
                if (connector == null) {
                    continue;
                }
                SensorEntry entry = new SensorEntry();
                entry.connector = connector.getNodeValue().trim();
                Node model = attributes.getNamedItem("model");
                entry.model = (model == null) ? null : model.getNodeValue().trim();
                for (NodeSensorType type : NodeSensorType.values()) {
                    // XML attribute names are case-sensitive, so the attribute must be spelled
                    // exactly like the enum constant.
                    Node flag = attributes.getNamedItem(type.name());
                    if (flag != null) {
                        // Boolean.valueOf gives true only for "true" in any case. Any other text,
                        // such as "yes" or "1", gives false.
                        entry.sensors.put(type, Boolean.valueOf(flag.getNodeValue().trim()));
                    }
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            AppLogger.error("Failed to read sensor configuration from " + confFile.getPath(), e);
        }
        return entries;
    }

    /**
     * @return the sensors configured for the connector and model; empty when none is configured
     */
    public static Hashtable<NodeSensorType, Boolean> getSensorConfiguration(String connector, String model) {
        // Only the first model-less entry for the connector counts, and later ones are ignored.
        SensorEntry connectorWide = null;
        // A null connector gives an empty table.
        if (connector != null) {
            for (SensorEntry entry : getEntries()) {
                if (!entry.connector.equalsIgnoreCase(connector.trim())) {
                    continue;
                }
                if (entry.model == null) {
                    if (connectorWide == null) {
                        connectorWide = entry;
                    }
                } else if (model != null && entry.model.equalsIgnoreCase(model.trim())) {
                    // The entry is copied so that callers can change the result without altering
                    // the cached entry.
                    return new Hashtable<NodeSensorType, Boolean>(entry.sensors);
                }
            }
        }
        if (connectorWide != null) {
            return new Hashtable<NodeSensorType, Boolean>(connectorWide.sensors);
        }
        return new Hashtable<NodeSensorType, Boolean>();
    }
}
