package com.sydalia.infra.communication.services;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * helper class which is the server class of the listener
 * 
 */
public class ListenerIdCheck implements ServerClassInterface
{
	/**
	 * Element names shared by toXml, which writes the response, and init, which reads it on the
	 * requesting side.
	 */
	private static final String VERSION = "build-version";
	private static final String FOLDER = "folder";
	private static final String IS_JAVA = "is-java";
	
	
	private static final String CRYPT_ID = "crypt-id";
  /**
   * Service identification
   */
  public static final String SERVICE_ID = "in-check-listener-id";
  /**
   * name of the server we can talking to
   */
  private String m_serverFullName;
  /**
   * port of the server we can talking to
   */
  private int m_serverPort;
  /**
   * is listener in i3fp (only one i3fp) or in separate ba
   */
  private boolean m_isI3fp;
  
  /**
   * is server java based
   */
  private boolean m_isJava;  
  /**
   * version of listener
   */
  private String m_version;
  /**
   * configuration data, when not in i3fp
   */
  private SiteConfiguration m_configuration;
  /**
   * The remote folder
   */
  private String m_folder;
  
  /**
   * Reported by the server side from CryptStreamFactory and read back by init. It stays null if
   * the response lacks the element.
   */
  private String m_cryptId;

  /**
   * ctor for server class
   */
  public ListenerIdCheck() throws PssInternalException
  {
    // The no-arg constructor describes the local listener when it serves the check request. The
    // server name and port stay unset.
    m_isI3fp = CommunicationForI3FP.inI3FP;
    EnhancedFile f = new EnhancedFile(CommunicationRootFolder.getFullPath("distribution/version/psin_version_ba.txt"));
    m_version = f.getAllData();
    try
    {
    	m_configuration = new SiteConfiguration();
      m_configuration.load();
    }
    catch (PssInternalException e)
    {
      // Without a loadable site configuration, toXml writes an empty no-i3fp element in place of
      // the configuration map.
      m_configuration = null;
    }
    m_folder = CommunicationRootFolder.getRootFolder();
    m_cryptId = CryptStreamFactory.getInstance().getCryptId();
  }

  /**
   * Constructor to come from the requestor
   * 
   * @param serverFullName Name of the server we can to
   * @param port communication port gived in request
   * @throws PssInternalException error in the check request
   */
  public ListenerIdCheck(String serverFullName, int port) throws PssInternalException
  {
    m_serverFullName = serverFullName;
    m_serverPort = port;
    // Create xml with checking request
    Document request = new Document(new Element("request").setAttribute("id", "check"));
    // Get client to send with
    ClientData data = new ClientData(request);
    ClientRequestor requestor = new ClientRequestor(SERVICE_ID, serverFullName, port);
    // Allows up to 300000 ms (5 minutes) for the remote check to answer.
    requestor.setTimeout(300000);
    // check doesn't necessarily require an encrypted stream
    requestor.setEncrypt(false);
    // send data and get respnse
    data = requestor.sendAndReceive(data);
    // init with response
    init(data.getReturnedInputStream());
  }

  /**
   * Init the instance with input stream with response parms
   * 
   * @param in The response input stream
   * @throws PssInternalException xml builer errors
   */
  private void init(InputStream in) throws PssInternalException
  {
    // Get root for response xml
    Element root = new XmlBuilderTraced(in).getRoot();
    // set parms in instance
    m_version = root.getChildText(VERSION);
    m_folder = root.getChildText(FOLDER);
    // An absent is-java element reads as false.
    m_isJava = XmlUtility.getChildTextAsBooleanWithDefault(root, IS_JAVA, false);
    
    String isI3fp = root.getChildText("is-i3fp");
    // The response must contain is-i3fp. Only the exact text "1" means I3FP; "0" or any other
    // value means a separate listener.
    if(isI3fp.equals("1"))
    {
      m_isI3fp = true;
    }
    else
    {
      m_isI3fp = false;
    }
    m_cryptId = root.getChildText(CRYPT_ID); 
  }

  /**
   * Convert to response xml object
   * 
   * @return The result xml xml object
   * @throws PssInternalException Exception in xml creation
   */
  public Element toXml() throws PssInternalException
  {
    Element result = new Element("response");
    // add OK indication to xml
    result.addContent(UiMessageXml.toXml(new UiMessage(0), "error"));
    // Add I3FP indication
    String isI3FP;
    if(m_isI3fp)
    {
      isI3FP = "1";
    }
    else
    {
      isI3FP = "0";
    }
    result.addContent(new Element("is-i3fp").setText(isI3FP));
    // This class always reports true, because the responder running this code is Java.
    result.addContent(new Element(IS_JAVA).setText("true")); // always java here
    result.addContent(new Element(VERSION).setText(m_version));
    if(m_configuration == null)
    {
      result.addContent(new Element("no-i3fp"));
    }
    else
    {
      // Add map of site configuration
      result.addContent(m_configuration.toXml());
    }
    result.addContent(new Element(FOLDER).setText(m_folder));
    result.addContent(new Element(CRYPT_ID).setText(m_cryptId));
    return result;
  }
  
  /**
   * Main method for running server class action
   */
  @Override
  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    // Get input stream with client data
    EnhancedInputStream ein = new EnhancedInputStream(myData.getInputStream());
    // we have no input data, so we erase the input stream
    ein.copyTo(null);
    // create an xml with i3fp indication
    myData.putXml(new Document(toXml()));
  }
  
  /**
   * Get the i3fp indication
   * 
   * @return Is listrener i3fp
   */
  public boolean isI3fp()
  {
    return m_isI3fp;
  }
  
  public void verifyCurrentVersion() throws PssInternalException
  {
  	// Only an exact match with this fixed version passes. Error 17694 then carries the server,
  	// port and both versions. With the no-arg constructor the server name is null.
  	UpdateVersion mainVersion = new UpdateVersion("9.6.3.000");
  	UpdateVersion serverVersion = new UpdateVersion(m_version);
  	if(serverVersion.equals(mainVersion))
  		return;
  	// throw an error since we do not support running with other versions
  	InfraException e = new InfraException(null, "not current version");
  	e.setErrorNumber(17694);
  	e.setParameter("server", m_serverFullName);
  	e.setParameter("port", m_serverPort);
  	e.setParameter("i3-version", mainVersion.toString());
  	e.setParameter("server-version", serverVersion.toString());
  	throw e;
    
  }
  
  public String getFolder()
  {
  	return m_folder;
  }
  
  public String getCryptId()
  {
  	return m_cryptId;
  }

  public int getVersionMajor() throws PssInternalException
	{
  	String version = m_version.substring(0, m_version.indexOf('.'));
  	return Integer.parseInt(version);
	}
  
  public boolean isJava()
  {
  	return m_isJava;
  }
}
