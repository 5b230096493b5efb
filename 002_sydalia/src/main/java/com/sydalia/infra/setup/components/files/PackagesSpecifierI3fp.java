/*
 * Extends the BA package choice for the i3fp component. It starts from the parent's file set and
 * adds JreFiles again, this time regardless of the server's relay or JRE flags. It then adds the
 * i3fp internal packages and, for each installable OS type, both BA packages from the main server.
 * This lets the server receive BA installers for every platform.
 */
package com.sydalia.infra.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierI3fp extends PackagesSpecifierBa 
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess p_setupProcess, DbServer serverForInstallation) throws PssInternalException 
	{
		TransferredFiles files = super.getFilesForInstallationComponent(p_setupProcess, serverForInstallation);
		
		files.addFiles(new JreFiles(p_setupProcess,serverForInstallation));
		// Adds the ini zip for all platforms plus the i3fp zips for all platforms and per flavor.
		// Only the two i3fp files have extraction switched off.
		addI3fpInternalFiles(files,serverForInstallation);
		files.addFiles(getBAsInstallationFiles());		
		
		return files;
	}

	private void addI3fpInternalFiles(TransferredFiles files,	DbServer serverForInstallation) throws PssInternalException 
	{
		files.addFile(new TransferredFileZipForAll(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, "ini"));
		TransferredFile internalServiceFiles = new TransferredFileZipForAll(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, "i3fp");
		internalServiceFiles.setExtract(false);
		files.addFile(internalServiceFiles);

		TransferredFile internalSpecificServiceFiles = new TransferredFileZipPerFlavor(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE, "i3fp");
		internalSpecificServiceFiles.setExtract(false);
		files.addFile(internalSpecificServiceFiles);
	}
	
	/**
	 * Adds two files per installable OS type, so three types give six files. The result does not
	 * depend on any target server.
	 */
	public TransferredFiles getBAsInstallationFiles() throws PssInternalException
	{
		TransferredFiles ret = new TransferredFiles();
		FactoryOsType factoryOsType = new FactoryOsType();
		for (OsType osType : factoryOsType.getAllInstallableTypes()) 
		{
			addBAsInstallationFiles(ret,osType);
		}
		return ret;
	}

	// Adds both the self-extracting and the zip BA package for the given OS type, taken from the main server
	private void addBAsInstallationFiles(TransferredFiles ret,OsType p_osType) throws PssInternalException 
	{
		// The main server is looked up again for each OS type. The names are "ba_" plus the OS
		// package name, followed either by that type's self-extract suffix or by ".zip".
		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		String osName = p_osType.getPackageName();		
		TransferredFile baSelfExtract = new TransferredFile(mainServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ba_" + osName + p_osType.getPackageSelfExtractSuffix());
		TransferredFile baZip = new TransferredFile(mainServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ba_" + osName + ".zip");
		baSelfExtract.setExtract(false);
		baZip.setExtract(false);
		ret.addFile(baSelfExtract);
		ret.addFile(baZip);		
	}	
}
