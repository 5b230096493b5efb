package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.login.InfraDbLdapSupportLoginModule;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Represents the login method on a proxy server, and the ldap configuration (if available)
 */
public class ProxyLoginMethod {
    //region Constants
    private static final String LOGIN_METHOD_TAG = "login-method";
    private static final String CLASS_NAME_TAG = "class-name";
    private static final String LDAP_HOST_TAG = "ldap-host";
    private static final String LDAP_PORT_TAG = "ldap-port";
    //endregion
    //region Data Members
    private String m_loginModuleClassName;
    private String m_ldapHost;
    private Integer m_ldapPort;
    private static Class cachedDefaultLoginModuleClass;
    //endregion

    /**
     * constructor - getting the login method from the jaas.config
     */
    public ProxyLoginMethod() throws PssInternalException {
        EnhancedFile jaasConfigFile = new EnhancedFile("./products/i3fp/login/jaas.config");
        EnhancedString jaasConfigData = new EnhancedString(jaasConfigFile.getAllData());

        // The file is expected to hold exactly "StartPoint{<class> required;};", the same form
        // updateToDefault writes; any other layout leaves extra text in the class name.
        jaasConfigData = new EnhancedString(jaasConfigData.replaceAll("StartPoint{", ""));
        m_loginModuleClassName = jaasConfigData.replaceAll("required;};", "").trim();

        if (LDAPServices.isUsingLDAPAuthentication()) {
            m_ldapHost = LDAPServices.getLdapHost();
            m_ldapPort = LDAPServices.getLdapPort();
        }
    }

    /**
     * constructor - based on received data
     */
    public ProxyLoginMethod(String loginModuleClassName, String ldapHost, Integer ldapPort) {
        m_loginModuleClassName = loginModuleClassName;
        m_ldapHost = ldapHost;
        m_ldapPort = ldapPort;
    }

    /** determines if using ldap (has property values) */
    public boolean isUsingLdap() {
        // Both host and port must be set; a host with no port counts as not using LDAP.
        return m_ldapHost != null && m_ldapPort != null;
    }

    /**
     * compares 2 ProxyLoginMethod objects
     *
     * @param loginMethod - the other object to compare to
     */
    public boolean equals(ProxyLoginMethod loginMethod) {
        if (!m_loginModuleClassName.equals(loginMethod.m_loginModuleClassName))
            return false;

        // LDAP settings are compared only when both sides use LDAP; one side using it and the
        // other not makes the methods unequal.
        if (!loginMethod.isUsingLdap() && !isUsingLdap())
            return true;

        if (loginMethod.isUsingLdap() && isUsingLdap())
            return m_ldapHost.equals(loginMethod.m_ldapHost) && m_ldapPort.equals(loginMethod.m_ldapPort);

        return false;
    }

    /**
     * creates a xml representing the login method
     */
    public Element toXml() {
        Element xml = new Element(LOGIN_METHOD_TAG);
        xml.addContent(new Element(CLASS_NAME_TAG).setText(m_loginModuleClassName));
        if (isUsingLdap()) {
            xml.addContent(new Element(LDAP_HOST_TAG).setText(m_ldapHost));
            xml.addContent(new Element(LDAP_PORT_TAG).setText(m_ldapPort.toString()));
        }
        return xml;
    }

    /** creates the login method based on a received xml element */
    public static ProxyLoginMethod loadFromXml(Element xml) {
        // Either the login-method element itself or its parent may be passed; in the parent case a
        // missing child throws.
        if (!xml.getName().equals(LOGIN_METHOD_TAG))
            xml = xml.getChild(LOGIN_METHOD_TAG);

        String className = xml.getChildText(CLASS_NAME_TAG);
        String ldapHost = xml.getChildText(LDAP_HOST_TAG);
        String ldapPortStr = xml.getChildText(LDAP_PORT_TAG);
        // A missing port yields a non-LDAP method even if a host is present; a port that is not a
        // number throws NumberFormatException.
        if (ldapPortStr == null)
            return new ProxyLoginMethod(className, ldapHost, null);
        return new ProxyLoginMethod(className, ldapHost, Integer.parseInt(ldapPortStr));
    }

    /** gets the default login method class name */
    private String getDefaultClassName() {
        Class defaultClass = cachedDefaultLoginModuleClass;
        if (defaultClass == null) {
            // The class is taken from an array type rather than a class literal; the result is the
            // same class. The cache is an unsynchronized static, and a race only repeats this
            // lookup.
            defaultClass = (new InfraDbLdapSupportLoginModule[0]).getClass().getComponentType();
            cachedDefaultLoginModuleClass = defaultClass;
        }
        return defaultClass.getName();
    }

    /** determines if the proxy login method is the default one */
    public boolean isDefault() {
        return m_loginModuleClassName.equals(getDefaultClassName());
    }

    /** updates the proxy login method to the default one */
    public void updateToDefault() throws PssInternalException {
        m_loginModuleClassName = getDefaultClassName();
        String data = "StartPoint{" + m_loginModuleClassName + " required;};";
        new EnhancedFile("./products/i3fp/login/jaas.config").createWithData(data);
    }
}
