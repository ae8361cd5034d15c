/*
 * Starts the server's subsystems when the web application is deployed and stops them when it is
 * undeployed. On startup it first builds and logs a banner with the product name and versions,
 * which also fills the static version fields returned by the getters. It then optionally turns off
 * LDAP endpoint identification for the whole JVM and calls each subsystem's init or launch entry
 * in a fixed order, starting with the database connection provider. On shutdown it closes the
 * subsystems in its own order and stops Log4j last. Every step runs in its own try block, so a
 * failure is logged and the remaining steps still run.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.dcModeling.DeviceCacheManager;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.dcModeling.NodeSensorHealthMonitorManager;
import com.intel.console.server.dcModeling.SSDPDiscoveryManager;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.event.EventListener;
import com.intel.console.server.event.compress.EventCompressViewHandler;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.ha.HAManager;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.inventory.WarrantyExpirationChecker;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.console.server.provisioning.LatestFirmwareChecker;
import com.intel.console.server.report.mgmt.run.ReportScheduler;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.sustainability.predict.PredictScheduler;
import com.intel.console.tenantServer.event.TenantMailProxy;
import com.intel.console.tenantServer.event.TenantSnmpTrapRecieverManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Attributes;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;

public class AppContextListener implements ServletContextListener {

    /**
     * Fixed display name that starts the startup banner and is returned by getProductName.
     */
    private final static String productName = "Intel(R) Data Center Manager";
    /**
     * Default product version, replaced at startup by the last word of the version text DcmStub
     * reports; it keeps this default if that lookup throws or before contextInitialized has run.
     */
    private static String productVersion = "3.2.0.0";
    /**
     * Default console version, replaced at startup by the Implementation-Version entry of the web
     * application's manifest when that manifest can be read and has the entry.
     */
    private static String consoleVersion = "1.0.0.0";

    /**
     * Called once when the container starts the application, before it serves requests. A
     * subsystem that throws is logged, and the later ones are still started even if they use it.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Building the banner also overwrites the static productVersion and consoleVersion fields,
        // so the getters return the real values only after this line has run.
        AppLogger.info(getProductNameAndVersion(sce.getServletContext()) + " started!");

        // Only a value equal to False, in any letter case, turns identification off; a missing
        // property or any other value leaves the JDK default. The system property is set before
        // any subsystem starts, so it applies to every LDAP connection later made in this JVM.
        if ("False".equalsIgnoreCase(Configuration.getProperty(InternalProperty.IDENTIFY_LDAP_ENDPOINT.name()))) {
            System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        }

        try {
            // The connection provider is started ahead of every other subsystem.
            ConnectionProvider.init();
        } catch (Exception e) {
            AppLogger.error("Database connection provider initialization failure", e);
        }

        try {
            DeviceCacheManager.init();
        } catch (Exception e) {
            AppLogger.error("Device cache manager initialization failure", e);
        }

        try {
            // Both sustainability steps share one try block, so if the first throws, the second is
            // skipped for this start.
            SustainabilityHandler.initPueInSDK();
            SustainabilityHandler.initEnergyDataIfUpgradeToDcm52();
        } catch (Exception e) {
            AppLogger.error("Failed in PUE CEF initialization", e);
        }

        try {
            LicenseManager.init();
        } catch (Exception e) {
            AppLogger.error("License manager initialization failure", e);
        }

        try {
            ExcelImporter.getInstance().launch();
        } catch (Exception e) {
            AppLogger.error("Importer initialization failure", e);
        }

        try {
            EventListener.init();
        } catch (Exception e) {
            AppLogger.error("Event listener initialization failure", e);
        }

        try {
            DiscoveryManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("failed to init Discovery Manager", e);
        }

        try {
            PredictScheduler.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("failed to init sustainability predictor scheduler", e);
        }

        try {
            ReportScheduler.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("failed to init report scheduler", e);
        }

        try {
            PowerControl.getInstance().launch();
        } catch (Exception e) {
            AppLogger.error("Importer initialization failure", e);
        }

        try {
            LayoutSnapshotManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("LayoutSnapshotManager initialization failure", e);
        }

        try {
            NodeSensorHealthMonitorManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("NodeSensorHealthMonitorManager initialization failure", e);
        }

        try {
            TenantMailProxy.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("Tenant mail proxy initialization failure", e);
        }

        try {
            TenantSnmpTrapRecieverManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("Tenant snmp trap initialization failure", e);
        }

        try {
            SmartMonitorManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("Smart monitor initialization failure", e);
        }

        try {
            FirmwareUpdateManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("FirmwareUpdateManager initialization failure", e);
        }

        try {
            WarrantyExpirationChecker.init();
        } catch (Exception e) {
            AppLogger.error("Warranty Expiration Checker initialization failure", e);
        }

        try {
            HAManager.init();
        } catch (Exception e) {
            AppLogger.error("HAManager initialization failure", e);
        }

        try {
            LatestFirmwareChecker.init();
        } catch (Exception e) {
            AppLogger.error("Latest Firmware Checker initialization failure", e);
        }

        try {
            EventCompressViewHandler.init();
        } catch (Exception e) {
            AppLogger.error("EventCompressViewHandler initialization failure", e);
        }

        try {
            UserMgmtHandler.init();
        } catch (Exception e) {
            AppLogger.error("UserMgmtHandler initialization failure", e);
        }

        try {
            // SSDP discovery is started last and is the first subsystem closed in
            // contextDestroyed.
            SSDPDiscoveryManager.getInstance().init();
        } catch (Exception e) {
            AppLogger.error("failed to init SSDP Discovery Manager", e);
        }
    }

    /**
     * Called when the application is undeployed or the container stops. Each close is guarded on
     * its own, so one failing subsystem does not keep the rest from closing. The closing order is
     * not the reverse of the start order: for example, the connection provider is shut down before
     * the tenant mail proxy, the SNMP trap manager, the smart monitor, the firmware managers and
     * the device cache are closed.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {

        try {
            SSDPDiscoveryManager.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("failed to close SSDP Discovery Manager", e);
        }

        try {
            WarrantyExpirationChecker.close();
        } catch (Exception e) {
            AppLogger.error("Warranty Expiration Checker close failure", e);
        }
        
        try {
            LayoutSnapshotManager.getInstance().close();
           } catch (Exception e) {
               AppLogger.error("LayoutSnapshotManager close failure", e);
           }
        
        try {
            NodeSensorHealthMonitorManager.getInstance().close();
           } catch (Exception e) {
               AppLogger.error("NodeSensorHealthMonitorManager close failure", e);
        }
        
        try {
           PowerControl.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("Importer close failure", e);
        }
        
        try {
            DiscoveryManager.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("failed to close Discovery Manager", e);
        }
        
        try {
            PredictScheduler.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("failed to close sustainability predictor scheduler", e);
        }

        try {
            ReportScheduler.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("failed to close report scheduler", e);
        }

        try {
            ExcelImporter.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("Importer close failure", e);
        }

        try {
            EventListener.close();
        } catch (Exception e) {
            AppLogger.error("Event listener close failure", e);
        }

        try {
            LicenseManager.close();
        } catch (Exception e) {
            AppLogger.error("License manager close failure", e);
        }

        try {
            ConnectionProvider.shutdown();
        } catch (Exception e) {
            AppLogger.error("Database connection provider close failure", e);
        }
        
        try {
            TenantMailProxy.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("Tenant mail proxy close failure", e);
        }
        
        try {
            TenantSnmpTrapRecieverManager.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("Tenant snmp trap close failure", e);
        }
        
        try {
            SmartMonitorManager.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("Smart monitor close failure", e);
        }
        
        try {
            FirmwareUpdateManager.getInstance().close();
        } catch (Exception e) {
            AppLogger.error("FirmwareUpdateManager close failure", e);
        }
        
        try {
            HAManager.close();
        } catch (Exception e) {
            AppLogger.error("HAManager close failure", e);
        }

        try {
            LatestFirmwareChecker.close();
        } catch (Exception e) {
            AppLogger.error("Latest Firmware Checker close failure", e);
        }

        try {
            // The device cache manager, started second, is the last subsystem closed.
            DeviceCacheManager.close();
        } catch (Exception e) {
            AppLogger.error("Device cache manager close failure", e);
        }
        
        // Log4j is stopped only after every close step above has had its chance to log a failure.
        LogManager.shutdown();
    }

    /**
     * Reads the console version from the web application's manifest and the product version from
     * the DCM stub, keeping the defaults when either is unavailable.
     */
    private String getProductNameAndVersion(ServletContext context) {
        InputStream is = null;
        try {
            Properties prop = new Properties();
            // The manifest is read through the servlet context, so this path is relative to the
            // web application root, not to the class path.
            String resourcePath = "/META-INF/MANIFEST.MF";
            is = context.getResourceAsStream(resourcePath);
            if (is != null) {
                // Properties accepts a colon as the key separator, so a single-line manifest entry
                // such as Implementation-Version: 2.1 loads as that key and value. The current
                // value is passed as the fallback, so a manifest without the entry leaves
                // consoleVersion unchanged.
                prop.load(is);
                consoleVersion = prop.getProperty(Attributes.Name.IMPLEMENTATION_VERSION.toString(), consoleVersion);
            }
        } catch (Exception e) {
            // ignore exception
        } finally {
            // The stream is closed whether or not loading succeeded, and a close failure is
            // ignored just like a read failure.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    // ignore exception
                }
            }
        }

        try {
            // Takes the last space-separated word of the stub's version text, e.g. Version 5.0.1
            // becomes 5.0.1. Any exception, including one from a null result of getVersion, leaves
            // productVersion unchanged.
            String[] versionParts = DcmStub.getVersion().split(" ");
            productVersion = versionParts[versionParts.length - 1];
        } catch (Exception e) {
            // ignore exception
        }

        return String.format("%s %s (Console version: %s)", productName, productVersion, consoleVersion);
    }

    public static String getProductName() {
        return productName;
    }

    /**
     * Returns the default until contextInitialized has run, and the stub-derived value afterwards.
     */
    public static String getProductVersion() {
        return productVersion;
    }

    public static String getConsoleVersion() {
        return consoleVersion;
    }
}
