package com.sydalia.pw.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.ServerCliFiles;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Package lists for the Pw "ba" component. The two-argument overload returns the product's "ba"
 * archive for all servers plus its per-flavor variant. The overload with a sub-parameter answers
 * only for the JRE and server CLI sub-parameters. For those it returns the "shared_db" archives.
 * On Windows it also adds the one authentication DLL package that matches the server's bitness and
 * hardware model. For any other sub-parameter it returns null, and callers must handle that.
 */
public class PackagesSpecifierPwForBa extends PackagesSpecifier
{
	/**
	 * Prefix of the platform-specific DLL package names; a suffix of "32", "AMD64" or "IA64" is
	 * appended to it.
	 */
	public static final String PW_AUTHENTICATION_DLL_PACKAGE_PREFIX = "pspw_dll_";
	
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();

		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductPw.PRODUCT_CODE, "ba"));
		transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductPw.PRODUCT_CODE, "ba"));

		return transferredFiles;
	}

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer, String subParameterValue) throws PssInternalException
	{
		// subParameterValue must not be null, because equals is called on it. Both JreFiles.JRE
		// and ServerCliFiles.SERVER_CLI lead to the same package list.
		if (!subParameterValue.equals(JreFiles.JRE) && 
			!subParameterValue.equals(ServerCliFiles.SERVER_CLI))
			return null;

        return addJreFiles(dbServer);
	}

	/**
	 * Builds a new list of the shared_db archives, for all flavors and per flavor, and adds a DLL
	 * package only for Windows servers. On other operating systems the result holds just these two
	 * archives.
	 */
	private TransferredFiles addJreFiles(DbServer dbServer) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductPw.PRODUCT_CODE, "shared_db"));
		transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductPw.PRODUCT_CODE, "shared_db"));

		// Windows servers also get the authentication DLL matching their platform
		if (dbServer.getOsType().equals(FactoryOsType.WIN))
		{
			// A 32-bit Windows server gets "pspw_dll_32" whatever its hardware model.
			if (dbServer.getBits() == 32)
			{
				transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer, null, PW_AUTHENTICATION_DLL_PACKAGE_PREFIX + "32"));
			}
			else
			{
				// On a server that is not 32-bit, a hardware model of exactly "AMD64" selects
				// "pspw_dll_AMD64". Any other model string selects "pspw_dll_IA64".
				if (dbServer.getOsHardwareModel().equals("AMD64"))
				{
					transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer, null, PW_AUTHENTICATION_DLL_PACKAGE_PREFIX + "AMD64"));
				}
				else
				{
					transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer, null, PW_AUTHENTICATION_DLL_PACKAGE_PREFIX + "IA64"));
				}
			}
		}

		return transferredFiles;
	}
}
