/*
 * Holds one site's connection settings: an address, a port, a hash string, a local machine name
 * and a boolean flag. They are filled by parsing an XML answer, either read from the config file
 * I3FP_FILE or requested from a server with an unencrypted "in-get-i3fp-data" call. toXml and save
 * write them back under the same element names that load reads. createI3fpXml builds the file from
 * setup data when no file exists yet.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class SiteConfiguration
{
  /**
   * The same path that load(boolean) builds for itself.
   */
  public static final String I3FP_FILE = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";

  private static final String ELEMENT_NAME_I3FP_ADDRESS = "address";
  private static final String ELEMENT_NAME_I3FP_HASH = "hash";
  private static final String ELEMENT_NAME_I3FP_PORT = "port";
  private static final String ELEMENT_NAME_LOCAL_NAME = "local-machine";
  private static final String ELEMENT_NAME_IS_I3FP = "is-i3fp";

  public static final String FOCAL_POINT_HASH_REGISTRY_FILE_PATH = "/registry/products/infrastructure/setup/installation-hash/";
  public static final String FOCAL_POINT_HASH_REGISTRY_VALUE_PATH = FOCAL_POINT_HASH_REGISTRY_FILE_PATH+"hash-value";

  private String m_i3fpAddress;
  private int m_i3fpPort;
  private String m_i3fpHash;
  private String m_localMachineName;
  private boolean m_isI3fp = false;

  public static SiteConfiguration getServerSiteConfiguration(DbServer dbServer, boolean generateHash) throws PssInternalException
    {
    return getServerSiteConfiguration(dbServer.getFullName(),dbServer.getPort(),generateHash);
    }

  /**
   * Sends an empty get-i3fp-data document with a 30-second timeout and parses the reply with load.
   * An error number of -4 from the exchange yields null instead of an exception; any other
   * PssInternalException, including one from parsing, is wrapped with the server name and port.
   */
  public static SiteConfiguration getServerSiteConfiguration(String serverFullName, int port, boolean generateHash) throws PssInternalException
    {
    final Document sendDoc = new Document(new Element("get-i3fp-data"));
    ClientData data = new ClientData(sendDoc);
    ClientRequestor req = new ClientRequestor("in-get-i3fp-data",serverFullName,port);
    req.setEncrypt(false);
    req.setTimeout(30 * 1000);

    try
      {
      data = req.sendAndReceive(data);

      SiteConfiguration configuration = new SiteConfiguration();
      configuration.load(data.getReturnedInputStream(),generateHash);
      return configuration;
      }
    catch (PssInternalException e)
      {
      if (e.getErrorNumber() == -4)
        {
        return null;

        }
      throw new CommunicationException("communication failure in getting server " + serverFullName + " port " + port + " details",e);
      }

    }


  public void load () throws CommunicationException
    {
    load(false) ;
    }

  /**
   * Any failure, including a missing file or a missing mandatory element, is rethrown as a
   * CommunicationException naming the file path.
   */
  public void load (boolean generateHash) throws CommunicationException
    {
    String filePath = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";
    try
      {
      FileInputStream in = new FileInputStream(filePath);
      load(in,generateHash) ;
      }
    catch (Exception e)
      {
      throw new CommunicationException("error loading configuration file (" + filePath + ")",e);
      }
    }

  public void load (InputStream in, boolean generateHash) throws PssInternalException
    {
    Element root;
    String data = null;
    try
      {
      // The whole stream is read into a string before parsing, so that a parse failure or an error
      // answer can include the raw text in the message; checkNoErrorAllLevels throws when the
      // answer reports an error.
      data = (new EnhancedInputStream(in)) .loadToString();
      root =  XmlBuilder.loadString(data).getRoot();
      XmlAnswer.checkNoErrorAllLevels(root);
      }
    catch (Exception e)
      {
      String error = "reading site configuration.";
      if (data != null)
        {
        error += "data is:\n" + data;
        }
      throw new CommunicationException(error,e);
      }

    // address, port and local-machine are mandatory, and is-i3fp defaults to false. Address and
    // port are set before getOrGenerate because a generated hash is built from them. A non-numeric
    // port throws NumberFormatException, which is not wrapped.
    m_i3fpAddress = getElement(root,ELEMENT_NAME_I3FP_ADDRESS);
    m_i3fpPort = new Integer(getElement(root,ELEMENT_NAME_I3FP_PORT)).intValue();
    m_i3fpHash = getOrGenerate(generateHash,root);
    m_localMachineName = getElement(root,ELEMENT_NAME_LOCAL_NAME);
    m_isI3fp = XmlUtility.getChildTextAsBooleanWithDefault(root,ELEMENT_NAME_IS_I3FP,false);
    }

  private String getOrGenerate(boolean generateHash, Element root) throws PssInternalException
    {
    // A missing hash is generated only when generateHash is true; otherwise the element is read
    // again as mandatory, so a missing hash throws.
    String i3fpHash = getElement(root,ELEMENT_NAME_I3FP_HASH,false);
    if ((i3fpHash == null) && (generateHash))
      {
      i3fpHash =  getHexHash(m_i3fpAddress,m_i3fpPort);
      }
    else
      {
      i3fpHash = getElement(root,ELEMENT_NAME_I3FP_HASH);
      }
    return i3fpHash;
    }

  private String getElement(Element root, String name) throws PssInternalException
    {
    return getElement(root,name,true);
    }

  private String getElement(Element root, String name, boolean mandatory) throws PssInternalException
    {
    String value = root.getChildText(name);
    if ((value == null) && (mandatory))
      {
      throw new CommunicationException("element " + name + " not found in site configuration");
      }
    return value;
    }

  public String getI3fpAddress()
    {
    return m_i3fpAddress;
    }

  public int getI3fpPort()
    {
    return m_i3fpPort;
    }
  public String getLocalName()
    {
    return m_localMachineName;
    }


  public void setI3fpAddress(String address)
    {
    m_i3fpAddress = address;
    }

  public void setI3fpPort(int port)
    {
    m_i3fpPort = port;
    }


  public void setIsI3fp(boolean isI3fp)
    {
    m_isI3fp = isI3fp;
    }


  public void setLocalName(String name)
    {
    m_localMachineName = name;
    }

  public boolean getIsI3fp()
    {
    return m_isI3fp;
    }


  public String getI3fpHash()
    {
    return m_i3fpHash;
    }

  public void setI3fpHash(String i3Hash)
    {
    m_i3fpHash = i3Hash;
    }

  /**
   * Drops the first character and reads the rest as hexadecimal: "1A2B3C4D" becomes "A2B3C4D",
   * which is 170605645. A hash must have been set first.
   */
  public int getI3fpHashAsInteger() throws PssInternalException
    {
    String hash = m_i3fpHash.substring(1);
    int result = Integer.parseInt(hash,16);
    return Math.abs(result);
    }

  public Element toXml()
    {
    Element root = new Element("i3fp");
    root.addContent(new Element(ELEMENT_NAME_I3FP_ADDRESS).setText(m_i3fpAddress));
    root.addContent(new Element(ELEMENT_NAME_I3FP_HASH).setText(m_i3fpHash));
    root.addContent(new Element(ELEMENT_NAME_LOCAL_NAME).setText(m_localMachineName));
    root.addContent(new Element(ELEMENT_NAME_I3FP_PORT).setText(Integer.toString(m_i3fpPort)));
    root.addContent(new Element(ELEMENT_NAME_IS_I3FP).setText(Boolean.toString(m_isI3fp)));
    return root;
    }

  public static void createI3fpXml() throws PssInternalException
    {
    // An existing file is never replaced; the settings are built and saved only when it is absent.
    if (new File(I3FP_FILE).exists())
      {
      return;
      }
    SiteConfiguration configuration = new SiteConfiguration();
    configuration.loadI3fpStartup();
    configuration.save();
    }

  private void loadI3fpStartup() throws PssInternalException
    {
    // The port is the first infrastructure port, and the address and local name are lowercased
    // from the setup file. The hash is generated fresh, and the flag is set to true.
    m_i3fpPort = ((new PortsData(RegisteredProductInfrastructure.PRODUCT_CODE.getCode())).getPorts().getFirst()).intValue();
    SetupFileI3fp setupFile = new SetupFileI3fp(true);
    m_i3fpAddress = EnhancedString.lower(setupFile.getI3fpFullName());
    m_i3fpHash = getHexHash(m_i3fpAddress,m_i3fpPort);
    m_localMachineName = EnhancedString.lower(setupFile.getI3fpName());
    m_isI3fp = true;
    }

  /**
   * Hashes address, port and the current time in milliseconds with String.hashCode and returns the
   * result as uppercase hex, so repeated calls generally differ; a hashCode of -5 gives
   * "FFFFFFFB".
   */
  public String getHexHash(String i3fpAddress, int i3fpPort)
    {
    String hash;
    hash = i3fpAddress + "_" + i3fpPort + "_" + System.currentTimeMillis();
    return EnhancedString.upper(Integer.toHexString(hash.hashCode()));
    }

  public void save() throws PssInternalException
    {
    new XmlPrinter(toXml()).print(I3FP_FILE);
    }

}
