/*
 * Runs an SDK schema script through a remote service, once per proxy. For each proxy it builds
 * script input from the product and technology codes plus that proxy's DBMS parameters. It sends
 * this to the service named at construction on the proxy's focal DB server, and it fails if the
 * returned output contains "FAIL-RESOURCE".
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;

public class SchemaScript extends SdkMessage
{

	private String m_serviceId;

	public SchemaScript(String serviceId)
	{
		m_serviceId = serviceId;
	}

	@Override
	public void perform(TechnologyCode technologyCode, String productCode, DbProxy dbproxy) throws PssInternalException
	{
		//run the client per each new proxy
		HashSet<DbProxy> proxiesList = new HashSet<DbProxy>();
		// A given proxy is used alone; with none, all proxies are loaded and the HashSet drops
		// duplicates. A failure on one proxy stops the loop, so later proxies are not run.
		if (dbproxy != null)
		{
			proxiesList.add(dbproxy);
		}
		else
		{
			proxiesList.addAll(DbProxies.loadAll(true));
		}

		for (DbProxy proxy : proxiesList)
		{
			performPerProxy(proxy, technologyCode, productCode);
		}
	}

	private void performPerProxy(DbProxy proxy, TechnologyCode technologyCode, String productCode) throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		// The product line is the product code followed directly by the technology code's string
		// form, so "crm" and "T1" give "crmT1".
		scriptInput.addLine("product", new StringBuffer().append(productCode).append(technologyCode).toString());

		new DbmsParameters(proxy).addParametersForScript(scriptInput, false, false);

		String input = scriptInput.getInputForScript();
		SdkLogger.getLogger().fine(new StringBuffer().append("parameters for sdk schema are:\n").append(scriptInput.getInputForLog()).toString());

		String output;

		try
		{
			//Run client and get input stream
			ClientData data = new ClientData(new ByteArrayInputStream(input.getBytes("UTF-8")));
			// The request is addressed as /server_id/<id> of the focal Pw DB server installed for
			// this proxy, and the input is sent as UTF-8 bytes.
			DbServer serverPw = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(proxy);
			final ClientRequestor requestor = new ClientRequestor(m_serviceId, new StringBuffer().append("/server_id/").append(serverPw.getId()).toString());
			data = requestor.sendAndReceive(data);
			InputStream result = data.getReturnedInputStream();

			output = new EnhancedInputStream(result).loadToString();
			SdkLogger.getLogger().fine(new StringBuffer().append("output from schema script:\n").append(output).toString());
		}
		catch (Exception e)
		{
			// Any failure while sending or reading the reply is wrapped with the service id.
			throw new InfraException(e, new StringBuffer().append("error in sending ").append(m_serviceId).append(" message").toString());
		}

		// The script signals its own failure only by "FAIL-RESOURCE" in its text output; the whole
		// output then becomes the error message.
		if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(output, "FAIL-RESOURCE"))
			throw new InfraException(null, new StringBuffer().append("error from script:\n").append(output).toString());

	}

}
