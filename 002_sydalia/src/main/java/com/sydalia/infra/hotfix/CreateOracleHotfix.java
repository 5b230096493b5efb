/*
 * Builds a signed update bundle named OR_960_001 from fixed local source trees and copies it to a
 * network share. doWork runs the steps in a fixed order: it wipes the output tree, writes the
 * manifest and resources, packs the OracleHotfix class into update.jar, and builds six package
 * zips from staged copies. It then signs the seven files, zips the whole output folder, deletes
 * the folder and copies the bundle out. The package names listed in createManifest, the zip names
 * the create methods write and the names passed to signFile all have to agree, and any
 * PssInternalException ends the run and is printed by main.
 */
package com.sydalia.infra.hotfix;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManifest;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.filter.UpdateFilterAgent;
import com.sydalia.infra.update.core.filter.UpdateFilterRoot;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstallerAttached;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;

import test.com.precise.infra.up2date.core.Up2dateParameters;

public class CreateOracleHotfix
{
	//configuration
	private static final String PATH_OUTPUT_ROOT = "c:/my-updates-960";
	private static final String PATH_OUTPUT = PATH_OUTPUT_ROOT + "/auto_hotfix";
	/**
	 * Every package, the manifest and the saved resources go into PATH_UPDATE, the only folder
	 * created under PATH_OUTPUT, so the final archive of PATH_OUTPUT holds just this update's
	 * folder.
	 */
	private static final String PATH_UPDATE = PATH_OUTPUT + "/OR_960_001";
	/**
	 * Already ends in a backslash, so the string copyToPVersions appends to it starts with a
	 * second backslash.
	 */
	private static final String P_VERSIONS = "\\\\fileserver.example\\P_Versions\\v960_updates\\testenv\\Oracle\\";
	
	/**
	 * Filled on first use by createManifest or createUpdateJar, whichever runs first
	 * (createManifest, in doWork). Both therefore read the same Class, and the installer class
	 * name in the manifest names the class that is packed into update.jar.
	 */
	private static Class oracleHotfixClass;
	
	/**
	 * main file, entry point
	 */
	public static void main(String[] args)
	{
		// Wall-clock start; the elapsed milliseconds are printed only when doWork returns
		// normally, since the catch block prints the exception instead.
		long startTime = System.currentTimeMillis();
		System.out.println("starting");
		
		try
		{
			CreateOracleHotfix updateTestCreatorOracle = new CreateOracleHotfix();
			updateTestCreatorOracle.doWork();
			
			long totalTime = System.currentTimeMillis() - startTime;
			System.out.println("done, total time:"  + totalTime + "ms");
		}
		catch (Exception e)
		{
			PssInternalException.printMessageStackTrace(e);
		}
	}
	
	/**
	 * do work worker
	 */
	private void doWork() throws PssInternalException
	{
		//delete output directory
		new LocalFilesUtility().deleteFileRecursive(PATH_OUTPUT);
		//create the folder
		new File(PATH_UPDATE).mkdirs();
		
		//create the manifest and save it
		createManifest();
		
		//save resources
		Up2dateParameters.saveResource("OR_960_001", PATH_UPDATE);
		
		
		//create update.jar
		createUpdateJar();
		
		//update ba
		createBaAll();
		
		//collector's
		createCollectorAll();		
		createCollectorLinux();
		createCollectorSunOS();
		createCollectorWin();
		
		//ddmls
		createDdmlAll();
		
		//sign all files
		signFile(PATH_UPDATE + "/psor_ba_ALL_001.zip");
		// Signing runs after every zip has been closed, so each call works on finished content,
		// and before zipAllUpdate, which archives the folder in its signed state; the seven paths
		// match the seven package names in createManifest.
		signFile(PATH_UPDATE + "/psor_ddml_ALL_001.zip");
		signFile(PATH_UPDATE + "/psor_collector_ALL_001.zip");
		signFile(PATH_UPDATE + "/psor_collector_WIN_001.zip");
		signFile(PATH_UPDATE + "/psor_collector_Linux_001.zip");
		signFile(PATH_UPDATE + "/psor_collector_SunOS_001.zip");
		signFile(PATH_UPDATE + "/update.jar");
		
		
		//make the update zip file
		zipAllUpdate();
		
		//delete output directory
		new LocalFilesUtility().deleteFileRecursive(PATH_OUTPUT);
		
		
		//copy to P_Versions
		copyToPVersions();
	}
	
	/**
	 * copies the file to the p_location
	 */
	private void copyToPVersions() throws PssInternalException
	{
		// Same path zipAllUpdate writes to; the archive lies in PATH_OUTPUT_ROOT, outside
		// PATH_OUTPUT, so it survives the deletion of PATH_OUTPUT that doWork performs just before
		// this copy.
		String filePath = PATH_OUTPUT_ROOT + "/OR_960_001.zip";
		
		String dest = P_VERSIONS + "\\OR_960_001\\OR_960_001.zip";
		System.out.println("copy to " + dest);
		
		new EnhancedFile(filePath).copyToFile(dest);
	}
	
	/**
	 * create the update ba all
	 */
	private void createBaAll() throws PssInternalException
	{
		System.out.println("creating ba_all");
		
		// Files are staged in a temporary folder beside the zip and removed after zipping, so the
		// folder never reaches the final bundle. If a copy throws, the folder stays behind until
		// the next run's initial deletion of PATH_OUTPUT clears it, and every create method
		// follows this pattern.
		String fileNameTempFolder = PATH_UPDATE + "/psor_ba_ALL_001.zip_temp";

		String SRC = "c:/P4/Database_Group/Precise_SQL/9.6.1/files/ALL/ba";

		//Oracle
		//install script for ba
		String file = "products/oracle/install/11g/DBA_Install_Base_Objects_11g.sql";
		// Each relative path is kept under the staging folder, so the file sits at the same path
		// inside the zip as it had under SRC.
		copyPackageFile(fileNameTempFolder, SRC, file);

		//mapping file versions
		file = "products/oracle/mapping/supported-versions.txt";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_UPDATE + "/psor_ba_ALL_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		// The zip must be closed before the staging folder is deleted and before signFile reads
		// it.
		zipFile.close();
		
		//delete folder
		new LocalFilesUtility().deleteFileRecursive(fileNameTempFolder);
	}

	/**
	 * create update ddml all
	 */
	private void createDdmlAll() throws PssInternalException
	{
		System.out.println("creating ddml_all");
		
		String fileNameTempFolder = PATH_UPDATE + "/psor_ddml_ALL_001.zip_temp";
		String SRC = "c:/P4/Database_Group/Precise_SQL/9.6.1/files/ALL/ddmls";
		
		//copy package + folder
		String file = "products/dbms/files/tables_definition/ps_or_events_db_entities.xml";		
		copyPackageFile(fileNameTempFolder, SRC, file);		
		
		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_UPDATE + "/psor_ddml_ALL_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		zipFile.close();
		
		//delete folder
		new LocalFilesUtility().deleteFileRecursive(fileNameTempFolder);
	}
	
	/**
	 * create update collector all
	 */
	private void createCollectorAll() throws PssInternalException
	{
		System.out.println("creating collector_all");
		
		String fileNameTempFolder = PATH_UPDATE + "/psor_collector_ALL_001.zip_temp";
		String SRC = "c:/P4/Database_Group/Precise_SQL/9.6.1/files/ALL/collector";
		
		//copy collector_all -- mapping events
		String file = "products/oracle/mapping/events.txt";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		//copy collector_all -- package files
		file = "products/oracle/install/I4OGrants110.sql";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		file = "products/oracle/install/I4OGrants120.sql";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_UPDATE + "/psor_collector_ALL_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		zipFile.close();
		
		//delete folder
		new LocalFilesUtility().deleteFileRecursive(fileNameTempFolder);
	}
	
	/**
	 * create update collector win
	 */
	private void createCollectorWin() throws PssInternalException
	{
		System.out.println("creating collector_win");
		
		String fileNameTempFolder = PATH_UPDATE + "/psor_collector_WIN_001.zip_temp";
		String SRC = "c:/P4/Database_Group/Precise_SQL/9.6.1/files/WIN/collector";
		
		//copy collector_win -- mapping 
		String file = "products/oracle/mapping/Windows_SE_AMD64_64_11.2.0.4_offsets.txt";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_UPDATE + "/psor_collector_WIN_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		zipFile.close();
		
		//delete folder
		new LocalFilesUtility().deleteFileRecursive(fileNameTempFolder);
	}
	
	/**
	 * create update collector linux
	 */
	private void createCollectorLinux() throws PssInternalException
	{
		System.out.println("creating collector_linux");
		
		String fileNameTempFolder = PATH_UPDATE + "/psor_collector_Linux_001.zip_temp";
		String SRC = "c:/P4/Database_Group/Precise_SQL/9.6.1/files/Linux/collector";
		
		//copy collector_linux -- mapping 
		String file = "products/oracle/mapping/Linux_i386_32_11.2.0.4_offsets.txt";
		// Three architecture variants of the offset mapping go into this one package, each copied
		// to its own path under the staging folder.
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		file = "products/oracle/mapping/Linux_i686_32_11.2.0.4_offsets.txt";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		file = "products/oracle/mapping/Linux_x86_64_64_11.2.0.4_offsets.txt";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_UPDATE + "/psor_collector_Linux_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		zipFile.close();
		
		//delete folder
		new LocalFilesUtility().deleteFileRecursive(fileNameTempFolder);
	}
	
	/**
	 * create update collector sunos
	 */
	private void createCollectorSunOS() throws PssInternalException
	{
		System.out.println("creating collector_sunos");
		
		String fileNameTempFolder = PATH_UPDATE + "/psor_collector_SunOS_001.zip_temp";
		String SRC = "c:/P4/Database_Group/Precise_SQL/9.6.1/files/SunOS/collector";
		
		//copy collector_sunos -- mapping 
		String file = "products/oracle/mapping/SunOS_sparc_64_11.2.0.4_offsets.txt";
		copyPackageFile(fileNameTempFolder, SRC, file);
		
		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_UPDATE + "/psor_collector_SunOS_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		zipFile.close();
		
		//delete folder
		new LocalFilesUtility().deleteFileRecursive(fileNameTempFolder);
	}
	
	
	
	/**
	 * method that does the copy of the file
	 */
	private void copyPackageFile(String outputPackage, String sourcePackage, String packageFile) throws PssInternalException
	{
		// Source and destination share the same relative path: with SRC ending in ALL/collector
		// and the file products/oracle/mapping/events.txt, the copy lands at
		// <staging>/products/oracle/mapping/events.txt.
		String source = sourcePackage + "/" + packageFile;
		String dest = outputPackage + "/" + packageFile;
		System.out.println("copy " + source + " to " + dest);
		new EnhancedFile(source).copyToFile(dest);
	}
	
	/**
	 * create the zip of the whole update
	 */
	private void zipAllUpdate() throws PssInternalException
	{
		System.out.println("creating update zip");
		
		// The whole PATH_OUTPUT tree, which by now holds only PATH_UPDATE with its signed
		// packages, manifest and resources, is archived. The output zip is written one level up,
		// in PATH_OUTPUT_ROOT, so it is not swept into itself.
		String fileNameTempFolder = PATH_OUTPUT;

		//package files
		EnhancedZipFile zipFile = new EnhancedZipFile(PATH_OUTPUT_ROOT + "/OR_960_001.zip");
		zipFile.createNew();
		zipFile.addFolderToZip(fileNameTempFolder, "");
		zipFile.close();

	}
	
	/**
	 * signs the file
	 */
	private void signFile(String file) throws PssInternalException
	{
		System.out.println("sign " + file);
		
		// A PRIVATE_KEY system property, set for example with -DPRIVATE_KEY on the java command
		// line, overrides the default key path below.
		String keyFilePath = System.getProperty("PRIVATE_KEY");
		if (keyFilePath == null)
		{
			keyFilePath = "B:\\infra\\integration\\9.0\\RSA\\development\\private_key.rsa";
		}

		String command = "B:\\infra\\integration\\9.0\\binaries\\WIN\\fm.exe" + " -makersa " + file + " " + keyFilePath;
		CommandDynamicBufferStdHandles appruntime = new CommandDynamicBufferStdHandles(command);
		appruntime.run();
		String result = appruntime.getAllResult();
		// Failure is judged only from the captured output text, which is lower-cased. Any
		// occurrence of "error" or "cannot find the path" raises an InfraException carrying the
		// command and its output, and this stops doWork before the bundle is zipped.
		if ((EnhancedString.lower(result).indexOf("error") != -1) || (EnhancedString.lower(result).indexOf("cannot find the path") != -1))
		{
			InfraException exception = new InfraException(null, "error in command:\n" + command + "\nerror is:\n" + result);
			throw exception;
		}
	}
	
	
	/**
	 * create update.jar for this update
	 */
	private void createUpdateJar() throws PssInternalException
	{
		System.out.println("creating update jar");
		
		String fileNameUpdateJar = PATH_UPDATE + "/update.jar";
		
		//create the zip file
		EnhancedZipFile zipFile = new EnhancedZipFile(fileNameUpdateJar);
		zipFile.createNew();
		
		// Same lazy lookup as in createManifest; in doWork the manifest step has already filled
		// the cache, so this branch reuses it.
		Class cls = oracleHotfixClass;
		if (cls == null)
		{
			// The component type of an empty OracleHotfix array is OracleHotfix's Class object,
			// the same value as the class literal.
			cls = new OracleHotfix[0].getClass().getComponentType();
			oracleHotfixClass = cls;
		}
		
		addClassToZip(zipFile, cls);
		
		//close
		zipFile.close();
	}
	
	/**
	 * adds a class to the zip
	 */
	private void addClassToZip(EnhancedZipFile zipFile, Class<?> addClass) throws PssInternalException
	{
		String updateClassName = addClass.getName();
		// Turns a class name into its resource path, e.g. com.sydalia.infra.hotfix.OracleHotfix
		// becomes com/sydalia/infra/hotfix/OracleHotfix.class.
		updateClassName = new EnhancedString(updateClassName).replaceAll(".", "/");
		updateClassName += ".class";
        ClassLoader loader = addClass.getClassLoader();
		// Resolves the .class file through the loader that loaded the class; if getResource finds
		// nothing it returns null, and getFile then throws a NullPointerException.
		String updateClassLocation = loader.getResource(updateClassName).getFile();
		// The entry name is the package-style resource path, so update.jar holds the class where a
		// class loader reading the jar looks for it.
		zipFile.addFileToZip(updateClassLocation, updateClassName);
	}
	
	/**
	 * create manifest, save it to output directory directory
	 */
	private void createManifest() throws PssInternalException
	{
		System.out.println("creating manifest");
		
		// The same id string names PATH_UPDATE's folder, the resource set saved in doWork and the
		// final archive.
		UpdateId currentUpdateId = new UpdateId("OR_960_001");
		
		//filters
		UpdateVersions filterVersions = new UpdateVersions(false);
		// Only version 9.6.0 is added to this set; the other UpdateVersions passed to the manifest
		// is built with true and left empty.
		filterVersions.add(new UpdateVersion("9.6.0"));
		
		UpdateInstaller installer = new UpdateInstallerAttached();
		Class hotfixClass = oracleHotfixClass;
		if (hotfixClass == null)
		{
			hotfixClass = new OracleHotfix[0].getClass().getComponentType();
			oracleHotfixClass = hotfixClass;
		}
		// Only the class name goes to the installer; createUpdateJar packs that same cached class
		// into update.jar.
		installer.initalize(hotfixClass.getName(), null, currentUpdateId);
		
		//filter products
		UpdateFilterRoot filterRoot = new UpdateFilterRoot();
		addFilterProducts(filterRoot);
				
		//packages
		UpdatePackages packages = new UpdatePackages(currentUpdateId);
		// These seven names match, one for one, the files doWork builds and signs in PATH_UPDATE.
		packages.addPackage("psor_ba_ALL_001.zip");
		packages.addPackage("psor_ddml_ALL_001.zip");
		packages.addPackage("psor_collector_ALL_001.zip");
		packages.addPackage("psor_collector_Linux_001.zip");
		packages.addPackage("psor_collector_WIN_001.zip");
		packages.addPackage("psor_collector_SunOS_001.zip");
		packages.addPackage("update.jar");
		
		//create
		UpdateManifest updateManifest = new UpdateManifest
		(
			currentUpdateId,
			filterVersions, 
			new UpdateVersions(true),
			packages,
			filterRoot, 
			installer, 
			new UpdatePrerequisites(), 
			getCumulativeFor(),
			new UpdatesIds(),
			new UpdatesIds(),
			true,    //requires selection
			false,   //rebootNodeAfterInstallation
			false,   //rebootNodeBeforeInstallation
			0L,      //diskSpaceRequired
			false,   //asyncronousInstallation
			false,   //allowInstallationWithOtherUpdates
			false,   //will not restart all nodes
			false    //will not restart shared means
		);
		
		//save to output
		updateManifest.save(PATH_UPDATE);
	}
	
	/**
	 * adds to the filters the filter products that we want
	 */
	private void addFilterProducts(UpdateFilterRoot filterRoot)
	{
		// A single agent filter keyed on the infrastructure product code, with null as its second
		// argument, is the only product filter added to the root.
		filterRoot.add(new UpdateFilterAgent(RegisteredProductInfrastructure.PRODUCT_CODE, null));
	}
	
	/**
	 * returns the updates this manifest is cumulative for (none)
	 */
	private UpdatesIds getCumulativeFor() throws PssInternalException
	{
		// A new collection is built on each call, so callers never share one instance.
		UpdatesIds collection = new UpdatesIds();
		return collection;
	}
}
