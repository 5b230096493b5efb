/*
 * Command-line driver on the main server that builds a self-extracting package for a dormant
 * template listener. It models a dummy server from the requested OS, CPU model and bits, stages
 * the infrastructure files that server needs via the installed main server, and extracts them into
 * a timestamped temp folder. It then adds setup.xml, the password encryption settings, the dormant
 * settings file and an exist marker to that folder. Finally it zips the folder, wraps it into an
 * OS-specific self-extract file and marks the dormant action item used. One settings object
 * records every extracted file before it is saved.
 */
package com.sydalia.infra.cli.drivers.install.dormant;

import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFiles;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerNew;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.SelfExtract;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.dormant.DormantSettings;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.util.LinkedList;

public class DriverDormantPrepare extends ScriptDriver
{

	/**
	 * The fixed dummy-server name also keys parameter names, as in
	 * server-machine-port-template-listener.
	 */
	public static final String DORMANT_SERVER_NAME = "template-listener";

	@Override
	protected void addValidArguments()
	        throws PssInternalException
	{
		super.addValidArguments();
		getArguments().addValidArgument("installation-cd-path");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("output-file");
		getArguments().addValidArgument("os");
		getArguments().addValidArgument("cpu-model");
		getArguments().addValidArgument("bits");
	}

	@Override
	public void doWork()
	        throws PssInternalException
	{
		// The main-server check runs first; getFilesToMain relies on the installed main server
		// record.
		MainInformation.verifyMainServer();
		DbServer dummyServer = getDummyServer();
		// The prefix encodes the OS package name and bits, as in
		// template-listener_SelfExtract_<package>_64bits. It is passed to getOutputFile with the
		// flavor's binary extension.
		String filePrefix = "template-listener_SelfExtract_" + dummyServer.getOsType().getPackageName() + "_" + dummyServer.getBits() + "bits";
		String outputFile = getOutputFile(filePrefix, dummyServer.getOsFlavor().getBinaryExtension(), false);
		DormantSettings settingsFile = new DormantSettings(dummyServer.getProxy());
		// The temp folder name carries a timestamp from getTimeForFileName, so repeated runs use
		// separate folders.
		String tempFolder = "infra/cli2/output/template-listener_temp_" + new EnhancedTime().getTimeForFileName();
		extractFiles(tempFolder, dummyServer, settingsFile);
		createSetupFile(tempFolder, dummyServer);
		copyPasswordEncryption(tempFolder);
		// The settings are saved only after extractFiles, because handleFile adds each extracted
		// file to them.
		settingsFile.save(tempFolder);
		// The marker goes under infra/dormant, the folder where DriverDormantInstall writes its
		// complete and fail markers.
		new EnhancedFile(tempFolder + "/" + "./infra/dormant/exist.ind").createWithTimestampData();
		createSelfExtract(tempFolder, outputFile, dummyServer);
		DormantActionItem.markUsed();
	}

	/**
	 * Copies the local password encryption settings into the package at the same relative path.
	 */
	private void copyPasswordEncryption(String tempFolder)
	        throws PssInternalException
	{
		new EnhancedFile("./infra/passwords/settings.xml")
		        .copyToFile(tempFolder + "/" + "./infra/passwords/settings.xml");
	}

	/**
	 * Zips the temp folder, deletes the folder, wraps the zip into a self-extract for the dummy
	 * server's OS, then deletes the zip. The zip name gets its own, later timestamp.
	 */
	private void createSelfExtract(String tempFolder, String outputFile, DbServer dummyServer)
	        throws PssInternalException
	{
		String tempZip = "infra/cli2/output/template-listener_temp_" + new EnhancedTime().getTimeForFileName() + ".zip";
		EnhancedZipFile.runZipCommand(tempFolder, tempZip);
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
		SelfExtract.createSelfExtract(dummyServer.getOsType(), tempZip, outputFile);
		new File(tempZip).delete();
	}

	/**
	 * Starts from the dummy server built from the CLI arguments, then fixes the name, JRE flag and
	 * clean version.
	 */
	private DbServer getDummyServer()
	        throws PssInternalException
	{
		DbServer dummyServer = DriverListRequiredFilesForServerNew.getDummyServer(getArguments());
		dummyServer.setName(DORMANT_SERVER_NAME);
		dummyServer.setJre(true);
		dummyServer.setCleanVersion("9.6.3.000");
		Parameters parameters = getArguments().toParameters();
		// The port comes from server-machine-port-template-listener if given, otherwise from the
		// site config server port.
		int port = parameters.getParameterValueAsIntegerWithDefault("server-machine-port-" + dummyServer.getName(),
		        new SiteConfigParms().getI3FPServerPort());
		dummyServer.setPort(port);
		return dummyServer;
	}

	/**
	 * Builds setup.xml through a dummy setup process. Name, flavor, port and the encrypted fixed
	 * password are set first, then the CLI parameters are applied on top.
	 */
	private void createSetupFile(String outputFolder, DbServer dummyServer)
	        throws PssInternalException
	{
		SetupProcessDummy process = new SetupProcessDummy(null);
		Parameters parameters = process.getParameters();
		parameters.setParameter("handle-server-machine-name", dummyServer.getName());
		parameters.setParameter("server-machine-flavor-" + dummyServer.getName(), dummyServer.getOsFlavor());
		parameters.setParameter("server-machine-port-" + dummyServer.getName(), dummyServer.getPort());
		parameters.setParameter("server-machine-security-encrypted-password-" + dummyServer.getName(), new I3Encrypt().encrypt("ABCDabcd"));
		CliParameters cliParameters = new CliParameters(getArguments());
		parameters.setParameters(cliParameters.toParameters());

		ServerParameters serverParameters = new ServerParameters(process, "handle-server-machine-name", false);
		SetupFile file = new SetupFile(serverParameters);
		file.create(outputFolder + "/" + "setup.xml");
	}

	private void extractFiles(String outputFolder, DbServer dummyServer, DormantSettings settingsFile)
	        throws PssInternalException
	{
		// The write test makes a missing or unwritable temp folder fail before any file is
		// fetched.
		checkPermissions(outputFolder);
		TransferredFiles files = DriverListRequiredFiles.getFilesForServer(dummyServer, RegisteredProductInfrastructure.PRODUCT_CODE,
		        RegisteredProductInfrastructure.INSTALLATION_BA, null, true);
		files.setExtract(true);
		getFilesToMain(files, dummyServer);
		DbProxy dbProxy = dummyServer.getProxy();
		// Two passes: infrastructure files, whose names start with psin, are extracted first, then
		// all others.
		extractFiles(outputFolder, settingsFile, files, dbProxy, true);
		extractFiles(outputFolder, settingsFile, files, dbProxy, false);
	}

	private void extractFiles(String outputFolder, DormantSettings settingsFile, TransferredFiles files, DbProxy dbProxy, boolean onlyInfra)
	        throws PssInternalException
	{
		DistributionSource distributionSource = DistributionSource.getInstance();
		for (TransferredFile transferredFile : files.getAll())
		{
			boolean isInfra = transferredFile.getFileName().startsWith("psin");
			// With onlyInfra true, non-psin files are skipped; with false, psin files are skipped.
			// Across both passes, each listed file is therefore handled once.
			if (onlyInfra ? !isInfra : isInfra)
			{
				continue;
			}
			handleFile(distributionSource, transferredFile.getFileName(), dbProxy, settingsFile, outputFolder);
			// After each file, its partial staging files for the proxy are extracted as well.
			LinkedList<File> partialsList = DistributionSource.getInstance().getPartialStaging(dbProxy,
			        transferredFile.getFileName());
			for (File partial : partialsList)
			{
				handleFile(distributionSource, partial.getName(), dbProxy, settingsFile, outputFolder);
			}
		}
	}

	/**
	 * Prepares the file list against the installed main server, using the optional CD path and the
	 * main proxy id, after clearing the distribution cache. It then retargets the list at the
	 * dummy server and transfers it for an INSTALL event with extraction turned off.
	 */
	private void getFilesToMain(TransferredFiles files, DbServer dummyServer)
	        throws PssInternalException
	{
		SetupProcessDummy process = new SetupProcessDummy(null);
		String dvdPath = getArguments().getArgument("installation-cd-path", false);
		if (dvdPath != null)
		{
			process.getParameters().setParameter("installation-cd-path", dvdPath);
		}
		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		process.getParameters().setParameter("detected-proxy-id", mainServer.getProxy().getId());
		DistributionSource.clearCache();
		files.setServer(mainServer);
		files.prepare(process);
		files.setServer(dummyServer);
		files.setExtract(false);
		files.transfer(process, FileExtractEventType.INSTALL);
	}

	/**
	 * Creates the folder and proves it writable by writing and deleting a test file.
	 */
	private void checkPermissions(String outputFolder)
	        throws PssInternalException
	{
		new File(outputFolder).mkdirs();
		File test = new File(outputFolder + "/test");
		new EnhancedFile(test).createWithTimestampData();
		test.delete();
	}

	/**
	 * Fetches the file for the proxy from the distribution source, records it in the settings,
	 * then extracts it locally into the output folder.
	 */
	private void handleFile(DistributionSource distributionSource, String fileName, DbProxy dbProxy, DormantSettings settingsFile,
	        String outputFolder)
	        throws PssInternalException
	{
		File file = distributionSource.getFile(dbProxy, fileName, null, true);
		settingsFile.addFile(file);
		new LocalFilesUtility().extractFileLocal(file.getPath(), outputFolder);
	}

}
