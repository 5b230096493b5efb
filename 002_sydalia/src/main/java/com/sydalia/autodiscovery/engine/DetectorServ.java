package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADSession;
import com.sydalia.autodiscovery.client.ADSessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.logger.Level;

import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a detector for the received request properties and writes its result to the output stream.
 */
public class DetectorServ extends AdRequestRedirectToMain
{
	public void doWork(ServerClassDataInterface clientData, Integer proxyId) throws Exception
	{
		// Used to store data for I3Listener logging
		StringBuffer messageInputBuf = new StringBuffer();
		String result;
		
		// Keeps the previous wrapper setting so it can be restored after the detector runs.
		boolean originalEnableWrapper = I3Util.enableInfraSessionWrapper();
		
		try
		{
	    	// Read properties from the ns input stream
	    	InputStream nsStream = clientData.getInputStream();
	    	Properties props = StringUtils.getInputStreamProperties(nsStream, messageInputBuf);
	    	// The password value is masked before the request text is logged.
	    	ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "DetectorServ has received request to activate a detector with the follwing data: "+maskPassword(messageInputBuf), null);

	    	// extract the relevant parameters
			// Session with a 5 minute timeout
			ADSession session = ADSessionFactory.createADSession(300000L, 0L);
			
			String targetServer = (String)props.get("target-host");
			String username = (String)props.get("user");
			String password = (String)props.get("password");
			String serverName = (String)props.get(ADThreadPoolExecutor.SERVER_NAME_PROPERTY);
			// OS type is always "unix" here; these settings become the shared entry for this
			// server name.
			ServerSettings serverSettings = new ServerSettings(serverName, "unix" , username, password);
			ServersSettings.getInstance().setServerSettings(serverSettings);

            String serverIdStr = (String)props.get(ADThreadPoolExecutor.SERVER_ID_PROPERTY);
            Integer serverId = null;
            if(null != serverIdStr)
            {
                // Throws NumberFormatException on a non-numeric id; the catch below logs it.
                serverId = Integer.valueOf(serverIdStr);
            }
            else
            {
                // determine the server ID by the command properties
                DbProxy proxy = DbProxy.loadById(proxyId, true);
                
                // Find the server ID
                DbServer serverDb = DbServer.loadByProxyAndName(proxy, serverName, false, true);
                // When neither an id nor a matching server name is present, serverDb may be null;
                // the error ends up in the catch below.
                serverId = serverDb.getId();
            }
			
			if(targetServer == null)
				targetServer = serverName;

			// The full raw request text is forwarded to the detector, not just the parsed
			// properties.
			result = session.getLegacyDetectorResult(serverId, targetServer, clientData.getServiceId(), messageInputBuf.toString(), false);
			
			session.close();
			clientData.getOutputStream().write(result.getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
		}
		catch(Throwable t)
		{
			// On failure nothing is written to the output stream; the caller gets an empty
			// response.
			ADLogger.focalLogger.log(Level.SEVERE, "1005141", new Object[]{clientData.getServiceId(),maskPassword(messageInputBuf)}, t);
		}
        // Runs after both success and the catch, so the wrapper flag is always restored.
        I3Util.setEnableInfraSessionWrapper(originalEnableWrapper);

	}

	/** Returns the request text with the password value masked, for logging. */
	private static String maskPassword(StringBuffer messageInput)
	{
		String text = messageInput.toString();
		try
		{
			String password = StringUtils.getProperties(text).getProperty("password");
			// An empty password is left alone, since replacing "" would insert the mask between
			// every character.
			if(password != null && password.length() > 0)
				return text.replace(password, "****");
		}
		catch(Exception e)
		{
			// the text could not be parsed, log it as is
		}
		return text;
	}
}
