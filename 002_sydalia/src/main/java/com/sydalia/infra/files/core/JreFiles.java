package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The standard JRE that the product ships for a server: the JRE package of its platform and the
 * java libraries.
 */
public class JreFiles extends TransferredFiles
{
	/** the sub-component code of the JRE files of an installation */
	public static final String JRE = "jre";

	public JreFiles(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// The files are chosen for the server by PackagesSpecifierBa.
		addFiles(new PackagesSpecifierBa().getJreFiles(server));
	}

	/**
	 * @param focal whether the server is to hold a focal or the main rather than an agent; the
	 *            standard JRE is shipped alike for both
	 * @return whether a standard JRE is shipped for the server's operating system
	 */
	public static boolean isStandardJreAgentSupported(DbServer server, boolean focal) throws PssInternalException
	{
		// Every OS type but OTHER has a standard JRE; focal does not change the answer.
		return !server.getOsType().equals(FactoryOsType.OTHER);
	}
}
