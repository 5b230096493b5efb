/*
 * Builds an update package with the id IN_960_101 for version 9.6.0. It writes a manifest, an
 * update.jar holding the Hotfix960 class and four package zips into a staging folder, then signs
 * each archive with an external tool. It zips the staging tree into one archive, deletes the
 * staging tree and copies that archive to a shared test folder. All steps share the path constants
 * and the lazily set hotfixClass field, and doWork fixes the order they run in.
 */
package com.sydalia.infra.hotfix;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManifest;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.filter.UpdateFilterAgent;
import com.sydalia.infra.update.core.filter.UpdateFilterRoot;
import com.sydalia.infra.update.core.filter.UpdateFilterUnion;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstallerAttached;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;

import test.com.precise.infra.up2date.core.Up2dateParameters;

/**
 * infra update tool
 */
public class CreateHotfix960
{
	/** 
	 * members
	 */
	
	// related version
	private static final String		RELATED_VERSION		=	"9.6.0";

	// output update path 
	private static final String		PATH_OUTPUT_ROOT	= 	"c:/my-updates-" + RELATED_VERSION;
	/**
	 * Staging root: zipAllUpdate packs everything under it, so only files meant for the final
	 * archive may be left here.
	 */
	private static final String		PATH_OUTPUT			=	PATH_OUTPUT_ROOT + "/auto_hotfix";
	/**
	 * Folder named after the update id; the manifest, update.jar and all package zips are written
	 * here.
	 */
	private static final String		PATH_UPDATE			=	PATH_OUTPUT + "/IN_960_101";
	
	// P versions path
	private static final String		PVERSIONS			=	"\\\\filer.example\\P_Versions\\v960_updates\\";
	private static final String		UPDATES_TESTENV		=	PVERSIONS + "testenv\\infra\\";
		
	/**
	 * Holds the Hotfix960 class once it is first resolved, so the manifest and the jar both refer
	 * to the same class.
	 */
	private static Class hotfixClass;
	
	/**
	 * main
	 * @param args
	 */
	public static void main(String[] args)
	{
		long start_time = System.currentTimeMillis();
		System.out.println("starting");
		// Any exception from the steps is caught and printed here; "done" and the elapsed time are
		// printed only when every step succeeds.
		try
		{
			CreateHotfix960 x = new CreateHotfix960();
			x.doWork();
			long total_time = System.currentTimeMillis() - start_time;
			System.out.println("done, total time:" + total_time + "ms");
		}
		catch (Exception e)
		{
			PssInternalException.printMessageStackTrace(e);
		}
	}

	/**
	 * work
	 */
	private void doWork() throws PssInternalException
	{		
		// prepare local directory
		RegisteredProductInsight.m_loadSdkTechnologies = false;
		// Removes the staging tree from an earlier run first, so stale packages or temp folders
		// cannot end up in the new archive.
		new LocalFilesUtility().deleteFileRecursive(PATH_OUTPUT);
		new File(PATH_UPDATE).mkdirs();
		
		// manifest
		createManifest();
		
		// copy resource
		Up2dateParameters.saveResource("IN_960_101", PATH_UPDATE);
		
		// core jar
		createUpdateJar();

		// target files
		createPsorBaAll();
		// Each create method builds its zip in PATH_UPDATE; these names must match the packages
		// listed in createManifest.
		createPsorCollectorUnix();
		createPsorI4oUnix();
		createPssySharedWin();
		
		// sign files
		signFile(PATH_UPDATE + "/psor_ba_ALL_101.zip");
		signFile(PATH_UPDATE + "/psor_ba_ALL_101.zip"); // do it twice for ba
		signFile(PATH_UPDATE + "/pssy_shared_WIN_101.zip");
		signFile(PATH_UPDATE + "/psor_collector_UNIX_101.zip");
		signFile(PATH_UPDATE + "/psor_i4o_UNIX_101.zip");
		// Signing comes before zipAllUpdate so that whatever the signing tool writes is packed
		// into the final archive.
		signFile(PATH_UPDATE + "/update.jar");
		
		// zip all
		zipAllUpdate();
		
		// delete local directory
		new LocalFilesUtility().deleteFileRecursive(PATH_OUTPUT);
		
		// copy update to precise versions
		copyToPVersions();
	}
	
	/**
	 * creates pssy_shared_WIN_101.zip
	 * @throws PssInternalException
	 */
	private void createPssySharedWin() throws PssInternalException
	{
		System.out.println("creating pssy_shared_win");
		
		// prepare folder
		String tempFolder = PATH_UPDATE + "/pssy_shared_WIN_101.zip_temp";
		// The files are staged in a temp folder named after the zip and zipped from there; the
		// folder is then deleted so zipAllUpdate does not pack it.
		new LocalFilesUtility().copyFileRecursive("C:/P4/Infrastructure_Group/PIF/trunk/other/hotfix/pssy_shared_WIN/", tempFolder, true, false);
		
		// compress files
		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/pssy_shared_WIN_101.zip");
		zip.createNew();
		zip.addFolderToZip(tempFolder, "");
		zip.close();
		
		// delete temp folder
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
	}
	
	/**
	 * creates psor_i4o_unix_101.zip
	 * @throws PssInternalException
	 */
	private void createPsorI4oUnix() throws PssInternalException
	{
		System.out.println("creating psor_i4o_unix");
		
		// prepare folder
		String tempFolder = PATH_UPDATE + "/psor_i4o_UNIX_101.zip_temp";
		String targetFile = tempFolder + "/products/oracle/bin/pss_start.sh";
		// copyToFile writes the script under products/oracle/bin inside the temp folder, so the
		// zip entry keeps that relative path.
		new EnhancedFile("c:/P4/Database_Group/Precise_SQL/9.6.1/files/UNIX/i4o/products/oracle/bin/pss_start.sh").copyToFile(targetFile);
		// pc2Unix is applied to the staged copy only, so the source script is left as it is.
		new EnhancedFile(targetFile).pc2Unix();
		
		// compress files
		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/psor_i4o_UNIX_101.zip");
		zip.createNew();
		zip.addFolderToZip(tempFolder, "");
		zip.close();
		
		// delete temp folder
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
	}
	
	/**
	 * creates psor_collector_unix_101.zip
	 * @throws PssInternalException
	 */
	private void createPsorCollectorUnix() throws PssInternalException
	{
		System.out.println("creating psor_collector_unix");
		
		// prepare folder
		String tempFolder = PATH_UPDATE + "/psor_collector_UNIX_101.zip_temp";
		// Reused for each script in turn; both scripts land in the same install folder and go into
		// a single zip.
		String targetFile;
		
		// actItem.sh
		targetFile = tempFolder + "/products/oracle/install/actItem.sh";
		new EnhancedFile("c:/P4/Database_Group/Precise_SQL/9.6.1/files/UNIX/collector/products/oracle/install/actItem.sh").copyToFile(targetFile);
		new EnhancedFile(targetFile).pc2Unix();
		
		// verifyGroup.sh
		targetFile = tempFolder + "/products/oracle/install/verifyGroup.sh";
		new EnhancedFile("c:/P4/Database_Group/Precise_SQL/9.6.1/files/UNIX/collector/products/oracle/install/verifyGroup.sh").copyToFile(targetFile);
		new EnhancedFile(targetFile).pc2Unix();
		
		// compress files
		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/psor_collector_UNIX_101.zip");
		zip.createNew();
		zip.addFolderToZip(tempFolder, "");
		zip.close();
		
		// delete temp folder
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
	}
	
	/**
	 * creates new psor_ba_ALL_101.zip
	 * @throws PssInternalException
	 */
	private void createPsorBaAll() throws PssInternalException
	{
		System.out.println("creating psor_ba_all");
		
		// prepare folder
		String tempFolder = PATH_UPDATE + "/psor_ba_ALL_101.zip_temp";
		// Same staging pattern as the other packages, with a single script under
		// products/oracle/install.
		String targetFile = tempFolder + "/products/oracle/install/verify-instance.sh";
		new EnhancedFile("c:/P4/Database_Group/Precise_SQL/9.6.1/files/ALL/ba/products/oracle/install/verify-instance.sh").copyToFile(targetFile);
		new EnhancedFile(targetFile).pc2Unix();
		
		// compress files
		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/psor_ba_ALL_101.zip");
		zip.createNew();
		zip.addFolderToZip(tempFolder, "");
		zip.close();
		
		// delete temp folder
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
	}
		
	/**
	 * copies update into testing environment precise versions folder
	 * @throws PssInternalException
	 */
	private void copyToPVersions() throws PssInternalException
	{
		// Reads the archive from PATH_OUTPUT_ROOT, which is outside PATH_OUTPUT, so it is still
		// there after doWork deletes the staging tree.
		String source = PATH_OUTPUT_ROOT + "/IN_960_101.zip";
		// The target sits in a subfolder named after the update id.
		String target = UPDATES_TESTENV + "\\IN_960_101\\IN_960_101.zip";

		System.out.println("copy to " + target);
		
		new EnhancedFile(source).copyToFile(target);
	}
	
	/**
	 * zip all update files
	 * @throws PssInternalException
	 */
	private void zipAllUpdate() throws PssInternalException
	{
		System.out.println("creating update zip");
		
		// The archive is written to the output root rather than inside PATH_OUTPUT, so it never
		// tries to contain itself.
		EnhancedZipFile zip = new EnhancedZipFile(PATH_OUTPUT_ROOT + "/IN_960_101.zip");
		zip.createNew();
		// The empty prefix puts auto_hotfix and the IN_960_101 folder at the top level of the
		// archive.
		zip.addFolderToZip(PATH_OUTPUT, "");
		zip.close();
	}
		
	/**
	 * sign file <br>
	 * uses fm utility
	 * @param file
	 * @throws PssInternalException
	 */
	private void signFile(String file) throws PssInternalException
	{
		System.out.println("sign " + file);
		
		// prepare command
		String privateKey = System.getProperty("PRIVATE_KEY");
		// A PRIVATE_KEY system property overrides the default key path; without it the built-in
		// path is used.
		if (privateKey == null)
			privateKey = "B:\\infra\\integration\\9.0\\RSA\\development\\private_key.rsa";
		
		String commandLine = "B:\\infra\\integration\\9.0\\binaries\\WIN\\fm.exe" + 
							" -makersa " + file + " " + privateKey;
		
		// run command
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();
		
		// check result
		String output = command.getAllResult();
		// The tool's output is lowercased and searched for "error" or "cannot find the path";
		// either match throws, carrying the command line and the output, which stops doWork before
		// zipping.
		if (EnhancedString.lower(output).indexOf("error") != -1 || EnhancedString.lower(output).indexOf("cannot find the path") != -1)
			throw new InfraException(null, "error in command:\n" + commandLine + "\nerror is:\n" + output);
	}
		
	/**
	 * creates update.jar file<br>
	 * includes Hotfix960.class file
	 * @throws PssInternalException
	 */
	private void createUpdateJar() throws PssInternalException
	{
		System.out.println("creating update jar");
		
		EnhancedZipFile	zip = new EnhancedZipFile(PATH_UPDATE + "/update.jar");
		zip.createNew();
		// The expression yields Hotfix960.class through the component type of an empty array. It
		// is cached in hotfixClass, which createManifest normally sets first.
		addClassToZip(zip, hotfixClass != null ? hotfixClass : (hotfixClass = new Hotfix960[0].getClass().getComponentType()));
		zip.close();
	}
	
	/**
	 * add class to zip file
	 * @param zip
	 * @param addClass
	 * @throws PssInternalException
	 */
	private void addClassToZip(EnhancedZipFile zip, Class<?> addClass) throws PssInternalException
	{			
		String classLocation = addClass.getName();

		// The dotted class name becomes a slash-separated resource path ending in .class, and it
		// is used both to find the class file and as its entry name in the jar.
		classLocation = new EnhancedString(classLocation).replaceAll(".", "/") +  ".class";

		ClassLoader loader = addClass.getClassLoader();
		// The class loader locates the compiled class file, and its file path is the source added
		// to the zip.
		String filePath = loader.getResource(classLocation).getFile();
		zip.addFileToZip(filePath, classLocation);
	}

	/**
	 * creates update manifest
	 * @throws PssInternalException
	 */
	private void createManifest() throws PssInternalException
	{
		System.out.println("creating manifest");
		
		// update id
		UpdateId updateId = new UpdateId("IN_960_101");

		// versions
		UpdateVersions versions = new UpdateVersions(false);
		// The update targets only RELATED_VERSION.
		versions.add(new UpdateVersion(RELATED_VERSION));
		
		// installer (the jar file is created separately)
		UpdateInstaller installer = new UpdateInstallerAttached();
		// The installer is set up with the Hotfix960 class name, which is packaged separately by
		// createUpdateJar. Whichever of the two methods runs first resolves and caches the class.
		installer.initalize(hotfixClass != null ? hotfixClass.getName() : (hotfixClass = new Hotfix960[0].getClass().getComponentType()).getName(), null, updateId);
		
		// filter
		UpdateFilterRoot filterRoot = new UpdateFilterRoot();
		addFilterProducts(filterRoot);
				
		// packages
		UpdatePackages packages = new UpdatePackages(updateId);
		// The package names here must match the files built and signed in doWork, since the
		// manifest refers to them by name.
		packages.addPackage("psor_ba_ALL_101.zip");
		packages.addPackage("pssy_shared_WIN_101.zip");
		packages.addPackage("psor_collector_UNIX_101.zip");
		packages.addPackage("psor_i4o_UNIX_101.zip");		
		packages.addPackage("update.jar");
				
		// old versions
		UpdateVersions versionsIgnore = new UpdateVersions(true); 
				
		// create manifest
		UpdateManifest manifest = new UpdateManifest(updateId, versions, versionsIgnore, packages, filterRoot, installer, new UpdatePrerequisites(),
													new UpdatesIds(), new UpdatesIds(), new UpdatesIds(), true, false, false, 0L, false, false, false, false);

		// The manifest is saved in PATH_UPDATE next to the packages, so zipAllUpdate includes it.
		manifest.save(PATH_UPDATE);
	}
	
	/**
	 * add product filters
	 * @param filterRoot
	 */
	private void addFilterProducts(UpdateFilterRoot filterRoot)
	{
		UpdateFilterUnion	updateFilterUnion;
		updateFilterUnion = new UpdateFilterUnion();
		// A single union holding one agent filter for the infrastructure product code is the whole
		// filter tree.
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductInfrastructure.PRODUCT_CODE, null));		
		filterRoot.add(updateFilterUnion);
	}	
}
