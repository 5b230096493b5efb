/*
 * Chooses which package files are sent to a server for the BA component. The two-argument path
 * adds one BA package with extraction off, plus the JreFiles set when the server needs a JRE. That
 * BA package is a per-platform zip when packages-as-zip is true and a self-extracting file
 * otherwise. The subtype path returns JRE files alone, or JRE files plus the self-extracting BA
 * package for the server CLI. getJrePackage maps the server's OS type, bit width and hardware
 * model to a JRE package name.
 */
package com.sydalia.infra.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.ServerCliFiles;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileSelfExtract;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierBa extends PackagesSpecifier
{
	/**
	 * Name of the zip-for-all package that getJreFiles adds next to the platform JRE.
	 */
	public final static String JAVALIB = "javalib";
	public final static String PREFIX = "psin_ba_";
	public final static String BA_WIN_EXE = "psin_ba_WIN.exe";

	public TransferredFiles getFilesForInstallationComponent(SetupProcess p_setupProcess, DbServer serverForInstallation) throws PssInternalException
	{
		TransferredFiles ret = new TransferredFiles();
		
		// With a null process, or with packages-as-zip absent, the self-extracting package is
		// chosen.
		boolean getAsZip = false;
		if (p_setupProcess != null)
		{
			getAsZip = p_setupProcess.getParameters().getParameterValueAsBooleanWithDefault("packages-as-zip", false);	
		}
		
		TransferredFile installationFile = null;
		if (getAsZip)
		{
			installationFile = new TransferredFileZipPerPlatform(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, "ba");
		}
		else
		{
			installationFile = new TransferredFileSelfExtract(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, "ba");			
		}
		
		installationFile.setExtract(false);
		ret.addFile(installationFile);

		// The process may be null here; isServerUsingJre then decides from the server record
		// alone.
		if (isServerUsingJre(p_setupProcess, serverForInstallation))
		{
			ret.addFiles(new JreFiles(p_setupProcess,serverForInstallation));
		}
		
		return ret;
	}
	
	/**
	 * subType must be non-null, since equals is called on it.
	 */
	public TransferredFiles getFilesForInstallationComponent(SetupProcess p_setupProcess, DbServer serverForInstallation, String subType) throws PssInternalException
	{
		if (subType.equals(JreFiles.JRE))
		{
			return getJreFiles(serverForInstallation);
		}
		else if (subType.equals(ServerCliFiles.SERVER_CLI))
		{
			TransferredFiles ret = getJreFiles(serverForInstallation);
			ret.addFile(new TransferredFileSelfExtract(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, "ba"));
			return ret; 
		}
		// Any other subtype gives null rather than an empty set, so callers must test for it.
		return null;
	}
	
	// A server needs the JRE if it uses a communication relay or is marked to use the JRE
	private boolean isServerUsingJre(SetupProcess p_setupProcess, DbServer p_dbServer) throws PssInternalException
	{
		// The key carries the server name, e.g. "server-machine-use-communication-relay-" followed
		// by that name. Without a setup process only the server record counts.
		Boolean useRelay = p_setupProcess == null ? null : p_setupProcess.getParameters().getParameterValueAsBoolean("server-machine-use-communication-relay-" + p_dbServer.getName(), false);
		// Checks run in a fixed order: relay parameter, relay flag on the server, JRE parameter,
		// JRE flag on the server. The first true value wins, and a null or false value falls
		// through to the next check.
		if (useRelay != null && useRelay.booleanValue())
		{
			return true;
		}
	
		if (p_dbServer.getRelay()) 
		{
			return true;			
		}
		
		// The same local is reused for the JRE parameter, whose key also ends with the server
		// name.
		useRelay = p_setupProcess == null ? null : p_setupProcess.getParameters().getParameterValueAsBoolean("server-machine-use-jre-" + p_dbServer.getName(), false);
		if (useRelay != null && useRelay.booleanValue())
		{
			return true;
		}
		if (p_dbServer.getJre()) 
		{
			return true;			
		}		
		return false;		
	}
	
	/**
	 * Always returns two files: the platform JRE package and the javalib zip.
	 */
	public TransferredFiles getJreFiles(DbServer serverForInstallation) throws PssInternalException
	{
		TransferredFiles ret = new TransferredFiles();
		ret.addFile(getJrePackage(serverForInstallation));
		ret.addFile(new TransferredFileZipForAll(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, JAVALIB));
		return ret;
	}
	
	
	/**
	 * JRE packages pass a null product code. Examples: Windows at 32 bits gives "jre_32"; Windows
	 * at 64 bits with model AMD64 gives "jre_AMD64"; AIX at 64 bits gives "jre_64". An OS type not
	 * matched below gives plain "jre".
	 */
	public TransferredFile getJrePackage(DbServer serverForInstallation) throws PssInternalException
	{
		if (serverForInstallation.getOsType().equals(FactoryOsType.AIX))
		{
			return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_" + Integer.toString(serverForInstallation.getBits()));			
		}
		
		if (serverForInstallation.getOsType().equals(FactoryOsType.WIN))
		{
			if (serverForInstallation.getBits() == 32)
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_" + Integer.toString(serverForInstallation.getBits()));
			}
			else if (serverForInstallation.getOsHardwareModel().equals("AMD64"))
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_AMD64");
			}
			else
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_IA64");
			}
		}
			
		if (serverForInstallation.getOsType().equals(FactoryOsType.LINUX))
		{
			if (serverForInstallation.getBits() == 32)
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_" + Integer.toString(serverForInstallation.getBits()));
			}
			else if (serverForInstallation.getOsHardwareModel().equals("x86_64"))
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_AMD64");
			}
			else
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_IA64");
			}			
		}
	
		if (serverForInstallation.getOsType().equals(FactoryOsType.HP))
		{
			// Only HP models that start with "ia64" get the IA64 package; every other HP model
			// gets PA-RISC.
			if (serverForInstallation.getOsHardwareModel().startsWith("ia64"))
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_IA64");	
			}
			else
			{
				return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre_PA-RISC");
			}						
		}

		return new TransferredFileZipPerPlatform(serverForInstallation, null, "jre");
	}
}
