/*
 * Holds the collector's host, port and SQL-handling settings from a flat XML file whose root
 * element is agent-config, loaded and saved through the base persistence class. processXMLValue
 * sets each field by its exact element path, and the getters lock, call load() and return a field.
 * write emits the same five elements in a fixed order.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;

import org.xml.sax.Attributes;

public class CollectorConfiguration extends XMLFileBasedPersistentObject implements com.sydalia.javaperf.lib.config.CollectorConfiguration {
	
  /**
   * Element names used both to build parse paths such as /agent-config/host and to write elements,
   * so reading and writing stay in step when a name changes.
   */
  private static final String PORT = "port";

  private static final String HOST = "host";

  private static final String AGENT_CONFIG = "agent-config";
  
  private static final String COLLAPSE_SQL = "collapse-sql";
  
  private static final String REMOVE_SQL_CONSTANT = "removeSQLConstants";
  
  private static final String SQL_CONSTANT_TOKEN = "sqlConstantToken";

  protected File configFile;
  protected String name;
  protected String port;
  protected String collapseSql;
  /**
   * These defaults, false and ?, remain when their elements are absent from the file.
   */
  protected boolean removeSQLConstants = false;
  protected String sqlConstantToken = "?";
  
  public CollectorConfiguration(File configFile) throws PersistenceException {
    this.configFile = configFile;
  }

  /**
   * Uses collector.xml in the global config directory; for example, a directory /opt/cfg gives
   * /opt/cfg/collector.xml.
   */
  public CollectorConfiguration() {
    this(new File(ConfigManager.getGlobalConfigDirectoryName() + File.separator + "collector.xml"));
  }

  protected void write(XMLWriter writer) {
    writer.start(AGENT_CONFIG);
      writer.start(HOST);
	      // The host element holds the field called name.
	      writer.write(name);
      writer.end();

      writer.start(PORT);
	      // port is kept as text but written through Integer.parseInt, so it must hold a valid
	      // integer or write throws NumberFormatException.
	      writer.write(Integer.parseInt(port));
      writer.end();
      
      writer.start(COLLAPSE_SQL);
      	writer.write(collapseSql);
      writer.end();
      
      writer.start(REMOVE_SQL_CONSTANT);
      	writer.write(Boolean.toString(removeSQLConstants));
      writer.end();
      
      writer.start(SQL_CONSTANT_TOKEN);
      	writer.write(sqlConstantToken);
      writer.end();
    writer.end();
  }

  /* (non-Javadoc)
   * @see com.sydalia.javaperf.lib.config.CollectorConfiguration#getName()
   */
  public String getName() {
    try {
      lock();
      load();
      return name;
    } finally {
      unlock();
    }
  }

  /* (non-Javadoc)
   * @see com.sydalia.javaperf.lib.config.CollectorConfiguration#getPort()
   */
  public String getPort() {
    try {
      lock();
      load();
      return port;
    } finally {
      unlock();
    }
  }

  /* (non-Javadoc)
   * @see com.sydalia.javaperf.lib.config.CollectorConfiguration#getCollapseSql()
   */
  public String getCollapseSql() {
    try {
      lock();
      load();
      return collapseSql;
    } finally {
      unlock();
    }
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.javaperf.lib.config.CollectorConfiguration#getRemoveSQLConstants()
   */
  public boolean getRemoveSQLConstants() {
    try {
      lock();
      load();
      return removeSQLConstants;
    } finally {
      unlock();
    }
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.javaperf.lib.config.CollectorConfiguration#getSqlConstantToken()
   */
  public String getSqlConstantToken() {
    try {
      lock();
      load();
      return sqlConstantToken;
    } finally {
      unlock();
    }
  }

  protected File getFile() {
    return configFile;
  }

  protected void processXMLBegin() {
  }

  /**
   * Nothing is created per element, because the file has no nested sections.
   */
  protected void processXMLContext(String context, Attributes atts) {
  }

  protected void processXMLValue(String context, String value) {
    if (("/" + AGENT_CONFIG + "/" + HOST).equals(context)) {
      name = value;
    } else if (("/" + AGENT_CONFIG + "/" + PORT).equals(context)) {
      port = value;
    } else if (("/" + AGENT_CONFIG + "/" + COLLAPSE_SQL).equals(context)) {
      collapseSql = value;
    } else if (("/" + AGENT_CONFIG + "/" + REMOVE_SQL_CONSTANT).equals(context)) {
      // Only the text true, in any case, enables removal of SQL constants.
      removeSQLConstants = "true".equalsIgnoreCase(value);
    } else if (("/" + AGENT_CONFIG + "/" + SQL_CONSTANT_TOKEN).equals(context)) {
      sqlConstantToken = value;
    }

  }

  protected void processXMLEnd() {
  }
}
