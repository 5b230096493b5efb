/*
 * Answers an attaching main's request for proxy data. It checks that the host and port are allowed
 * on this proxy and refuses while uninstall action items are pending. It then builds the XML reply
 * from, in order, the proxy database information, the login method, a new-encryption flag, and
 * either version information or an empty not-main element. The MainThread flag is toggled before
 * the checks and set to true again only on the main-server branch.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.main.core.attach.ProxyDbInformation;
import com.sydalia.infra.main.core.attach.ProxyLoginMethod;
import com.sydalia.infra.main.core.attach.ProxyVersionInformation;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * receives the host and port of the attaching main and returns the proxy data needed for the attach
 */

public class RequestAttachGetProxyData implements InterfaceRequestXml {
    
    public static final String REQUEST_TYPE = "attach-get-proxy-data";
    
    public static final String NOT_MAIN = "not-main";
    public static final String NEW_ENCRYPTION = "new-encryption";
    
    @Override
    public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable {
        Parameters parameters = ParametersXml.produce(xmlRequest);
        String attachingMainName = parameters.getParameterValue("host", true);
        int attachingMainPort = parameters.getParameterValueAsInteger("port", true);
        // The return value is not used, so a rejection can only surface as a thrown exception,
        // which stops the request before any content is added to the reply.
        ProxyDbInformation.verifyAllowedOnProxy(attachingMainName, attachingMainPort);    
        
        MainThread.setMainThread(true);
        MainThread.setMainThread(false);
        // The uninstall check runs only when the PMDB manager reports ready; otherwise it is
        // skipped and the reply is built anyway.
        if (PmdbManager.getInstance().isReady()) {
            verifyActionItems();
        }

        xmlResponse.addContent(new ProxyDbInformation(attachingMainName, attachingMainPort, false).toXml());
        xmlResponse.addContent(new ProxyLoginMethod().toXml());
        xmlResponse.addContent(getIsNewEncrytion());
        // Only a main server adds version information; any other server answers with an empty
        // not-main element, so the caller can tell the two cases apart by which child is present.
        if (MainInformation.isMainServer()) {
            MainThread.setMainThread(true);
            xmlResponse.addContent(new ProxyVersionInformation().toXml());
        } else {
            xmlResponse.addContent(new Element (NOT_MAIN));
        }
    }
    
    /**
     * Gives the text true when the current encryption setting starts with the fixed prefix; any
     * other value gives false.
     */
    private Element getIsNewEncrytion() throws PssInternalException {
        EncryptionSettings encryptionSettings = new EncryptionSettings();
        String currentEncryption  = encryptionSettings.getCurrentEncryption();
        Element xmlEncryption = new Element(NEW_ENCRYPTION);
        if (currentEncryption.startsWith("_EncryptI3_D_")) { //NOSONAR
            xmlEncryption.setText("true"); //NOSONAR
        } else {
            xmlEncryption.setText("false"); //NOSONAR
        }
        return xmlEncryption;
    }
    
    /**
     * Returns quietly when no pending action item has origin UNINSTALL; one or more such items
     * cause an InfraException with error number 11739 and a server parameter naming the server of
     * the installed TYPE_FOCAL database installation.
     */
    private void verifyActionItems() throws PssInternalException {
        if (ActionItems.getPendingItems().filterByOrigin(ActionItemOrigin.UNINSTALL).getSize() == 0) {
            return;
        }
        InfraException e = new InfraException(null,
                "must complete uninstall action items before");
        e.setParameter("server",
                RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer()
                .getName());
        e.setErrorNumber(11739);
        throw e;
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
