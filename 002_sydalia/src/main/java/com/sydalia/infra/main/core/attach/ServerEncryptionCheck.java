package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * <p/>
 * check encryption password on server</p>
 */
public class ServerEncryptionCheck extends GuiInteractiveWrapperStandardLog {

    private String m_serverFullName;
    private int m_serverPort;
    private String m_alternativeEncryptionFolder;
    private String m_usedEncryptionFolder;
    private boolean m_showCopyMessage;

    /**
     * Constructor
     *
     * @param guiApi                      gui
     * @param serverFullName              name of server
     * @param serverPort                  local listener port
     * @param alternativeEncryptionFolder encryption folder to check
     * @param showCopyMessage             suggest to copy keys if needed
     */
    public ServerEncryptionCheck(GuiApi guiApi, String serverFullName, int serverPort, String alternativeEncryptionFolder, boolean showCopyMessage) {
        super(guiApi, MainLogger.getLogger());
        // Errors are reported without offering the user an ignore choice, so failures always reach
        // the caller.
        setIncludeIgnore(false);
        m_serverFullName = serverFullName;
        m_serverPort = serverPort;
        m_alternativeEncryptionFolder = alternativeEncryptionFolder;
        m_showCopyMessage = showCopyMessage;
    }

    /** Checks that the target listens properly */
    public void verifyServerUp() throws PssInternalException {
        CommunicationVerifier verifier = new CommunicationVerifier();
        verifier.verifyListener(m_serverFullName, m_serverPort, true, false);
    }

    /** Checks if the listener use either the default encryption or the alternative encryption */
    public String getUsedEncryption() throws PssInternalException {
        invoke();
        return m_usedEncryptionFolder;
    }

    /** Checks if the listener use either the default encryption or the alternative encryption */
    protected void doUnsafeProcess() throws PssInternalException {
        try {
            detectFolder();
        } catch (PssInternalException e) {
            // Without the copy message the original error is passed on unchanged; with it, the
            // user is told to copy the encryption folder from main.
            if (!m_showCopyMessage)
                throw e;

            DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
            InfraException ex = new InfraException(e, "need to copy encryption folder");
            ex.setErrorNumber(11725);
            ex.setParameter("server", m_serverFullName);
            ex.setParameter("folder", m_alternativeEncryptionFolder);
            ex.setParameter("main-root", mainServer.getInstallationFolder());
            ex.setParameter("main-server", mainServer.getName());
            throw ex;
        }
    }

    /** Leaves the used folder null if the default encryption works, otherwise tries the alternative one */
    private void detectFolder() throws PssInternalException {
        // Cached crypt streams are cleared so the check really tests the keys the server now uses,
        // not ones cached by an earlier check.
        CryptStreamFactory.clearCache();
        m_usedEncryptionFolder = null;
        CommunicationVerifier verifier = new CommunicationVerifier();
        try {
            verifier.verifyListener(m_serverFullName, m_serverPort, true, true);
        } catch (Exception e) {
            // Only a connection failure means the listener is down; any other failure is taken as
            // a key mismatch, and the alternative folder is tried.
            if (CommunicationConnectException.isConnectError(e))
                throw new InfraException(e, "listener on server " + m_serverFullName + " port " + m_serverPort + " is down");

            m_usedEncryptionFolder = m_alternativeEncryptionFolder;
            verifier.setEncrytionFolder(m_usedEncryptionFolder);
            // If the alternative keys fail too, this throws, and the folder stays set to the
            // alternative.
            verifier.verifyListener(m_serverFullName, m_serverPort, true, true);
        }
    }

    /**
     * Skip and ignore requests are left empty, so nothing is done when the user chooses them.
     */
    protected void handleSkipIgnore(PssInternalException exception) throws PssInternalException {
        // do nothing
    }
}
