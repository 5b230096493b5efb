package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

public class CheckFocalUp extends GuiInteractiveWrapperStandardLog {

    private ProductCode m_productCode;
    private DbProxy m_dbProxy;

	public CheckFocalUp(GuiApi guiApi, ProductCode productCode, DbProxy dbProxy) throws PssInternalException {
		super(guiApi, SetupLogger.getLogger());

		setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());

		m_productCode = productCode;
		m_dbProxy = dbProxy;
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException {

		// verify server is up
		verifyServer();

		// verify focal is installed and up
		while (true) {

			try {
				verifyFocalUp();
				// succeeded, stop execution
				return;
			}
			catch (PssInternalException psse) {
				// failed
				
				// attempt to start focal
				if (!new StartFocal(getGuiApi()).startFocal(m_dbProxy, m_productCode)) {
					// focal was not started - get out of execution
					throw psse;
				}
			}
		}
	}

	/**
	 * verify server (focal's server) is up
	 * 
	 * @throws PssInternalException
	 */
	private void verifyServer() throws PssInternalException {

		DbInstallation installation = DbInstallation.loadByProductAndType(m_dbProxy, m_productCode, InstallationCode.FOCAL, false /*includeUnmonitored*/, true /*mandatory*/);
		// The installation is loaded as mandatory, so a missing focal installation makes the load
		// throw.
		DbServer dbServer = installation.getServer();

		new CheckServerUp(getGuiApi(), dbServer).invoke();
	}

	private void verifyFocalUp() throws PssInternalException{

		UiMessage uiMessage = new UiMessage(17622);
		uiMessage.setParameter("product", m_productCode);
		GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);

		try {
			CommunicationVerifier verifier = new CommunicationVerifier();
			// The path addresses the FP agent of this product under this proxy.
			verifier.verifyAgentUp("/proxy/" + m_dbProxy.getId() + "/product_n_code/" + m_productCode + "/FP");
		}
		catch (Exception e) {
			InfraException ie = new InfraException(e, "focal (" + m_productCode + ") is down");
			ie.setErrorNumber(17623);
		
			// add data to message
			ie.setParameter("product", m_productCode);
			
			throw ie;
		}
	}

	@Override
	protected void handleSkipIgnore(PssInternalException ie) {
	}
}
