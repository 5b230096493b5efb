/*
 * Builds request messages for one technology and instance under a base folder and sends them
 * through a ThinClient. The constructor resolves the folder and instance name, falling back to
 * mandatory system properties, and sets up the logger. It then runs init, which reads system
 * properties, writes JVM data and loads host, port, key store details, passwords, a persisted
 * unique id and application and tier settings from files under the folder. init also runs an OS
 * detection script, creates the client and loads the time offset. Each sendData call adds a
 * headers child describing this client to the caller's element and hands it to the client;
 * failures are logged, not thrown.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerApi;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.infra.thin.core.data.ThinDataElement;
import com.sydalia.infra.thin.core.data.ThinTablesManager;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.thin.InterfaceThinLogger;
import com.sydalia.shared.util.thin.InterfaceThinProducer;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;
import com.sydalia.shared.util.time.I3Time;

import java.io.File;
import java.net.Proxy;
import java.util.Random;

/**
 * producer of data for thin client send
 */
public class ThinProducer implements InterfaceThinProducer {

  /**
   * Every PROPERTY_ constant below is a JVM system property name built on this prefix and read
   * through getProperty; ThinService.main also sets PROPERTY_FOLDER.
   */
  private static final String PREFIX = "PRECISE_SSL_";

  public final static String PROPERTY_FOLDER = PREFIX + "FOLDER";
  public final static String PROPERTY_HOST = PREFIX + "HOST";
  public final static String PROPERTY_INSTANCE = PREFIX + "INSTANCE";
  public final static String PROPERTY_APPLICATION = PREFIX + "APPLICATION";
  public final static String PROPERTY_TIER = PREFIX + "TIER";
  public final static String PROPERTY_STORE_CLIENT_PATH = PREFIX + "STORE_CLIENT_PATH";
  public final static String PROPERTY_STORE_CLIENT_TYPE = PREFIX + "STORE_CLIENT_TYPE";
  public final static String PROPERTY_STORE_CLIENT_CLEAR_PASSWORD = PREFIX + "STORE_CLIENT_PASSWORD";
  public final static String PROPERTY_STORE_LISTENER_PATH = PREFIX + "STORE_LISTENER_PATH";
  public final static String PROPERTY_STORE_LISTENER_TYPE = PREFIX + "STORE_LISTENER_TYPE";
  public final static String PROPERTY_STORE_LISTENER_CLEAR_PASSWORD = PREFIX + "STORE_LISTENER_PASSWORD";
  public final static String PROPERTY_PROXY_HOST = PREFIX + "PROXY_HOST";
  public final static String PROPERTY_PROXY_PORT = PREFIX + "PROXY_PORT";
  public final static String PROPERTY_PROXY_PROTOCOL = PREFIX + "PROXY_PROTOCOL";

  /**
   * Maps a 4-bit value 0..15 to its upper-case hex digit for bytesToHex.
   */
  protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  private InterfaceThinLogger m_logger;
  private String m_technology;
  private String m_host;
  private int m_port;
  private String m_localhost;
  private String m_folder;
  private String m_instance;
  private String m_node;
  private ThinClient m_client;
  private String m_storeClientClearPassword;
  private String m_storeClientPath;
  private String m_storeClientType;
  private String m_storeListenerClearPassword;
  private String m_storeListenerPath;
  private String m_storeListenerType;
  /**
   * False until the first send that returns without throwing; while false, every request carries
   * the "restart" header.
   */
  private boolean m_firstSendDone;
  private String m_proxyHost;
  /**
   * Read from unique_id.txt in the instance var folder, or generated and written there, so the
   * same id is sent across restarts.
   */
  private String m_uniqueId;
  private Integer m_proxyPort;
  private String m_proxyProtocol;
  private String m_application;
  private String m_tier;
  /**
   * Output of the OS detection script, or null when the script failed, in which case the
   * "get-os-data" header is left out.
   */
  private String m_getOsData;


  /**
   * A null folder or instance name is read from the matching system property, which must then be
   * set or an InfraException is thrown. The logger folder is set before the logger is obtained,
   * and init runs last because it logs and builds paths from m_folder and m_instance.
   */
  public ThinProducer(String technology, String folder, String instanceName) throws PssInternalException {
    m_technology = technology;
    m_firstSendDone = false;
    if (folder == null) {
      m_folder = getProperty(PROPERTY_FOLDER, true);
    } else {
      m_folder = folder;
    }
    if (instanceName == null) {
      m_instance = getProperty(PROPERTY_INSTANCE, true);
    } else {
      m_instance = instanceName;
    }
    ThinClientLoggerApi.setFolder(m_folder);
    m_logger = ThinClientLoggerInfra.getLogger(m_technology, m_instance);
    m_logger.fine("logger loaded");

    init();
  }


  public InterfaceThinDataElement createDataElement() {
    return new ThinDataElement();
  }


  public InterfaceThinTablesManager createTableManager() {
    return new ThinTablesManager();
  }


  /**
   * Produces two upper-case hex digits per byte, high nibble first, so the result is twice the
   * array length. Example: byte -81 (0xAF) masks to 175; 175 >>> 4 = 10 gives 'A' and 175 & 0x0F =
   * 15 gives 'F', so the result is "AF".
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // The & 0xFF turns a negative byte into 0..255; without it, v >>> 4 of a negative int would
      // index far past the 16-entry table.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }


  /**
   * send method with buffer, the buffer is sent hex encoded as the "data" property
   * of a new data element
   * @param requestType type of the request
   * @param applicationVersion version of the request type
   * @param buffer data to send
   */
  public void sendData(String requestType, String applicationVersion, byte[] buffer) {
    // A null buffer makes bytesToHex throw. That is caught below and only logged, like any failure
    // of the inner sendData. An empty buffer sends an empty "data" value.
    try {
      InterfaceThinDataElement element = createDataElement();
      String hex = bytesToHex(buffer);
      element.setProperty("data", hex);
      sendData(requestType, applicationVersion, element);
    } catch (Throwable ee) {
      m_logger.severe(ee, "send failed");
    }
  }


  /**
   * Null arguments raise InfraException, which the catch turns into a log entry, so callers never
   * see an exception and cannot tell from the call whether anything was sent.
   */
  public void sendData(String requestType, String applicationVersion, InterfaceThinDataElement element) {
    try {
      String suffix = m_technology;
      String varFolder = ThinConsts.getVarFolder(m_instance, suffix);
      // The uninstall marker is checked on each send, so creating it stops later sends silently
      // without rebuilding the producer.
      File file = new File(m_folder + "/" + varFolder + "uninstalled.ind");
      if (file.exists()) return;

      if (requestType == null) {
        throw new InfraException(null, "request type is null");
      } else if (applicationVersion == null) {
        throw new InfraException(null, "version is null");
      } else if (element == null) {
        throw new InfraException(null, "data is null");
      }

      InterfaceThinDataElement root = createRootElement(requestType, applicationVersion, element);
      m_client.send(this, 30000, root);
      // Set only after send returns without throwing, so the restart header keeps going out until
      // one send succeeds.
      m_firstSendDone = true;
    } catch (Throwable ee) {
      m_logger.severe(ee, "send failed");
    }
  }


  /**
   * add the headers child with the client details to the given element
   * @return the given element
   * @throws PssInternalException
   */
  private InterfaceThinDataElement createRootElement(String requestType, String applicationVersion, InterfaceThinDataElement root) throws PssInternalException {
    // Adds the headers child to the given element itself and returns that same element, so the
    // caller's element is changed. Optional values (application, tier, OS data, node) are written
    // only when non-null, and "restart" is set to true only before the first successful send.
    InterfaceThinDataElement headers;
    headers = root.addChild("headers");

    //set the client location
    headers.setProperty("folder", new File(m_folder).getAbsolutePath());
    headers.setProperty("server", m_localhost);
    headers.setProperty("instance", m_instance);
    headers.setProperty("unique-id", m_uniqueId);
    if (m_application != null) headers.setProperty("application", m_application);
    if (m_tier != null) headers.setProperty("tier", m_tier);
    if (m_getOsData != null) headers.setProperty("get-os-data", m_getOsData);
    headers.setProperty("type", requestType);
    headers.setProperty("technology", m_technology);
    headers.setProperty("type-version", applicationVersion);

    if (m_node != null) headers.setProperty("node", m_node);
    if (!m_firstSendDone) headers.setProperty("restart", true);
    return root;
  }


  private void init() throws PssInternalException {
    // load some details
    loadPropertiesGeneral();//must be before loadSettings
    // Writes JVM data to properties.out in the var folder before any settings file is read, so it
    // is written even if a later step fails.
    saveProperties();
    // Store properties must be read before loadSettingsFiles, which falls back to the encrypted
    // password file only when the listener password property is absent.
    loadPropertiesStores();
    m_logger.fine("properties loaded");

    // Both key store files, default or configured, must exist and be readable, or construction
    // fails with InfraException.
    checkFile(m_storeClientPath, true);//required
    checkFile(m_storeListenerPath, true);//required

    loadSettingsFiles();
    getOs();

    // save details
    if (m_localhost == null) m_localhost = IpUtil.getLocalHostName();

    // The client is created only after host, port, stores, passwords and proxy settings are all
    // resolved.
    m_client= new ThinClient(m_host, m_port, m_folder, m_storeClientPath,
      m_storeClientClearPassword, m_storeClientType, m_storeListenerPath,
      m_storeListenerClearPassword, m_storeListenerType, m_proxyHost, m_proxyPort, m_proxyProtocol);

    initCommonTime();
  }


  /**
   * Creates time_offset.txt containing "0" when it is missing, then reads it back as a long and
   * passes it to I3Time. Content that is not a whole number makes Long.parseLong throw
   * NumberFormatException, which is not a PssInternalException. Each call rereads the file.
   */
  public void initCommonTime() throws PssInternalException {
    // check the time and create file if it does not exists
    String path = m_folder + "/" + ThinConsts.getVarFolder(m_instance, m_technology) + "time_offset.txt";
    if (!new File(path).exists()) new EnhancedFile(path).createWithData("0");
    long offset = loadInstanceFileAsLong("time_offset.txt");
    I3Time.updateThinOffestCache(offset);
  }


  /**
   * Runs the psin_getos script under infra/bin relative to the base folder, with the extension
   * chosen by LocalOsDetails, and keeps all its output. Only PssInternalException is caught; it
   * leaves m_getOsData null and construction continues.
   */
  private void getOs() {
    m_getOsData = null;
    try {
      LocalOsDetails lod = new LocalOsDetails();
      // file extension
      String command = "infra" + File.separator + "bin" + File.separator + "psin_getos." + lod.getScriptExtension();
      command += " -noread";
      Command cmd = new Command(command);
      cmd.setWorkingFolder(m_folder);
      cmd.run();
      cmd.waitForCompletion();
      m_getOsData = cmd.getAllResult();
    } catch (PssInternalException e) {
      m_logger.warn(e, "get os failed ignoring and continue");
    }
  }


  private void saveProperties() throws PssInternalException {
    StringBuffer data = new StringBuffer();
    ThinSupport.addJvmData(data);

    String output = m_folder + "/" + ThinConsts.getVarFolder(m_instance, m_technology) + "properties.out";
    new EnhancedFile(output).createWithData(data.toString());
  }


  /**
   * All of these are optional and stay null when unset, except the proxy protocol, which defaults
   * to the name of Proxy.Type.SOCKS ("SOCKS"). A proxy port that is not a number throws
   * NumberFormatException from getPropertyInteger.
   */
  private void loadPropertiesGeneral() throws PssInternalException {
    m_localhost = getProperty(PROPERTY_HOST, false);
    m_application = getProperty(PROPERTY_APPLICATION, false);
    m_tier = getProperty(PROPERTY_TIER, false);
    m_proxyHost = getProperty(PROPERTY_PROXY_HOST, false);
    m_proxyPort = getPropertyInteger(PROPERTY_PROXY_PORT, false);
    m_proxyProtocol = getProperty(PROPERTY_PROXY_PROTOCOL, Proxy.Type.SOCKS.toString());
  }


  /**
   * Store paths default to etc/client.ks and etc/listener.ks under the base folder, and store
   * types default to JKS. Unset passwords stay null here and are filled by loadSettingsFiles.
   */
  private void loadPropertiesStores() throws PssInternalException {
    // get stores info
    String defaultStoreClientPath = m_folder + "/" + "etc/client.ks";
    m_storeClientPath = getProperty(PROPERTY_STORE_CLIENT_PATH, defaultStoreClientPath);
    m_storeClientType = getProperty(PROPERTY_STORE_CLIENT_TYPE, "JKS");
    m_storeClientClearPassword = getProperty(PROPERTY_STORE_CLIENT_CLEAR_PASSWORD, false);
    String defaultStoreListenerPath = m_folder + "/" + "etc/listener.ks";
    m_storeListenerPath = getProperty(PROPERTY_STORE_LISTENER_PATH, defaultStoreListenerPath);
    m_storeListenerType = getProperty(PROPERTY_STORE_LISTENER_TYPE, "JKS");
    m_storeListenerClearPassword = getProperty(PROPERTY_STORE_LISTENER_CLEAR_PASSWORD, false);
  }


  /**
   * Returns null when the property is unset and not mandatory.
   */
  private Integer getPropertyInteger(String name, boolean mandatory) throws PssInternalException {
    String value = getProperty(name, mandatory);
    if (value == null) return null;
    return new Integer(value);
  }


  /**
   * Reads JVM system properties only, not environment variables.
   */
  private String getProperty(String name, boolean mandatory) throws PssInternalException {
    String value = System.getProperty(name);
    if (mandatory && (value == null)) throw new InfraException(null, "property "+name+" must be configured");
    return value;
  }


  /**
   * Calls with a String second argument resolve to this overload and apply the default; calls with
   * true or false use the overload above.
   */
  private String getProperty(String name, String defaultValue) throws PssInternalException {
    String value = getProperty(name, false);
    if (value == null) return defaultValue;
    return value;
  }


  /**
   * load settings related files
   */
  private void loadSettingsFiles() throws PssInternalException {
    // The host and port files are mandatory and trimmed, so a trailing newline does not break
    // Integer.parseInt; a non-numeric port throws NumberFormatException.
    m_host = loadFile("etc/ssl_host.txt", true, true);
    String port = loadFile("etc/ssl_port.txt", true, true);
    m_port = Integer.parseInt(port);

    // The key file must exist even when both passwords come from properties, because ThinEncrypt
    // is always built.
    String aesKeyFile = m_folder + "/" + "etc/key.aes";
    checkFile(aesKeyFile, true);//required
    ThinEncrypt encrypt = new ThinEncrypt(aesKeyFile);
    if (m_storeListenerClearPassword == null) { // clear password still not loaded
      // Read without trimming, unlike the host and port files.
      String storeEncryptedPassword = loadFile("etc/store.aes", true, false);//required
      m_storeListenerClearPassword = encrypt.decrypt(storeEncryptedPassword);
    }
    // Client password precedence is its own property, then the listener password. Example: with
    // neither password property set, both passwords end up as the decrypted content of store.aes.
    if (m_storeClientClearPassword == null) { // clear password still not loaded
      m_storeClientClearPassword = m_storeListenerClearPassword;
    }
    loadUniqueId();
    loadSettingsFilesStandard();
  }


  /**
   * The id file is optional. If it is missing, a new id is built from the current time in
   * milliseconds, an underscore and the absolute value of a random long, then written so later
   * runs reuse it. The path stays relative here because loadFile prefixes the base folder.
   */
  private void loadUniqueId() throws PssInternalException {
    String path = ThinConsts.getVarFolder(m_instance, m_technology) + "unique_id.txt";
    m_uniqueId = loadFile(path, false, true);
    if (m_uniqueId != null) return;

    // let's create one
    m_uniqueId = System.currentTimeMillis() + "_" + Math.abs((new Random()).nextLong());
    new EnhancedFile(m_folder + "/" + path).createWithData(m_uniqueId);
  }


  public String getUniqueId() {
    return m_uniqueId;
  }


  /**
   * load settings related files
   */
  private void loadSettingsFilesStandard() throws PssInternalException {
    // Application precedence is system property, then application.txt in the instance var folder,
    // then etc/application.txt; tier is property, then etc/tier.txt. Every file is optional, so a
    // value may stay null and its header is then omitted.
    if (m_application == null) {
      String path = ThinConsts.getVarFolder(m_instance, m_technology) + "application.txt";
      m_application = loadFile(path, false, true);
    }
    if (m_application == null) m_application = loadFile("etc/application.txt", false, true);
    if (m_tier == null) m_tier = loadFile("etc/tier.txt", false, true);
  }


  /**
   * load a data from file under the instance
   * @param fileName file name under the instance var folder
   * @return return the content
   */
  private long loadInstanceFileAsLong(String fileName) throws PssInternalException {
    // The file is mandatory: a missing file throws InfraException and non-numeric content throws
    // NumberFormatException.
    String result = loadInstanceFile(fileName);
    return Long.parseLong(result);
  }


  /**
   * load a string data from file under the instance
   * @param fileName file name under the instance var folder
   * @return return the content
   */
  private String loadInstanceFile(String fileName) throws PssInternalException {
    String path = ThinConsts.getVarFolder(m_instance, m_technology) + fileName;
    String result = loadFile(path, true, true);
    return result;
  }


  /**
   * load a string data from file
   * @param name file name under the folder
   * @return return null if there is a file missing otherwise the content
   */
  private String loadFile(String name, boolean mandatory, boolean trim) throws PssInternalException {
    // Returns null only when the file is missing and not mandatory; a missing mandatory file or
    // any unreadable file throws InfraException from checkFile. The loaded content is logged at
    // fine level.
    String value;

    String file = m_folder + "/" + name;
    m_logger.fine("loading file (" + file + ")");
    if (!checkFile(file, mandatory)) return null;
    value = (new EnhancedFile(file)).getAllData();
    if (trim) value = value.trim();
    m_logger.fine("data is (" + value + ")");
    return value;
  }


  /**
   * Returns false only for a missing optional file; an existing file that cannot be read throws
   * even when it is optional.
   */
  private boolean checkFile(String path, boolean mandatory) throws PssInternalException {
    File file = new File(path);
    if (!file.exists()) {
      if (!mandatory) return false;
      throw new InfraException(null, "file " + path + " is missing");
    }
    if (!file.canRead()) throw new InfraException(null, "file " + path + " cannot be read, check permissions");
    return true;
  }


  public String getFolder() {
    return m_folder;
  }


  public String getInstance() {
    return m_instance;
  }


  public ThinClient getClient() {
    return m_client;
  }


  public InterfaceThinLogger getLogger() {
    return m_logger;
  }


  public Integer getInstanceId() throws PssInternalException {
    return m_client.getInstanceId();
  }


  /**
   * Sends an empty "data-install" request at version 1.0 and returns true only when the client
   * then reports a non-null instance id. Because sendData logs rather than throws, a failed send
   * shows up here only through that id.
   */
  public boolean installAndWait() throws PssInternalException {
    InterfaceThinDataElement data =  createDataElement();
    sendData("data-install", "1.0", data);
    if (getInstanceId() == null) return false;
    return true;
  }

}
