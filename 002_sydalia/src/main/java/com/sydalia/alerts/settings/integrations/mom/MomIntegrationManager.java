package com.sydalia.alerts.settings.integrations.mom;

import com.sydalia.alerts.settings.registry.AlertsMOMSettingsRegistry;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.shared.util.logger.Logger;

/**
 * Singleton class to access the single MOMIntegrationManager object.
 * 
 * It tries to register to MOM only when the new MOM configuration is different from the one it is connected to,
 * or when it is not registered.
 */
public class MomIntegrationManager {
    private static Logger logger = Utils.getLogger();
    private static Object lock = new Object();
    /**
     * Created once. The productName of later getInstance calls is ignored, and getInstance()
     * returns null until getInstance(String) has run.
     */
    private static MomIntegrationManager m_instance = null;

    private AlertsMOMSettingsRegistry m_configuration = null;

    private MomConnector m_connector = null;
    /**
     * 0 means not registered and 1 means registered. Any other value is a failure code returned by
     * MomConnector.
     */
    private int m_registrationStatus = 0;
    private int m_insertionStatus = 0;

    private MomIntegrationManager(String productName) {
        // disable commons-logging output
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        // read settings from registry
        _init(productName);
    }

    public static MomIntegrationManager getInstance(String productName) {
        if (m_instance == null) {
            synchronized (lock) {
                if (m_instance == null) {
                    m_instance = new MomIntegrationManager(productName);
                }
            }
        }
        return m_instance;
    }

    public static MomIntegrationManager getInstance() {
        return m_instance;
    }

    public int getRegistrationStatus() {
        return m_registrationStatus;
    }

    public int getInsertionStatus() {
        return m_insertionStatus;
    }

    /**
     * Get the latest known configuration.
     */
    public AlertsMOMSettingsRegistry getConfiguration() {
        // if not registered, reload configuration from registry
        if (m_registrationStatus == 0) {
            return AlertsRegistry.getMOMSettings();
        } else {
            return m_configuration;
        }
    }

    /**
     * MOM insertion can run only if MOM is registered.
     */
    public boolean canRunInsertion() {
        if (getRegistrationStatus() == 1) {
            return true;
        }

        return false;
    }

    /**
     * Register to the MOM with the given parameters.
     * 
     * @param config - new Configuration
     * @return - 1, if registration was successful
     */
    public int setRegistration(AlertsMOMSettingsRegistry config) {
        // Uses the same lock as instance creation, so registrations are serialized.
        synchronized (lock) {
            // original status of registration
            int result = this.m_registrationStatus;
            // Any status other than 1 retries even with an unchanged configuration, so a failed
            // registration is attempted again on each call.
            if (config.equals(m_configuration) == false || this.m_registrationStatus != 1) {
                // new configuration
                if (m_configuration != null && this.m_registrationStatus != 0) {
                    // unregister from the old MOM only when we are already registered
                    logger.finer("Unregistering from old server: " + m_configuration);
                    // A status of 1 loaded from stored settings at startup has no GUID in the
                    // connector. Here unregister returns 0 without contacting the server, and the
                    // status becomes 0.
                    result = m_connector.unregister(m_configuration);
                    if (result != 1) {
                        this.m_registrationStatus = result;
                    } else {
                        this.m_registrationStatus = 0;
                    }
                }

                // new MOM settings - register to this new MOM.
                logger.finer("Registering to new server: " + config);
                // Registration runs even when unregistering failed, and its result replaces the
                // unregister status.
                result = m_connector.register(config);
                // The result is written into the caller's configuration before that configuration
                // is stored.
                config.setStatus(result);
                if (result != 1) {
                    logger
                            .warning(
                                    "1002934",
                                    "Unable to register Inform Alerts to the MOM server.\nFor details, refer to the Inform Alerts FocalPoint log files. ",
                                    new Object[0]);
                }

                // remember registration status
                this.m_registrationStatus = result;
                // clear insertion status - everytime
                this.m_insertionStatus = 0;

                // remember configuration
                this.m_configuration = (AlertsMOMSettingsRegistry) config.clone();
            }
            // Either the register result, or the current status when no change was needed.
            return result;
        }
    }

    /**
     * Initialize object MOM Integration.
     */
    private void _init(String productName) {

        // get configuration from registry
        AlertsMOMSettingsRegistry configuration = AlertsRegistry.getMOMSettings();

        // create MOM connector
        m_connector = new MomConnector(configuration);
        // starting status from the MOM settings, not from connection.
        m_registrationStatus = configuration.getStatus();
        // The registration status comes from the stored settings, so the manager can report 1
        // without having contacted the server in this process.
        m_insertionStatus = 0;

        // store configuration locally
        m_configuration = (AlertsMOMSettingsRegistry) configuration.clone();

        logger.finer("MomIntegrationManager was initialized with configuration " + configuration
                + "\nRegistration status: " + " " + this.m_registrationStatus);
    }
}
