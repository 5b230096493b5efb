package com.sydalia.shared.util.informer;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * informer parameters embeds all the needed properties to be sent and used by the informer functions
 */
public class InformerParameters {
  // XML vocabulary
  public static final String WORK_MODE = "work-mode";
  public static final String FREE_PARAMETERS = "free-parameters";
  public static final String PROXY_ID = "proxy-id";

  /** source product code */
  private String m_srcProductCode;
  /** source installation code */
  private String m_srcInstallationCode;
  /** source technology code */
  private String m_srcTechnologyCode;
  /** destination instanceName (mandatory if destination technology is provided) */
  private String m_destInstanceName;
  /** destination server name */
  private String m_destServerName;
  /** destination environment name */
  private String m_destEnvironmentName;
  /** destination technology code */
  private String m_destTechnologyCode;

  /** work mode (mandatory) */
  private String m_workMode;
  /** proxy id in case of dispatching */
  private Integer m_proxyId;
  /**
   * is upgrade : means that informer is used to push modification to end points systems (after receiving
   * modification from access point)
   */
  private boolean m_isUpgrade;
  /**
   * is planned : means that informer is invoked by UAP in planned mode, and that informer must communicate
   * with links before invoked scripts
   */
  private boolean m_isPlanned;

  /** free parameters (to be send as XML elements) */
  private Element m_freeParameters;
  /** suppress error messages : if true, errors will not be displayed in UAP realtime */
  private boolean m_suppressError;
  /** is synchronized : means that the informer will not return until all the dispatching actions ended */
  private boolean m_isSynchronized;
  /** time out in ms (default is 60 seconds) */
  private int m_timeOut;
  /** time out in ms (default is 60 seconds) */
  private static final int DEFAULT_TIME_OUT = 1 * 60 * 1000;

  /**
   * Convenience form that leaves every destination field null; the free parameters start as an
   * empty element and the time out starts at the default.
   */
  public InformerParameters(String srcProductCode,
      String srcInstallationCode,
      String srcTechnologyCode,
      Integer proxyId,
      String workMode) {
    this(srcProductCode, srcInstallationCode, srcTechnologyCode, null, null, null, null, proxyId, workMode);
  }

  public InformerParameters(String srcProductCode,
      String srcInstallationCode,
      String srcTechnologyCode,
      String destInstanceName,
      String destServerName,
      String destEnvironmentName,
      Integer proxyId,
      String workMode) {
    this(srcProductCode, srcInstallationCode, srcTechnologyCode, destInstanceName, destServerName,
        destEnvironmentName, null, proxyId, workMode);
  }

  public InformerParameters(String srcProductCode,
      String srcInstallationCode,
      String srcTechnologyCode,
      String destInstanceName,
      String destServerName,
      String destEnvironmentName,
      String destTechnologyCode,
      Integer proxyId,
      String workMode) {
    m_srcProductCode = srcProductCode;
    m_srcInstallationCode = srcInstallationCode;
    m_srcTechnologyCode = srcTechnologyCode;
    m_destInstanceName = destInstanceName;
    m_destServerName = destServerName;
    m_destEnvironmentName = destEnvironmentName;
    m_destTechnologyCode = destTechnologyCode;
    m_proxyId = proxyId;
    m_workMode = workMode;
    m_isUpgrade = false;
    m_isPlanned = false;
    // Free parameters are collected under one element so that toXml can copy them whole into the
    // request.
    m_freeParameters = new org.jdom.Element(FREE_PARAMETERS);
    // Errors are suppressed by default; callers who want them shown in UAP realtime must call
    // setSuppressError(false).
    m_suppressError = true;
    m_isSynchronized = false;
    // 60000 ms, from 1 * 60 * 1000.
    m_timeOut = DEFAULT_TIME_OUT;

  }

  /**
   * build the XML document representing this parameters object
   * @return the parameters XML tree
   * @throws PssInternalException in case of error
   */
  protected Element toXml() throws PssInternalException {
    // The child order here is the order of the request XML, and toString, equals and hashCode all
    // compare that text, so reordering changes equality.
    Element request = new Element("request");
    // Product code, installation code and work mode are checked here, not in the constructor, so a
    // missing value only fails when the XML is built.
    request.addContent(getMandatoryElementField("product-code", m_srcProductCode));
    request.addContent(getMandatoryElementField("installation-code", m_srcInstallationCode));
    // Optional fields are always written, even when their value is null.
    request.addContent(new Element("technology-code").setText(m_srcTechnologyCode));
    request.addContent(new Element("instance-name").setText(m_destInstanceName));
    request.addContent(new Element("server-name").setText(m_destServerName));
    request.addContent(new Element("environment-name").setText(m_destEnvironmentName));
    request.addContent(new Element("dest-technology-code").setText(m_destTechnologyCode));
    // A null proxy id is replaced with the first stored proxy and kept in the field, so later
    // calls reuse it without another load and the object changes on its first toXml.
    if (m_proxyId == null) {
      // default proxy id: the first one
      DbProxy proxy = DbProxy.loadFirst();
      m_proxyId = Integer.valueOf(proxy.getId());
    }
    request.addContent(new Element("proxy-id").setText(Integer.toString(m_proxyId)));

    request.addContent(getMandatoryElementField(WORK_MODE, m_workMode));
    request.addContent(getBooleanToIntElementField("is-upgrade", m_isUpgrade));
    request.addContent(getBooleanToIntElementField("is-planned", m_isPlanned));
    // A clone is added because a JDOM element can belong to only one parent; adding
    // m_freeParameters itself would tie it to this request and the next toXml would fail.
    request.addContent((Element)m_freeParameters.clone());
    request.addContent(getBooleanElementField("suppress-error", m_suppressError));
    request.addContent(getBooleanElementField("is-synchronized", m_isSynchronized));
    // A negative time out is sent as the default; zero is sent as zero.
    request.addContent(getTimeOutElementField("time-out", m_timeOut));

    return request;
  }

  /**
   * return an xml element representing a mandatory field : throws a Pss exception if the value is null or empty
   * @param elmName the element tag
   * @param elmValue the element value
   * @throws PssInternalException in case of error
   * @return the ready built element
   */
  private Element getMandatoryElementField(String elmName, String elmValue) throws PssInternalException {
    // An empty string counts as missing, like null.
    if (elmValue == null || elmValue.equals(""))
      throw new InfraException(null, elmName + " value is mandatory.");

    return new Element(elmName).setText(elmValue);
  }

  /**
   * return an xml element representing a timout field : set the defaut timeout if parmater is negative
   * @param elmName the element tag
   * @param elmValue the element value
   * @throws PssInternalException in case of error
   * @return the ready built element
   */
  private Element getTimeOutElementField(String elmName, int elmValue) throws PssInternalException {
    if (elmValue < 0)
      elmValue = DEFAULT_TIME_OUT;

    return new Element(elmName).setText(String.valueOf(elmValue));
  }

  /**
   * return an xml element representing a boolean field
   * @param elmName the element tag
   * @param elmValue the element value
   * @throws PssInternalException in case of error
   * @return the ready built element
   */
  private Element getBooleanElementField(String elmName, boolean elmValue) throws PssInternalException {
    return new Element(elmName).setText(Boolean.toString(elmValue));
  }

  /**
   * return an xml element representing a boolean field as integer
   * @param elmName the element tag
   * @param elmValue the element value
   * @throws PssInternalException in case of error
   * @return the ready built element
   */
  private Element getBooleanToIntElementField(String elmName, boolean elmValue) throws PssInternalException {
    // is-upgrade and is-planned are sent as 1 or 0, while suppress-error and is-synchronized are
    // sent as true or false.
    String value = "0";
    if (elmValue)
      value = "1";
    return new Element(elmName).setText(value);
  }

  /**
   * change planned mode
   * @param isPlanned the value to be set
   */
  public void setPlanned(boolean isPlanned) {
    m_isPlanned = isPlanned;
  }

  /**
   * change upgrade mode
   * @param isUpgrade the value to be set
   */
  public void setUpgrade(boolean isUpgrade) {
    m_isUpgrade = isUpgrade;
  }

  /**
   * add a free parameter
   * @param name the parameter name
   * @param value the parameter value
   */
  public void addFreeParameter(String name, String value) {
    // Adding the same name twice keeps both elements; it does not replace the first.
    m_freeParameters.addContent(new Element(name).setText(value));
  }

  /**
   * add a free parameter
   * @param name the parameter name
   * @param value the parameter value
   */
  public void addFreeParameter(String name, boolean value) {
    addFreeParameter(name, Boolean.toString(value));
  }

  /**
   * add a free parameter
   * @param name the parameter name
   * @param value the parameter value
   */
  public void addFreeParameter(String name, int value) {
    addFreeParameter(name, Integer.toString(value));
  }

  /**
   * change time out
   * @param timeOut the new value to be set
   */
  public void setTimeOut(int timeOut) {
    m_timeOut = timeOut;
  }

  /**
   * change supress error mode
   * @param suppressError the new value to be set
   */
  public void setSuppressError(boolean suppressError) {
    m_suppressError = suppressError;
  }

  /**
   * change synchronised mode
   * @param isSynchronized the new value to be set
   */
  public void setSynchronized(boolean isSynchronized) {
    m_isSynchronized = isSynchronized;
  }

  /**
   * change work mode
   * @param workMode the new value to be set
   */
  public void setWorkMode(String workMode) {
    m_workMode = workMode;
  }

  @Override
  public boolean equals(Object object) {
    // Two objects are equal when their request XML text is equal, so fields not written to the XML
    // do not count.
    return object instanceof InformerParameters && equals((InformerParameters)object);
  }

  @Override
  public String toString() {
    try {
      // Building the text can load the first proxy and fill a missing proxy id; a missing
      // mandatory field turns into a runtime exception.
      return new XmlPrinter(toXml()).toString();
    } catch (PssInternalException e) {
      throw new PssInternalRuntimeException(e, "internal error");
    }
  }

  public boolean equals(InformerParameters other) {
    return toString().equals(other.toString());
  }
  
  /**
   * Kept consistent with equals by hashing the same XML text; a hash changes if any field changes,
   * so a mutated object should not stay in a hash set or key.
   */
  public int hashCode() {
    return toString().hashCode();
  }
}
