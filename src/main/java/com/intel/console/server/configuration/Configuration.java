package com.intel.console.server.configuration;

import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleNotSupportedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The console settings. Values are kept in a Java XML properties file, named by the system
 * property "console.config.file" or else conf/console.config.xml under the working directory.
 * A key the file does not hold yields the default of the InternalProperty of that name, or null
 * for any other key.
 *
 * AppLogger reads its settings from here in its static initializer, so nothing in this class logs
 * through AppLogger.
 */
public class Configuration {

    private static final String CONFIG_FILE_PROPERTY = "console.config.file";
    private static final String CONFIG_FILE_NAME = "console.config.xml";
    private static final String CONFIG_FILE_FOLDER = "conf";

    /**
     * Filled from InternalProperty in the static block. Only these names get defaults and
     * validation.
     */
    private static final Map<String, BaseProperty> knownProperties = new HashMap<String, BaseProperty>();

    private static Properties properties = null;

    /**
     * Set when the file exists but cannot be read. setProperty then refuses to write.
     */
    private static IOException loadError = null;

    static {
        for (InternalProperty property : InternalProperty.values()) {
            knownProperties.put(property.getName(), property);
        }
    }

    /**
     * The path of the settings file.
     */
    private static File getConfigFile() {
        String confPath = System.getProperty(CONFIG_FILE_PROPERTY);
        if (confPath == null) {
            confPath = CONFIG_FILE_FOLDER + File.separator + CONFIG_FILE_NAME;
        }
        return new File(confPath);
    }

    /**
     * A data file kept beside the settings file, in the same folder.
     */
    static File getSiblingFile(String fileName) {
        String confPath = System.getProperty(CONFIG_FILE_PROPERTY);
        if (confPath == null) {
            return new File(CONFIG_FILE_FOLDER + File.separator + fileName);
        }
        // For console.config.file=a/b/console.config.xml, getSiblingFile("x.xml") gives a/b/x.xml.
        // A bare file name has no parent, and new File(null, name) then resolves against the
        // working directory.
        return new File(new File(confPath).getParentFile(), fileName);
    }

    /**
     * Loaded once and cached. Later edits to the file are seen only through setProperty. A missing
     * file gives an empty set, so every key takes its default.
     */
    private static synchronized Properties getProperties() {
        if (properties == null) {
            Properties loaded = new Properties();
            File file = getConfigFile();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    loaded.loadFromXML(in);
                } catch (IOException e) {
                    // an unreadable file leaves every key at its default
                    e.printStackTrace();
                    loadError = e;
                }
            }
            // Cached even after a read failure, so the file is not read a second time.
            properties = loaded;
        }
        return properties;
    }

    public static String getProperty(String name) {
        String value = getProperties().getProperty(name);
        if (value == null) {
            // Any value present in the file wins over the default; only a missing key falls back
            // to it.
            BaseProperty property = knownProperties.get(name);
            if (property != null) {
                value = property.getDefaultValue();
            }
        }
        // Null for a name that is neither in the file nor an InternalProperty.
        return value;
    }

    /**
     * Validates the value of a known property with its validator, then writes the whole settings
     * file.
     */
    public static synchronized void setProperty(String name, String value) throws ConsoleConfigException, IOException {
        BaseProperty property = knownProperties.get(name);
        // Unknown names, and known ones without a validator, are written without any check.
        if (property != null && property.getPropertyValidator() != null) {
            try {
                property.getPropertyValidator().validate(name, value);
            } catch (ConsoleIllegalArgumentException e) {
                // Both validator failures become ConsoleConfigException with the original error
                // code. Only the illegal-argument case adds the name to the message.
                throw new ConsoleConfigException(String.format("Invalid value for %1$s: %2$s", name, e.getMessage()),
                        e.getErrorCode());
            } catch (ConsoleNotSupportedException e) {
                throw new ConsoleConfigException(e.getMessage(), e.getErrorCode());
            }
        }

        Properties current = getProperties();
        // After a failed load the cached set is empty, so storing it would replace the file's
        // contents with this single key.
        if (loadError != null) {
            throw new IOException("Cannot read settings file " + getConfigFile(), loadError);
        }
        // The change is made on a copy, so a failed write leaves the cached set as it was.
        Properties updated = new Properties();
        updated.putAll(current);
        updated.setProperty(name, value);

        File file = getConfigFile();
        File parent = file.getAbsoluteFile().getParentFile();
        // Creates any missing folders above the settings file before it is opened for writing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole key set is rewritten as UTF-8 XML with no comment.
            updated.storeToXML(out, null);
        }
        // The cache is replaced only after the file was written.
        properties = updated;
    }
}
