package com.intel.console.server.configuration;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The component power settings, read once from componentPower.config.xml beside the console
 * settings file:
 *
 * <pre>
 * &lt;componentList&gt;
 *     &lt;component name="CPU" category="compute" source="query" value="CPU_POWER"/&gt;
 *     &lt;component name="Fan" category="non-compute" source="telemetryhub" value="fan1 + fan2"/&gt;
 * &lt;/componentList&gt;
 * </pre>
 *
 * For source "query" the value names a QueryType; for "telemetryhub" it is a script over the
 * telemetry descriptions. An element missing one of the four attributes is skipped. Without the
 * file there are no settings.
 */
public class ComponentPowerConfigurationManager {
    private static final String CONFIG_FILE_COMPONENT_POWER = "componentPower.config.xml";

    /**
     * Cached after the first call, even when the result is empty because the file was missing or
     * unreadable. The file is never read again.
     */
    private static ComponentPowerSetting[] settings = null;

    /**
     * Synchronized, so concurrent first calls parse the file only once. Every caller gets the same
     * array, so changing its elements affects all of them.
     */
    public static synchronized ComponentPowerSetting[] getComponentPowerConf() {
        if (settings != null) {
            return settings;
        }
        List<ComponentPowerSetting> list = new ArrayList<ComponentPowerSetting>();

        File confFile = Configuration.getSiblingFile(CONFIG_FILE_COMPONENT_POWER);
        if (confFile.isFile()) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(confFile);
                doc.normalize();

                // Matches component elements at any depth, not only those directly under
                // componentList.
                NodeList components = doc.getElementsByTagName("component");
                for (int i = 0; i < components.getLength(); i++) {
                    NamedNodeMap attributes = components.item(i).getAttributes();
                    Node name = attributes.getNamedItem("name");
                    Node category = attributes.getNamedItem("category");
                    Node source = attributes.getNamedItem("source");
                    Node value = attributes.getNamedItem("value");
                    // All four attributes must be present. An empty attribute value still passes.
                    if (name == null || category == null || source == null || value == null) {
                        AppLogger.warn("Incomplete component power setting skipped");
                        continue;
                    }
                    list.add(new ComponentPowerSetting(name.getNodeValue(), category.getNodeValue(),
                            source.getNodeValue(), value.getNodeValue()));
                }
            } catch (Exception e) {
                // builder.parse fails before any element is read, so a bad file yields no
                // settings, and that empty result is cached.
                AppLogger.error("Failed to read component power settings from " + confFile.getPath(), e);
            }
        } else {
            AppLogger.info("ComponentPowerConfigurationManager: no settings file " + confFile.getPath());
        }
        // Never null: an empty list gives a zero-length array.
        settings = list.toArray(new ComponentPowerSetting[0]);
        return settings;
    }
}
