/*
 * Handles a login request by reading the user name, encrypted password and client-authenticated
 * flag from the request XML and authenticating the user. If the database manager is ready, it then
 * runs the database login and returns that result element. Login failures come back as error
 * elements with codes instead of being thrown. The static performLogin runs a JAAS login under the
 * "StartPoint" entry and passes the decrypted password to the login modules through
 * LoginCallBackHandler.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.roles.requests.general.RequestAuthenticateUser;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlUtility;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jdom.Element;

/**
 * Performs a login with given user name and password.
 */
public class Login extends AbsRequestHolder implements Access
{

    public static final String JAAS_CONFIG_CLASS = "java.security.auth.login.config";

    public Login()
    {
    }

    @Override
    public boolean checkAccess()
    {
        //No access checks required
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Element perform() throws PssInternalException
    {
        super.perform();
        Element eError = null;

        try
        {
            String user = m_request.getChildText("username");
            // A missing client-authenticated child counts as false.
            boolean clientAuthentication = XmlUtility.getChildTextAsBooleanWithDefault(m_request, "client-authenticated", false);
            String encryptedPassword = m_request.getChildText("password");
            RequestAuthenticateUser.authenticateInMain(user, encryptedPassword, clientAuthentication);

            // When the database manager is not ready, authentication above has already passed, but
            // the database login is skipped and a USER_ID element holding 500 is returned
            // directly.
            if (!PmdbManager.getInstance().isReady())
            {
                return new Element("USER_ID").setText(Integer.toString(500));
            }

            RequestMetaDataHolder logHandlerThread = new RequestMetaDataHolder();
            logHandlerThread.setRequestID("100");
            logHandlerThread.setRequestDescription("user login");

            // Perform the login
            eError = InfraDBUtils.login(m_request).getRootElement();
        }
        catch (LoginException ex)
        {
            String exceptionCode = "11203";
            // FailedLoginException, a subclass of LoginException, gets code 11204; every other
            // LoginException keeps 11203.
            if (ex instanceof FailedLoginException)
            {
                exceptionCode = "11204";
            }
            logger.log(Level.WARNING, "1001930", "Login failed. ", null, ex);
            eError = InfraDBUtils.getErrorElement(exceptionCode, "Unable to login. " + ex.getMessage());
            // The exception message is attached a second time, as a parameter named info built by
            // getParameters.
            eError.addContent(getParameters(ex.getMessage()));
        }
        catch (PssInternalException ex)
        {
            // 11203 is only a default; a code already set on the UI message is kept.
            ex.getUiMessage().setCodeIfNotSet(11203);
            logger.log(Level.WARNING, "1001930", "Login failed. ", null, ex);
            eError = InfraDBUtils.getErrorElement(ex);
        }
        // detach removes the element from its parent document, since JDOM refuses to add an
        // element that still has a parent; eError is set by either the login result or one of the
        // catch branches before this point.
        return ((Element) eError.detach());
    }

    private Element getParameters(String strInfo)
    {
        // Builds parameters/parameter with a name of info and a value of strInfo.
        Element eParameters = new Element("parameters");
        Element eParameter = new Element("parameter");
        Element eName = new Element("name").setText("info");
        Element eValue = new Element("value").setText(strInfo);
        eParameter.addContent(eName);
        eParameter.addContent(eValue);
        eParameters.addContent(eParameter);

        return eParameters;
    }

    /**
     * Static method to perform login
     *
     * @param userName          - name on which login should be performed
     * @param encryptedPassword - encrypted password of logged in user
     * @throws PssInternalException
     * @throws LoginException
     */
    public static void performLogin(String userName, String encryptedPassword, boolean clientAuthentication) throws PssInternalException, LoginException
    {
        I3Encrypt encrypt = new I3Encrypt();
        // The password arrives encrypted and is decrypted here, so the JAAS module receives clear
        // text.
        String clear = encrypt.decrypt(encryptedPassword);

        // links to jaas config file
        if (System.getProperty(Login.JAAS_CONFIG_CLASS) == null)
        {
            // The process-wide JAAS config property is set only when nothing has set it yet, so a
            // path supplied at startup wins; this relative path resolves against the working
            // directory.
            System.setProperty(Login.JAAS_CONFIG_CLASS, "./products/i3fp/login/jaas.config");
        }

        //client authentication option can be selected, only when LDAP authentication used
        if (!LDAPServices.isUseClientAuthentication())
        {
            // Even when the caller asks for client authentication, it is forced off unless the
            // LDAP services report it is in use.
            clientAuthentication = false;
        }

        LoginContext loginCont = new LoginContext("StartPoint", new LoginCallBackHandler(userName, clear, clientAuthentication));
        // login throws LoginException when a module rejects the user, with FailedLoginException
        // for bad credentials; returning normally means success, and the context is not kept.
        loginCont.login();
    }
}
