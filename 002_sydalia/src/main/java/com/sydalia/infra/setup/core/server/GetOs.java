/*
 * Collects a server's operating system facts as one XML element and copies them into a DbServer.
 * The element is either passed in directly, or built by invoke(), which gets a script result
 * string locally through CommandRunner or remotely through a ClientRequestor to the stored full
 * name and port, then parses it and keeps its root. Each getter reads one named child of that
 * element, parsing some as integers and mapping others through the flavor and type factories.
 * fillDbServer applies them all at once. The getters depend on the element already being set,
 * either by the element constructor or by a successful invoke().
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommandRunner;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
  * after running get-os it keeps all its data in one element
  * to let it return the results, there is a public fill function:
  *  db-server filler.
  *
  */

public class GetOs
{
	/**
	 * Message code used both by the local command runner and as the remote request code, so both
	 * paths ask for the same operation.
	 */
	private static final String GET_OS_MSG = "in-get-os";

    private String m_serverFullName;
	private int m_serverPort;
    private boolean m_installMode = false;
    private boolean m_local = false;

	//output data
	private Element m_getOsResult;

    /**
     * Marks the instance local, so invoke() runs the command on this machine and never uses a
     * server name or port; those stay null and 0.
     */
    public GetOs()
    {
        m_local = true;
    }

    /**
     * Copies name and port from the DbServer once; later changes to that record do not reach this
     * instance.
     */
    public GetOs(DbServer dbServer) throws PssInternalException
	{
	    this(dbServer.getFullName(), dbServer.getPort());
	}

	/**
	 * Wraps an already parsed result so the getters can be used without calling invoke().
	 */
	public GetOs(Element getOsResult)
	{
		m_getOsResult = getOsResult;
	}

	public GetOs(String serverFullName, int serverPort)
	{
        m_serverFullName = serverFullName;
		m_serverPort = serverPort;
	}

    /**
     * Only the remote path passes this on, as the requestor's install-key mode; the local path
     * ignores it, and it must be set before invoke().
     */
    public void setInstallMode(boolean installMode)
    {
        m_installMode = installMode;
    }

	public void invoke() throws PssInternalException
    {
        // Placeholder that ends up in the error log if reading the output fails before result is
        // assigned.
        String result = "not read yet";
        try
        {
            result = getScriptResult();
            // If parsing throws a PssInternalException, result already holds the raw text, so the
            // catch below logs exactly what failed to parse.
            m_getOsResult = XmlBuilder.loadString(result).getRoot();
        }
        catch (PssInternalException e)
        {
            // Wraps the cause with a fixed error number and the server and port parameters; for a
            // local instance these are null and 0.
            InfraException setupException = new InfraException(e, "get-os failed");
            setupException.setErrorNumber(17653);
			setupException.setParameter("server", m_serverFullName);
			setupException.setParameter("port", m_serverPort);
			setupException.addLogAdditionalParameter("script result:\n" + result);
            throw setupException;
        }
    }

	private String getScriptResult() throws PssInternalException
	{
		// Reads the whole stream into memory as one string.
		EnhancedInputStream in = new EnhancedInputStream(getScriptResultStream());
		String result = in.loadToString();
		return result;
	}

    private InputStream getScriptResultStream() throws PssInternalException
    {
        // Local mode skips building a request; the null third argument is passed to CommandRunner
        // as is.
        if (m_local)
        {
            return CommandRunner.runLocal("dummy", GET_OS_MSG, null);
        }

        // first create empty request
        Element requestXml = new Element("request");
        // The request body is an empty root element named request; the message code alone carries
        // the intent.
        ClientData clientData = new ClientData(new Document(requestXml));

		// create a requestor
		ClientRequestor clientRequestor = new ClientRequestor(GET_OS_MSG, m_serverFullName, m_serverPort);

		// send content
        clientRequestor.setInstallKeyMode(m_installMode);
		// The exchange returns a new ClientData whose returned stream holds the script output.
		clientData = clientRequestor.sendAndReceive(clientData);

		return clientData.getReturnedInputStream();
    }

    public Element getOsResult()
	{
		return m_getOsResult;
	}

    public OsFlavor getOsFlavor() throws PssInternalException
	{
        // Looks up the flavor child's text through the factory by database name.
        return new FactoryOsFlavor().getByDbName(m_getOsResult.getChildText("flavor"));
 	}

    public OsType getOsType() throws PssInternalException
    {
        return new FactoryOsType().getByDbName(m_getOsResult.getChildText("os"));
    }

    public OsVersion getOsVersion() throws PssInternalException
    {
        // version becomes the major part and release the minor, e.g. version 5 and release 11 give
        // OsVersion("5", "11").
        String major = m_getOsResult.getChildText("version");
        String minor = m_getOsResult.getChildText("release");
        return new OsVersion(major, minor);
    }

    public String getOsHardwareModel() throws PssInternalException
	{
		return m_getOsResult.getChildText("model");
	}

	public int getBits() throws PssInternalException
    {
        // Integer.parseInt throws NumberFormatException if the bits child is missing or not a
        // decimal integer; the cpu and core getters behave the same.
        return Integer.parseInt(m_getOsResult.getChildText("bits"));
    }

    public String getLibcVersion()
    {
        return m_getOsResult.getChildText("libc-version");
    }

    public int getCpus() throws PssInternalException
	{
		return Integer.parseInt(m_getOsResult.getChildText("cpu"));
	}

    public int getCores() throws PssInternalException
    {
        return Integer.parseInt(m_getOsResult.getChildText("core"));
    }

    private boolean getIsVm() throws PssInternalException
    {
        // Only the exact text "1" counts as a virtual machine; "0", "true" or any other value
        // gives false.
        String vmValue = m_getOsResult.getChildText("vm");
        if (vmValue.equals("1"))
        {
            return true;
        }
        return false;
}

    /**
     * Each getter reads the stored element, so the first lookup or parse that fails stops the
     * fill, and the setters already called stay applied to dbServer.
     */
    public void fillDbServer(DbServer dbServer) throws PssInternalException
    {
        dbServer.setOsFlavor(getOsFlavor());
        dbServer.setOsType(getOsType());
        dbServer.setOsVersion(getOsVersion());
        dbServer.setOsHardwareModel(getOsHardwareModel());
        dbServer.setBits(getBits());
        dbServer.setCpus(getCpus());
        dbServer.setCores(getCores());
        dbServer.setVm(getIsVm());
    }
}
