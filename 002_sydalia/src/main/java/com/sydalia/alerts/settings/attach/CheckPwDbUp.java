/*
 * Verifies, as an interactive step, that the warehouse database behind one proxy responds: it
 * shows progress message 11920, sends a predefined query to that proxy, and turns any failure into
 * an InfraException with error 11919 that stops the process.
 */
package com.sydalia.alerts.settings.attach;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Hashtable;

public class CheckPwDbUp extends GuiInteractiveWrapperStandardLog 
{
	private String m_proxyId = null;
	
	
	public CheckPwDbUp(GuiApi guiApi, String proxyId)
	{
		super(guiApi, SetupLogger.getLogger());
		m_proxyId = proxyId;
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		verifyPwDbUp();
	}

	/**
	 * Checks if PW DB is up. If it is not then throws an exception, breaking the process
	 * @throws InfraException
	 */
	private void verifyPwDbUp() throws PssInternalException
	{
		UiMessage uiMessage = new UiMessage(11920);
		GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);
    	try
    	{
    		// The query is sent with no parameters and its result is ignored; only whether the
    		// call throws matters.
    		Hashtable<String, Object> params = new Hashtable<String, Object>();
    		AttachManager.sendQueryRequestToProxyPW(m_proxyId, "getProxyPredefinedMetricsDefinitions" , params);
    	}
    	catch (Exception exception)
    	{
    		// Every exception type is caught, so any failure to reach the proxy is reported as the
    		// database being down, with the proxy id attached as log data.
    		InfraException infraException =
    			new InfraException(exception, "Performance Warehouse database of the attached node is down. Please start it and retry");
    		infraException.setErrorNumber(11919);
    		infraException.setLogData("1002969", new Object[] {m_proxyId});
    		throw infraException;
    	}
	}
	
	@Override
	protected void handleSkipIgnore(PssInternalException ex)
	{
		// Nothing to do
	}
}
