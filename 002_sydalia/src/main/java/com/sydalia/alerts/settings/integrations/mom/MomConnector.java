package com.sydalia.alerts.settings.integrations.mom;

import com.sydalia.alerts.settings.registry.AlertsMOMSettingsRegistry;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2Locator;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2Soap;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2SoapStub;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ForwardeeInfo;

/**
 * Holds the SOAP stub and the GUID obtained from the MOM connector service. register and
 * unregister return numeric status codes, with 1 for success.
 */
public class MomConnector {

    private static final String MOM_2005_URL = "/connectorserviceV2.asmx";
    private static Logger logger = Utils.getLogger();

    /**
     * Set only by register on this instance and never read from the configuration, so a new
     * connector has no GUID.
     */
    private String guid = null;

    private ConnectorServiceV2Soap soap = null;

    /**
     * In seconds. It is multiplied by 1000 for the stub's millisecond timeout, so 30 becomes
     * 30000.
     */
    private long registrationTimeout;

    public MomConnector(AlertsMOMSettingsRegistry config) {
        setParameters(config);
    }

    public void setParameters(AlertsMOMSettingsRegistry config) {
        this.registrationTimeout = config.getRegistrationTimeout();
    }

    /**
     * Never returns null; a missing GUID comes back as "".
     */
    public String getGuid() {
        if (guid == null) {
            return "";
        } else {
            return guid;
        }
    }

    /**
     * Performs the following actions (one after another): 1. initConnection 2. try to unregister = uninitialize and cleanup.
     * 
     * @return - status, 0 if there is no GUID to unregister
     */
    int unregister(AlertsMOMSettingsRegistry config) {

        // A connector that has not registered in this process returns 0 here without contacting
        // the server, even if the configuration still holds a GUID.
        if (getGuid() == "") {
            // GUID is empty
            logger.finer("Inform Alerts can't unregister because GUID is empty.");
            return 0;
        } else {
            // GUID exists

            logger.finer("Inform Alerts is trying to unregister from:\n " + config);
            // The stub is rebuilt from the given configuration on every call, so server, port and
            // credential changes take effect.
            boolean initSuccess = _initConnection(config);
            if (initSuccess == false) {
                logger.severe("1002900", null);
                // code 0x018F - Inform API error
                return 399;
            }

            // connection success
            try {
                // set special timeout (enables custom timeout - registrationTimeout)
                ConnectorServiceV2SoapStub portStub = (ConnectorServiceV2SoapStub) soap;
                portStub.setTimeout((int) (this.registrationTimeout * 1000));

                // tell MOM to stop sending alerts (uninitialize)
                this.soap.uninitialize(this.guid, new String[] { "NewAlerts" });

                // tell MOM to destroy our "registration"
                this.soap.cleanup(this.guid);

                // cleanup guid in the registry
                config.setGuid("");
            } catch (AxisFault af) {
                // AxisFault is a subclass of RemoteException, so this catch must stay ahead of the
                // RemoteException one. If either call fails, the configuration keeps its old GUID.
                logger.config("1002904", "", new Object[] { af.getMessage() }, af);
                // error analyze
                int afStatus = _analyzeAxisFault(af);
                return afStatus;
            } catch (RemoteException re) {
                logger.warning("1002904", "", new Object[] { re.getMessage() }, re);
                // code 0x66 - request failed
                return 102;
            }

            // fine
            logger.finer("Inform Alerts has unregistered succesfully.");
        }

        // code 0x0001 - OPERATION SUCCESSFUL
        return 1;
    }

    /**
     * Performs the following actions (one after another): 1. initConnection 2. try to register = setup and initialize.
     * 
     * @return - status
     */
    int register(AlertsMOMSettingsRegistry config) {
        logger.finer("Inform Alerts is trying to register to MOM Server:\n " + config);
        boolean initSuccess = _initConnection(config);
        if (initSuccess == false) {
            logger.warning("1002900", null);
            // code 0x018F - Inform API error
            return 399;
        }

        // connection success
        try {
            // set special timeout (enables custom timeout - registrationTimeout)
            ConnectorServiceV2SoapStub portStub = (ConnectorServiceV2SoapStub) soap;
            portStub.setTimeout((int) (this.registrationTimeout * 1000));

            // create setup parameter
            ForwardeeInfo forwardeeInfo = new ForwardeeInfo();
            forwardeeInfo.setForwardeeName(config.getForwardeeName());

            // clear GUID, then obtain a new one from MOM
            config.setGuid("");
            // The config GUID is cleared first, so if setup or initialize throws, the
            // configuration ends with an empty GUID instead of a stale one.
            this.guid = soap.setup(forwardeeInfo);
            soap.initialize(this.guid, new String[] { "NewAlerts", "UpdatedAlerts" });

            // save GUID to config
            config.setGuid(this.guid);
        } catch (AxisFault af) {
            logger.config("1002909", "", new Object[] { af.getMessage() }, af);
            // error analyze
            int afStatus = _analyzeAxisFault(af);
            return afStatus;
        } catch (RemoteException re) {
            logger.warning("1002909", "", new Object[] { re.getMessage() }, re);
            // code 0x66 - request failed
            return 102;
        }

        // fine
        logger.finer("Inform Alerts has registered succesfully.");
        // code 0x0001 - OPERATION SUCCESSFUL
        return 1;
    }

    // /////////////////////////////////////////////////
    // PRIVATE METHODS
    // /////////////////////////////////////////////////

    /**
     * Initialize connection to the soap object.
     * 
     * @param configuration -
     *            configuration
     * @return true - if successful init false - if unsuccessful
     */
    private boolean _initConnection(AlertsMOMSettingsRegistry configuration) {
        // creating address from configuration parameters
        String webServiceAddress = "http://" + configuration.getServer() + ":" + configuration.getPort() + MomConnector.MOM_2005_URL;

        // prepare URL
        URL endpoint = null;
        try {
            endpoint = new URL(webServiceAddress);
        } catch (MalformedURLException ex) {
            logger.config("1002901", ex);
            return false;
        }

        // getting proxy
        try {
            ConnectorServiceV2 service = new ConnectorServiceV2Locator(webServiceAddress);
            this.soap = service.getConnectorServiceV2Soap(endpoint);
        } catch (ServiceException serEx) {
            logger.config("1002902", serEx);
            return false;
        }

        // set stub properties: user name, password
        ConnectorServiceV2SoapStub portStub = (ConnectorServiceV2SoapStub) soap;
        // Example: domain ops and user alerts give ops\alerts.
        portStub.setUsername(configuration.getDomain() + "\\" + configuration.getUsername());
        String clearText = "";
        // decrypt password
        try {
            // If decryption fails, the failure is only logged, the connection still counts as
            // initialized, and the calls proceed with an empty password.
            clearText = new I3Encrypt().decrypt(configuration.getPassword());
        } catch (PssInternalException ee) {
            logger.warning("1002931", ee);
        }
        // set the clearText
        portStub.setPassword(clearText);
        return true;
    }

    /**
     * Analyze AxisFault message and fill the appropriate status.
     * 
     * @param af -
     *            the Axisfault
     * @return - appropriate status
     */
    private int _analyzeAxisFault(AxisFault af) {
        // check reason
        String reason = af.getFaultReason();
        // Checks run in order and the first match decides the status. The 401 check compares the
        // whole reason exactly.
        if (reason.equals("(401)Unauthorized")) {
            // Authorization failed
            logger.config("1002919", af);
            // code 0xCB - Authentication failed
            return 203;
        }

        // check timeout
        Pattern p = Pattern.compile(".*SocketTimeoutException.*");
        // Without DOTALL, "." does not match line breaks, so a token that follows a newline in the
        // reason is not found and the fault falls through to 102.
        Matcher m = p.matcher(reason);
        if (m.matches()) {
            // registration timeout
            logger.config("1002923", af);
            // code 0x65 - request timed out
            return 101;
        }

        // InvalidForwardeeId
        p = Pattern.compile(".*InvalidOperation_InvalidForwardeeId.*");
        m = p.matcher(reason);
        if (m.matches()) {
            // InvalidForwardeeId
            logger.config("1002924", af);
            // code 0x12E - Inform Forwardee ID is invalid
            return 302;
        }

        // DuplicateForwardeeName
        p = Pattern.compile(".*InvalidOperation_DuplicateForwardeeName.*");
        m = p.matcher(reason);
        if (m.matches()) {
            // DuplicateForwardeeName - code of error
            logger.config("1002920", af);
            // code 0xC9 - Inform Forwarding ID already exists on the MOM side
            return 201;
        }

        // InvalidOperation_NotInitialized
        p = Pattern.compile(".*InvalidOperation_NotInitialized.*");
        m = p.matcher(reason);
        if (m.matches()) {
            // InvalidOperation_NotInitialized - code of error
            logger.config("1002921", af);
            // code 0xCA - Communication error
            return 202;
        }

        // WrongFormat
        p = Pattern.compile(".*The root element is missing.*");
        m = p.matcher(reason);
        if (m.matches()) {
            // WrongFormat - code of error
            logger.config("1002922", af);
            // code 0x012D - Response format is wrong
            return 301;
        }

        // any other fault
        logger.config("1002918", af);
        // code 0x66 - request failed
        return 102;
    }
}
