package com.sydalia.pulse.pulsefocal.action.mom;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Calendar;

import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.AlertInsert;

public class MomIntegrationManager {
  /**
   * The default MOM transport port number.
   */
  private static int DEFAULT_PORT = 1271;
  private static LogServices rLogger = FocalController.rLogger;

  /**
   * Reference to the singleton instance
   */
  private static MomIntegrationManager m_instance = null;

  /**
   * Lock object used to synchronize access. This will allow only one thread to
   * access at a time the MOM integration system.
   */
  private static Object lock = new Object();

  /**
   * The current configuration used by Alerts when performing any
   * integration-operation with MOM.
   */
  private MomConfig m_configuration = null;

  /**
   * Reference to the connector implementation, used to perform the real
   * integration with MOM.
   */
  private MomConnector m_connector = null;

  /**
   * Stores the current registration/unregistration status (1 = registered,
   * 0 = unregistered).
   */
  private int m_registrationStatus = 0;

  /**
   * Stores the status of the last insert-alert operation.
   */
  private int m_insertionStatus = 0;

  private String m_product_id;

  /**
   * Creates the singleton instance, and gets the product-id used to locate the
   * MOM configuration in the registry.
   * 
   * @param product_id
   *          The product id used to reflect the current product when getting
   *          and setting registry parameters.
   */
  private MomIntegrationManager(String product_id) {
    // Routes commons-logging to its no-op logger for the whole JVM, not just this class, before
    // any connector is created.
    System.setProperty("org.apache.commons.logging.Log",
        "org.apache.commons.logging.impl.NoOpLog");
    // Reads the registry and builds the connector, so every instance has a non-null configuration
    // and connector once it returns.
    _init(product_id);
  }

  /**
   * <p>
   * Returns a singleton instance of the MomIntegrationManager.
   * </p>
   * <p>
   * Since this instance is a singleton, any calls to this method after the
   * first creation will return the previous instance, so the product_id
   * parameter will be ignored for those calls.
   * </p>
   * 
   * @param product_id
   *          The product id used to reflect the current product when getting
   *          and setting registry parameters.
   *          
   * @return Reference to the singleton MomIntegrationManager
   */
  public static MomIntegrationManager getInstance(String product_id) {
    // Double-checked creation: only the first caller's product_id is used; later calls get the
    // same instance whatever id they pass.
    if (m_instance == null) {
      synchronized (lock) {
        if (m_instance == null)
          m_instance = new MomIntegrationManager(product_id);
      }
    }
    return m_instance;
  }

  /**
   * <p>
   * Returns the singleton instance, or null if the creation of the instance was
   * not performed prior to this call.
   * </p>
   * 
   * @return The singleton instance or null.
   */
  public static MomIntegrationManager getInstance() {
    return m_instance;
  }

  /**
   * Returns the current registration status.
   * 
   * @return The registration status (1 = registered, 0 = unregistered, any
   *         other value is an error status).
   */
  public int getRegistrationStatus() {
    return m_registrationStatus;
  }

  /**
   * Returns the current insertion status.
   * 
   * @return The status of the last insertion (1 = ok, 0 = not registered, any
   *         other value is an error status).
   */
  public int getInsertionStatus() {
    return m_insertionStatus;
  }

  /**
   * Returns the current configuration. This configuration is the one that is
   * currently used by the class to perform any subsequent operation of
   * insert/unregister.
   * 
   * @return An object containing the current configuration, or an empty one if
   *         not registered.
   */
  public MomConfig getConfiguration() {
    if (m_registrationStatus == 0)
      return new MomConfig();
    return m_configuration;
  }

  /**
   * Returns true if the module can run data to MOM. To check if the data was
   * actually delivered to MOM, check the return value from
   * {@link MomIntegrationManager#insertAlert(AlertInsert)}.
   * 
   * @return True if Alerts is registered to MOM and will run the Insertion
   *         operation. If this value is false, any calls to
   *         <code>insertAlert()</code> will be ignored.
   */
  public boolean canRunInsertion() {
    return (getRegistrationStatus() == 1);
  }


  /**
   * <p>
   * This method sets the Alerts registration using the values specified in the
   * config parameter.
   * </p>
   * <p>
   * If current configuration is equal to the new one and the status is
   * registered, no action will be performed, and the current status will be
   * returned.
   * </p>
   * 
   * @param config  
   *          Contains all the parameters related to this operation. If this
   *          parameter is null, this method will unregister Alerts from MOM, if
   *          the current registration status is not unregistered.
   * 
   * @return The resulting registration status.
   */
  public int setRegistration(MomConfig config) {
    synchronized (lock) {
      // If nothing is done (same config while registered), the current status is returned
      // unchanged.
      int returnStatus = m_registrationStatus;
      // Already registered with the same configuration: nothing to do.
      if (m_registrationStatus != 1 || config == null || !config.equals(m_configuration)) {
        // Unregisters whenever the status is anything but 0, including error codes, so a failed
        // earlier registration still triggers an unregister attempt.
        if (m_configuration != null && m_registrationStatus != 0) {
          rLogger.finer("3590027: Unregistering from old server: " + m_configuration);
          returnStatus = m_connector.unregister(m_configuration);
          // A non-1 unregister result is kept as the status, so an error code survives when config
          // is null.
          if (returnStatus != 1) {
            m_registrationStatus = returnStatus;
          } else {
            m_registrationStatus = 0;
            returnStatus = 0;
            m_configuration.setStatus(0);
            saveConfigurationInRegistry(m_configuration);
          }
        }
        if (config != null) {
          rLogger.finer("3590028: Registering to new server: " + config);

          // Keep the current forwardee name for the new configuration.
          config.setForwardeeName(m_configuration.getForwardeeName());
          returnStatus = m_connector.register(config);
          config.setStatus(returnStatus);
          if (returnStatus != 1)
            rLogger.log(2, "3590034");

          // The status is written to the new config before saving, so the registry records the
          // register result, including failures.
          saveConfigurationInRegistry(config);

          m_registrationStatus = returnStatus;
          m_insertionStatus = 0;
          // Stores a clone, so later changes the caller makes to config do not alter the
          // configuration in use.
          m_configuration = (MomConfig) config.clone();
        }
      }
      return returnStatus;
    }
  }

  /**
   * <p>
   * Sets the current configuration that will be used by the integration
   * module, and writes all the parameters to the registry.
   * </p>
   */
  public void setConfiguration(MomConfig config) {
    // Runs outside the lock, unlike setRegistration and insertAlert. The given object is kept as
    // is, not cloned, and no register call is made; only the connector parameters change.
    m_registrationStatus = config.getStatus();
    m_insertionStatus = 0;
    m_configuration = config;
    m_connector.setParameters(config);
    saveConfigurationInRegistry(config);
  }

  /**
   * <p>
   * Updates the Alerts local registry with the values contained in the config
   * parameter.
   * </p>
   * 
   * @param config Contains all the parameters related to this operation. All
   * parameters in this structure will be saved in the registry.
   */
  private void saveConfigurationInRegistry(MomConfig config) {
    synchronized (lock) {
      setProductRegistryParam("server", config.getServerName());
      setProductRegistryParam("port", String.valueOf(config.getServerPort()));
      setProductRegistryParam("domain", config.getServerDomain());
      setProductRegistryParam("user", config.getUserName());
      setProductRegistryParam("password", config.getUserPassword());
      setProductRegistryParam("status", String.valueOf(config.getStatus()));
      // String.valueOf turns a null forwardee into the text "null".
      setProductRegistryParam("forwardee", String.valueOf(config.getForwardeeName()));
      // A guid is kept only while registered (status 1). Any other status clears it, so a stale
      // guid is not reloaded on startup.
      if (config.getStatus() == 1) {
        setProductRegistryParam("guid", config.getGuid());
      } else {
        setProductRegistryParam("guid", "");
      }
    }
  }

  /**
   * <p>
   * This method performs the insertion of a MOM alert. The alert contains all
   * the required parameters to perform the operation.
   * </p>
   * <p>
   * If canRunInsertion() returns false, this method will do nothing.
   * </p>
   * 
   * @param alert The alert structure containing all required parameters by MOM.
   * 
   * @return The insertion status (1 = ok, 0 = not registered, any other value
   *         is an error status).
   */
  public int insertAlert(AlertInsert alert) {
    synchronized (lock) {
      // Reports 0 (not registered) whenever the status is anything other than 1.
      if (!canRunInsertion()) {
        if (rLogger.finerActive())
          rLogger.finer("3590033: InsertAlert was not performed "
              + "because Alerts is not registered properly to MOM.");
        m_insertionStatus = 0;
        return m_insertionStatus;
      }

      // If the alert or the configuration are null, display message.
      if (alert == null || m_configuration == null) {
        if (rLogger.finerActive())
          rLogger.finer("3590033: InsertAlert was not performed "
              + "because one of the parameters was null.");
        // Returns the previous insertion status unchanged instead of a new code.
        return m_insertionStatus;
      }

      // The owner, domain and raise time are always overwritten from the current configuration,
      // replacing any values the caller set.
      alert.setOwnerName(m_configuration.getForwardeeName());
      alert.setComputerDomain(m_configuration.getServerDomain());
      alert.setTimeRaised(Calendar.getInstance());

      int rc = m_connector.insertAlert(m_configuration, alert);
      // Logs only on a change of result. A recovery message is written only when moving from an
      // error (not 0) to 1; every move into a non-1 value logs an error.
      if (rc != m_insertionStatus) {
        if (rc == 1 && m_insertionStatus != 0)
          rLogger.log(3, "3590025");
        if (rc != 1) {
          rLogger.log(2, "3590026");
        }
      }
      m_insertionStatus = rc;
      return m_insertionStatus;
    }
  }

  /**
   * <P>
   * Sets the parameter in the registry, specified by the key and value.
   * </P>
   * 
   * @param key The key in the registry relative to the path mom.
   * 
   * @param value The value that will be set.
   */
  private void setProductRegistryParam(String key, String value) {
    // Values go under a per-product branch keyed by the lower-cased product id set in _init.
    String path = "registry/products/alerts/mom/" + m_product_id + "/";
    try {
      Util.setExternalParam(path, key, value);
    } catch (PssException pssEx) {
      // A failure is logged and then ignored, so the remaining keys are still written.
      rLogger.log(2, "3590038", pssEx);
      if (rLogger.finerActive())
        rLogger.finer("3590038: Failed setting key " + path + key + " to value " + value + ".");
    }
  }

  /**
   * <p>
   * Loads the current registration configuration from the registry. The
   * product values are read from the product branch, while the rule guid and
   * the timeouts are read from the global branch.
   * </p>
   */
  private void _init(String product_id) {
    // Lower-cased so that reads here and writes in setProductRegistryParam use the same branch
    // whatever case the caller uses.
    m_product_id = EnhancedString.lower(product_id);
    // Rule guid and timeouts are shared by all products and are only read here, never saved back.
    String configPath = "registry/products/alerts/mom/global/";
    String path = "registry/products/alerts/mom/" + m_product_id + "/";
    
    MomConfig config = new MomConfig();
    config.setServerName(Util.getExternalParam(path, "server", ""));
    config.setForwardeeName(Util.getExternalParam(path, "forwardee", ""));
    config.setServerDomain(Util.getExternalParam(path, "domain", ""));
    config.setServerPort(Util.getExternalIntParam(path, "port", DEFAULT_PORT));
    config.setUserName(Util.getExternalParam(path, "user", ""));
    config.setUserPassword(Util.getExternalParam(path, "password", ""));
    // A missing status defaults to 0 (unregistered), so a fresh install starts with insertion
    // disabled.
    config.setStatus(Util.getExternalIntParam(path, "status",
        0));
    config.setGuid(Util.getExternalParam(path, "guid", ""));
    config.setRuleGuid(Util.getExternalParam(configPath, "rule-guid", ""));
    config
        .setInsertionTimeout(Util.getExternalIntParam(configPath,
            "insertion-timeout", 0));
    config.setRegistrationTimeout(Util.getExternalIntParam(configPath,
        "registration-timeout", 0));

    m_connector = new MomConnector(config);
    // The persisted status is trusted as is; the connector is not re-registered at startup.
    m_registrationStatus = config.getStatus();
    m_insertionStatus = 0;
    m_configuration = config;
    if (rLogger.finerActive())
      rLogger.finer("3590032: MomIntegrationManager was initialized with configuration " + config
          + "\nRegistration status:  " + m_registrationStatus);      
  }
}
