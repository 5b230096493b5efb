/*
 * Builds a deployment zip for a target platform and returns its path. create() makes a uniquely
 * named temp folder under ./infra/thin. extractFiles then fetches the distribution packages chosen
 * by the product list and OS and, in full mode, unpacks them into that folder. createFiles writes
 * keys, settings, jars, scripts and resource files into the same tree, after which the tree is
 * zipped and deleted. Package files are obtained through RequestFileLocation and
 * DistributionSource on the main server. Elsewhere, the remote path is asked for with an
 * "in-setup-simple" request and the file is downloaded once into a local distribution cache.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.requests.RequestFileLocation;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.ThinKeysCreator;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.jdom.Element;

public class ThinDeployment
{
/**
 * Base name of the jar that createFilesJars copies into the package's j2ee library folder.
 */
public static final String BACKWARD_COMPATIBLE = "ps_in_Util_backward_compatible";
/**
 * When false, package files are still fetched but not unpacked, and updateFiles does nothing.
 */
private boolean m_full;
private DbProxy m_proxy;
private String m_application;
private String m_tier;
private String m_dvd;	
private DbServer m_targetPlatform;
/**
 * Comma-separated product keys, matched case-insensitively against JE, WW, DN and IN; null means
 * all four.
 */
private String m_products;
/**
 * Product keys compared with the lowercased entries of m_products.
 */
private static String JE = "j2ee";
private static String WW = "web";
private static String DN = "dotnet";
private static String IN = "insight";
//---------------------------------------------------------------------------------------------------------------
public ThinDeployment(DbProxy dbProxy, String application, String tier, DbServer targetPlatform, String dvd, boolean full, String products)
	{
	m_proxy = dbProxy;
	m_application = application;
	m_tier = tier;
	m_targetPlatform = targetPlatform;
	m_dvd = dvd;
	m_full = full;
	m_products = products;
	
	System.out.println("DEPLOYMENT: Products " + products);
	}
//---------------------------------------------------------------------------------------------------------------
public String create() throws PssInternalException
	{
	// Timestamp plus a random value from 0 to Integer.MAX_VALUE - 1, so two packages built in the
	// same time unit still get different folders and zip names.
	String name = new EnhancedTime().getTimeForFileName() + "_" + new Random().nextInt(Integer.MAX_VALUE);
	String tempFolder = "./infra/thin/" + name;
	new File(tempFolder).mkdirs();
	
	// Extraction runs first because updateFiles copies, moves and edits files under infra/bin that
	// this class does not write itself.
	extractFiles(tempFolder);
	createFiles(tempFolder);
	
	// Removes any distribution subfolder from the temp tree so it is not put into the zip.
	new LocalFilesUtility().deleteFileRecursive(tempFolder + "/" + "distribution");	

	String zipFileName = "./infra/thin/" + name + ".zip";
	EnhancedZipFile zipFile = new EnhancedZipFile(zipFileName);
	zipFile.createNew();
	// An empty prefix makes the zip entries relative to the temp folder, so the package unpacks
	// without the generated folder name.
	zipFile.addFolderToZip(tempFolder, "");
	zipFile.close();
	// The temp tree is removed only after the zip is closed; the returned zip file is left for the
	// caller.
	new LocalFilesUtility().deleteFileRecursive(tempFolder);
	return zipFileName;
	}
//---------------------------------------------------------------------------------------------------------------
private String getJ2eeDeployment()
{
// One fixed package name, used whatever the target platform is.
return "psje_deployment_ssl_package_ALL.zip";
}


//---------------------------------------------------------------------------------------------------------------
private void extractFile(String tempFolder, String fileName) throws PssInternalException
	{
	File file;
	// On the main server the file is first copied via RequestFileLocation for m_dvd and the proxy,
	// then taken from DistributionSource. Elsewhere it comes from the local cache or is downloaded
	// into it.
	if (MainInformation.isMainServer())
		{
		copyFileToI3fp(fileName);
		file = DistributionSource.getInstance().getFile(m_proxy, fileName, null, true);
		}
	else
		{
		file = copyRemoteFileIfRequired(tempFolder, fileName);
		}
	
	// In non-full mode the fetch above still happens, but nothing is unpacked into the temp
	// folder.
	if (m_full == false)
		{
		return;
		}
			
	new EnhancedZipFile(file.getPath()).extractAll(tempFolder);
	}
//---------------------------------------------------------------------------------------------------------------
private void copyFileToI3fp(String fileName) throws PssInternalException
	{
	RequestFileLocation.copyFileToI3fp(fileName, m_dvd, m_proxy);	
	}
//---------------------------------------------------------------------------------------------------------------
private void extractFiles(String tempFolder) throws PssInternalException
	{
	String[] productsArray = {""};
	
	String[] reference = {JE, DN, IN, WW};
	// The JRE package for the target platform is extracted first, whatever products were asked
	// for.
	String jre = new PackagesSpecifierBa().getJrePackage(m_targetPlatform).getFileName();
	extractFile(tempFolder, jre);
	
	if (m_products != null)
		{
		// Entries are lowercased but not trimmed: "J2EE,Web" gives {"j2ee","web"}, while "j2ee,
		// web" gives " web", which matches no key.
		productsArray = m_products.toLowerCase().split(",");
		}
	else
		{
		productsArray = reference;
		}
	
	// A set makes repeated entries harmless and turns the later checks into simple lookups.
	Set<String> productsList = new HashSet<String>(Arrays.asList(productsArray));
	
	// The base package name depends on the OS type's package name and is extracted for every
	// product choice.
	String ba = "psin_ba_" + m_targetPlatform.getOsType().getPackageName() + ".zip";
	extractFile(tempFolder, ba);
	
	extractFile(tempFolder, "pspw_ba_ALL.zip");
	
	if (productsList.contains(JE))
		{
			extractFile(tempFolder, getJ2eeDeployment());
		}
	
	// For example, products "j2ee" alone still pull in the four web _ALL packages, because either
	// key selects them.
	if (productsList.contains(WW) || productsList.contains(JE))
		{
			extractFile(tempFolder, "psww_resources_ALL.zip");
			extractFile(tempFolder, "psww_agents_ALL.zip");
			extractFile(tempFolder, "psww_ba_ALL.zip");
			extractFile(tempFolder, "psww_shared_ALL.zip");
		}
	
	if (productsList.contains(IN))
		{
			extractFile(tempFolder, "psis_resources_ALL.zip");
			extractFile(tempFolder, "psis_ba_ALL.zip");
			extractFile(tempFolder, "psis_common_ALL.zip");
		}
	
	if (productsList.contains(IN))
		{
			extractFile(tempFolder, "psis_remote_" + m_targetPlatform.getOsFlavor().getPackageName() + ".zip");
			extractFile(tempFolder, "psis_agent_" + m_targetPlatform.getOsType().getPackageName() + ".zip");
			extractFile(tempFolder, "psis_ba_" + m_targetPlatform.getOsType().getPackageName() + ".zip");
		}
		
	if (productsList.contains(WW))
		{
			extractFile(tempFolder, "psww_agents_" + m_targetPlatform.getOsType().getPackageName() + ".zip");
			extractFile(tempFolder, "psww_ba_" + m_targetPlatform.getOsType().getPackageName() + ".zip");
		}

	// The final pair depends only on the OS type: Windows gets the two dotnet packages, every
	// other type gets the UNIX web agents and web base packages.
	if (m_targetPlatform.getOsType().equals(FactoryOsType.WIN))
		{
		extractFile(tempFolder, "psdn_deployment_ssl_package_WIN.zip");
		extractFile(tempFolder, "psdn_ba_ALL.zip");
		}
	else
		{
		extractFile(tempFolder, "psww_agents_UNIX.zip");
		extractFile(tempFolder, "psww_ba_UNIX.zip");
		}
	}
//---------------------------------------------------------------------------------------------------------------
private File copyRemoteFileIfRequired(String tempFolder, String fileName) throws PssInternalException
	{
	// The cache folder is named after the folder that holds the remote file, so files from
	// different remote folders do not collide.
	String remotePath = getRemotePath(fileName);
	String remoteFolder = new EnhancedFile(remotePath).getDirectory();
	remoteFolder = new EnhancedFile(remoteFolder).getFileWithoutFolder();
		
	String localFile = "./infra/thin/distribution/" + remoteFolder + "/" + fileName;
	// Once a file is in the local cache it is reused by later packages and is not downloaded
	// again.
	if (new File(localFile).exists() == false)
		{
		copyRemoteFile(remotePath, localFile);
		}
	return new File(localFile);
	}
//---------------------------------------------------------------------------------------------------------------
private void copyRemoteFile(String remotePath, String localFile) throws PssInternalException
	{
	// Parent folders are created first because the download writes straight to localFile.
	new EnhancedFile(localFile).createFoldersForFile();
	FilesHandler handler = new FilesHandler("/main", true);
	handler.getFile(remotePath, localFile);
	}
//---------------------------------------------------------------------------------------------------------------
private String getRemotePath(String fileName) throws PssInternalException
	{
	// Sends the file name, the proxy id and, if set, the dvd in one "file-location" request; the
	// first response must contain a path child.
	Requestor requestor = new Requestor("in-setup-simple");
	Element data = new Element("dummy");
	data.addContent(new Element("file").setText(fileName));		
	data.addContent(new Element("proxy").setText(Integer.toString(m_proxy.getId())));
	if (m_dvd != null)
		{
		data.addContent(new Element("dvd").setText(m_dvd));
		}
	requestor.addRequest("file-location", data);
	requestor.sendRequests();
	String path = XmlUtility.getChildTextMandatory(requestor.getFirstResponse(), "path");
	return path;
	}
//---------------------------------------------------------------------------------------------------------------
private void createFiles(String root) throws PssInternalException
	{
	// The AES key must exist before createFilesEncryption encrypts the store password, and it is
	// created first.
	createFilesEncryption(root);
	createFilesGeneral(root);
	createFilesSettings(root);
	createFilesJars(root);
	updateFiles(root);
	copyFilesFromI3fp(root);
	}
//---------------------------------------------------------------------------------------------------------------
private void copyFilesFromI3fp(String root) throws PssInternalException 
	{
	// Server resources for the default UI language are copied to the same relative path inside the
	// package.
	String resourcesFolder = "./products/gui/website/webapps/i3/Shared/resource/" + UiLanguage.DEFAULT.getCode() + "/server/";
	copyFilesFromI3fp(root, resourcesFolder, resourcesFolder);
	
	FilesHandler handler = new FilesHandler();
	// Three default XML files are fetched into products/www/install/deploy; the folder is created
	// first so the downloads have a target.
	String sourceFolder = RegistryDefaultFile.DEFAULTS_FOLDER + "/ww/";
	String targetFolder = root + "/products/www/install/deploy/";
	new File(targetFolder).mkdirs();
	
	String fileName = "instance-properties.xml";
	handler.getFile(sourceFolder + fileName, targetFolder + fileName);
	
	fileName = "server-properties.xml";
	handler.getFile(sourceFolder + fileName, targetFolder + fileName);
	
	fileName = "www-fp.xml";
	handler.getFile(sourceFolder + fileName, targetFolder + fileName);
		
	}
//---------------------------------------------------------------------------------------------------------------
private void copyFilesFromI3fp(String root, String remoteFolder, String localFolder) throws PssInternalException 
	{
	// localPath joins localFolder and name with no separator, so localFolder must end with "/", as
	// the resources folder does.
	new File(root + "/" + localFolder).mkdirs();
	FilesHandler handler = new FilesHandler();
	// Only the names listed in the remote folder are copied.
	for (String name : handler.listFiles(remoteFolder).getMapFiles().keySet())
		{
		String remotePath = remoteFolder + "/" + name;
		String localPath = root + "/" + localFolder + name;
		handler.getFile(remotePath, localPath);
		}		
	}
//---------------------------------------------------------------------------------------------------------------
private void updateFiles(String root) throws PssInternalException
	{
	// Non-full packages contain no extracted files, so there is nothing to copy, move or edit.
	if (m_full == false)
		{
		return;
		}
	
	// Windows flavor gets the internal VBScript and four runtime files copied into
	// products/www/bin; other flavors lose the two base start and stop shell scripts.
	if (m_targetPlatform.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
		{
		new EnhancedFile(root + "/" + "./infra/bin" + "/" + "deploy_internal.vbs").copyToFile(root + "/" + "internal.vbs");
		copyMicrosoftDllToWeb(root, "msvcm80.dll");
		copyMicrosoftDllToWeb(root, "msvcp80.dll");
		copyMicrosoftDllToWeb(root, "msvcr80.dll");
		copyMicrosoftDllToWeb(root, "Microsoft.VC80.CRT.manifest");
		}
	else
		{
		new File(root + "/" + "psin_start_ba.sh").delete();
		new File(root + "/" + "psin_stop_ba.sh").delete();	
		}

	LocalFilesUtility utility = new LocalFilesUtility();
	// The deploy script extension comes from the OS flavor, and the script is moved from infra/bin
	// to the package root.
	String fileName = "deploy." + m_targetPlatform.getOsFlavor().getScriptExtension();
	utility.moveFile(root + "/" + "./infra/bin" + "/" + fileName, root + "/" + fileName);

	updateFilesJavaXml(root);	
	}
//---------------------------------------------------------------------------------------------------------------
private void updateFilesJavaXml(String root) throws PssInternalException
	{
	// Rewrites the class-path-infra element of psin_java.xml to "." and saves the file over
	// itself; the element must exist.
	String path = root + "/infra/bin/psin_java.xml";
	Element xml = new XmlBuilder(path).getRoot();
	
	Element infra = XmlUtility.getChildMandatory(xml, "class-path-infra");
	infra.setText(".");
	
	new XmlPrinter(xml).print(path);
	}
//---------------------------------------------------------------------------------------------------------------
private void copyMicrosoftDllToWeb(String root, String name) throws PssInternalException
	{
	// Copies a file from the package's infra/bin into products/www/bin under the same name.
	new EnhancedFile(root + "/" + "./infra/bin" + "/" + name).copyToFile(root + "/" + "products" + "/" + "www" + "/" + "bin" + "/" + name);
	}
//---------------------------------------------------------------------------------------------------------------
private void createFilesEncryption(String root) throws PssInternalException
	{
	String aesKeyFile = root + "/" + "etc/key.aes";		
	ThinEncrypt encrypt = new ThinEncrypt(aesKeyFile);
	// The key is generated before any encrypt call, because the store password below is encrypted
	// with it.
	encrypt.generateKey();
	
	// With handle-keystores off, the package gets only the AES key file and no client keystore.
	if (ThinRegistrySettings.getInstance().getSettingBoolean("handle-keystores") == false)
		{
		return;
		}
	
	// A random 20-character password protects the client keystore; only its encrypted form is
	// written to etc/store.aes.
	String storeClearPassword = EnhancedString.getRandomString(20);
	ThinKeysCreator keys = new ThinKeysCreator();
	keys.createClient(root, storeClearPassword);	
	String storeEncryptedPassword = encrypt.encrypt(storeClearPassword);
	
	new EnhancedFile(root + "/" + "etc/store.aes").createWithData(storeEncryptedPassword);	
	}
//---------------------------------------------------------------------------------------------------------------
private void createFilesSettings(String root) throws PssInternalException
	{
	// Host and SSL port come from the local database server in the site configuration, so the
	// package connects back to this server.
	new EnhancedFile(root + "/" + "etc/ssl_host.txt").createWithData(getHostName());
	new EnhancedFile(root + "/" + "etc/ssl_port.txt").createWithData(getSslPort());
	
	// Application and tier files are written only when given, so their absence leaves those
	// settings out.
	if (m_application != null)
		{
		new EnhancedFile(root + "/" + "etc/application.txt").createWithData(m_application);
		}
	if (m_tier != null)
		{
		new EnhancedFile(root + "/" + "etc/tier.txt").createWithData(m_tier);
		}
	}
//---------------------------------------------------------------------------------------------------------------
private String getHostName() throws CommunicationException, PssInternalException
	{
	return new SiteConfigParms().getLocalDbServer().getFullName();
	}
//---------------------------------------------------------------------------------------------------------------
private String getSslPort() throws CommunicationException, PssInternalException
	{
	return String.valueOf(new SiteConfigParms().getLocalDbServer().getSslPort());
	}
//---------------------------------------------------------------------------------------------------------------
private void createFilesGeneral(String root) throws PssInternalException
	{
	// Copies from the working directory to the same relative path under the package root.
	copySame(root, "java/lib/psinUtil.jar");
	copySame(root, "java/3rd_party/jdom.jar");
	copySame(root, "java/3rd_party/jlogger.jar");
	copySame(root, "java/3rd_party/jackson-annotations-2.1.5.jar");
	copySame(root, "java/3rd_party/jackson-core-2.1.5.jar");
	copySame(root, "java/3rd_party/jackson-databind-2.1.5.jar");

	String setupXml =	"<setup>" +
				"<authentication>" +
					"<mode>localsystem</mode>" +
					"<user></user>" +
					"<password>IE</password>" +
					"<domain></domain>" +
				"</authentication>" +
				"<installation-name></installation-name>" +
				"<brand>Precise</brand>" +
				"</setup>";
	// The setup file content is fixed and the same for every package.
	new EnhancedFile(root + "/" + "infra/setup.xml").createWithData(setupXml);
	}
//---------------------------------------------------------------------------------------------------------------
private void copySame(String root, String path) throws PssInternalException
	{
	new EnhancedFile(path).copyToFile(root + "/" + path);
	}
//---------------------------------------------------------------------------------------------------------------
private void createFilesJars(String root) throws PssInternalException
	{ 
	// Five jars go into this folder: the backward-compatible jar from java/lib and four from
	// java/3rd_party.
	String jarsFolder = root + "/products/j2ee/lib/i3cache_default/ps";
	
	String jar;
	jar = BACKWARD_COMPATIBLE + ".jar";
	new EnhancedFile("java/lib/" + jar).copyToFile(jarsFolder + "/" + jar);
	jar = "retroweaver-rt-2.0.jar";
	new EnhancedFile("java/3rd_party/" + jar).copyToFile(jarsFolder + "/" + jar);

	jar = "jackson-annotations-2.1.5.jar";
	new EnhancedFile("java/3rd_party/" + jar).copyToFile(jarsFolder + "/" + jar);
	jar = "jackson-core-2.1.5.jar";
	new EnhancedFile("java/3rd_party/" + jar).copyToFile(jarsFolder + "/" + jar);
	jar = "jackson-databind-2.1.5.jar";
	new EnhancedFile("java/3rd_party/" + jar).copyToFile(jarsFolder + "/" + jar);
	}
//---------------------------------------------------------------------------------------------------------------
}
