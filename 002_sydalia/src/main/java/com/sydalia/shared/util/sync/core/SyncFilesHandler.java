package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class handle the sync files there are two folders for those files: temp and etc folders. This class
 * moves sync files between the tmp and etc folders according to the installed products and the DIM settings.
 *
 */
public class SyncFilesHandler
{
	//sync/etc and sync/tmp folders declarations
	private static final String SYNC_PREFIX_PATH = "./products/i3fp/sync" + File.separatorChar;
	public static final String FILES_TEMP_PATH = SYNC_PREFIX_PATH + "tmp" + File.separatorChar;
	public static final String FILES_ETC_PATH = SYNC_PREFIX_PATH + "etc" + File.separatorChar;

	//common file names
	private static final String DIM_FILE = "DIM";
	public static final String MAIN_FILE_BASE_NAME = "MAIN_IN_SYNC_DIFF";
	public static final String MAIN_FILE = MAIN_FILE_BASE_NAME + ".xml";
	public static final String MAIN_FILE_PREFIX = "100_";

	/**
	 * This function handle sync files according to the conditions - the DIM files first, then all other
	 * sync files are moved between the tmp and etc folders sequentially.
	 */
	public static void handleSyncFiles() throws PssInternalException
	{
		// Do NOTHING while the PMDB is not ready
		if (PmdbManager.getInstance().isReady() == false)
			return;

		// Running as a non-main thread, the original flag is restored at the end.
		boolean originalThreadMain = MainThread.isMainThread();
		
		try
		{
			// All moves run as non-main; the finally block puts back the caller's flag even if a
			// step throws.
			MainThread.setMainThread(false);
			
			// Move the enabled DIM files into etc, then move the disabled ones back to tmp.
			handleDimTablesForInstall(true);
			
			// Uninstall runs after install, so a DIM file moved into etc and no longer enabled is
			// moved straight back to tmp.
			handleDimTablesForUninstall(true);

			// Scaning the temp and etc directories and moving the files
			HashSet<String> syncProductsTable = getSyncProducts();
			// tmp to etc first, then etc to tmp, over the same product set; a file moved in the
			// first pass is then judged by the uninstall rule.
			scanFiles(syncProductsTable, FILES_TEMP_PATH, FILES_ETC_PATH, true);
			scanFiles(syncProductsTable, FILES_ETC_PATH, FILES_TEMP_PATH, false);			
		}
		catch (Exception e)
		{
			SyncLogger.getLogger().warning("1001105", e);
		}
		finally
		{
			MainThread.setMainThread(originalThreadMain);
		}
		return;
	}

	/**
	 * Gets the technology for a DIM file.
	 */
	private static String getTechnology(String fileName)
	{
		// Assumes the name is at least 11 characters, otherwise substring throws; the technology
		// is the two characters after the four-character prefix, e.g. suffix "DIM_OR..." gives
		// "OR".
		String suffix = fileName.substring(11);
		if (!suffix.startsWith(DIM_FILE))
		{
			return null;
		}
		String tech = suffix.substring(4,6);
		return tech;
	}

	/**
	 * Get the product code from a file name.
	 */
	private static String getProduct(String fileName)
	{
		int pos = fileName.indexOf("_");
		// Takes the two characters right after the first underscore; a name without one gives
		// position -1 and reads the first two characters.
		String product = fileName.substring(pos+1,pos+3);
		return product;
	}
	
	
	
	/**
	 * Handles DIM tables in an installation scenario. In this case we might need to move files from tmp to etc.
	 * @param mustHaveGrouping Whether the tables require that the corresponding grouping source tables also exist.
	 */
	private static void handleDimTablesForInstall(boolean mustHaveGrouping) throws PssInternalException
	{
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
		{
			return;  // Not installed => Exit
		}
		
		File fromFolder = new File(FILES_TEMP_PATH);
		// listFiles returns null when the folder is missing, and the loop then throws a
		// NullPointerException.
		File[] fromFiles = fromFolder.listFiles();
		for (File file : fromFiles)
		{
			String fileName = file.getName();
			if (fileName.indexOf(DIM_FILE) != -1)
			{
				String product = getProduct(fileName);
				String technology = getTechnology(fileName);
				
				if (isDimEnabled(product,technology,mustHaveGrouping))
				{
					handleSyncFile(file, FILES_ETC_PATH);
				}
			}
		}
	}
	
	/**
	 * This function checks which DIM files does not meet the criteria
	 * for their existence and moves them from etc to tmp.
	 */
	private static void handleDimTablesForUninstall(boolean mustHaveGrouping) throws PssInternalException
	{
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
		{
			return;  // Not installed => Exit
		}
		
		// Find DIM files and move them if needed
		File fromFolder = new File(FILES_ETC_PATH);
		File[] fromFiles = fromFolder.listFiles();
		for (File file : fromFiles)
		{
			String fileName = file.getName();
			if (fileName.indexOf(DIM_FILE)!=-1)
			{
				String product = getProduct(fileName);
				String technology = getTechnology(fileName);
			
				if (!isDimEnabled(product,technology,mustHaveGrouping))
				{
					handleSyncFile(file,FILES_TEMP_PATH);
				}
			}
		}
	}
	

	
	/**
	 * Returns whether the DIM for the given product and technology are enabled. This is true if the request installation for that
	 * product is Precise/Focal and there are instances defined for that technology. If mustHaveGrouping is set, grouping must
	 * also be defined for that technology.
	 */
	private static boolean isDimEnabled(String productCode, String technology, boolean mustHaveGrouping) throws PssInternalException
	{
		// Check whether requested installation type for that product is Precise/Focal
		ProductCode product = RegisteredProducts.getInstance().produceProduct(productCode);
		// Without a Focal installation for the product the DIM is disabled, whatever instances
		// exist.
		DbInstallation installationPlatform = DbInstallation.loadByProductAndTypeUnique(product, InstallationCode.FOCAL, false, false);
		if (installationPlatform == null)
		{
			return false;
		}
		
		// Check if there are instances for that technology
		if (DbInstances.loadByTechnology(RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb(),DbTechnology.loadByCode(technology, true),true).size()>0)
		{
			if (mustHaveGrouping)
			{
				return isGroupingDefinedForTechnology(technology);
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}		
	}
	
	/**
	 * Returns whether grouping is defined for a given technology (grouping of OA also counts for OR).
	 */
	private static boolean isGroupingDefinedForTechnology(String technology) throws PssInternalException
	{
		try
		{
			InfraQueriesBuilder qb = new InfraQueriesBuilder("pw", false);
			qb.addPredefinedInfra("id1","grouping-tech-list","in_grouping_predefined_queries.xml",null,null,null);
			Document doc = qb.runRequestInFocal();
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
			
			for (Iterator<?> rows = doc.getRootElement().getChild("rowset").getChildren("row").iterator(); rows.hasNext();)
			{
				Element row = (Element) rows.next();
				String tech = row.getChildText("TECH");
				if ( technology.equals(tech) )
				{
					return true;
				}
				
				// Grouping defined for OA also enables OR; a row with no TECH text makes this
				// comparison throw.
				if ( technology.equals("OR") &&
					 tech.equals("OA") )
				{
					return true;
				}
				
			}
			
			return false;
			
		}
		catch (Exception e)
		{
			// Any failure, including an error answer or missing rowset, becomes an InfraException,
			// which stops the DIM pass.
			throw new InfraException(e,"Unable to update the grouping sync configuration files. Please check that your Performance Wharehouse database is up.");
		}
	}
	
	/**
	 * Builds the table that includes all the products installed for precise focal
	 */
	private static HashSet<String> getSyncProducts() throws PssInternalException
	{
		RegisteredProducts products = RegisteredProducts.getInstance();
		
		// Running the sql to get components.
		Element result = I3DbQuery.runAndCheck("getInstalledSyncProduct", "in_in_predefined_queries.xml");
		 
		// Collecting the products installed for focal
		HashSet<String> syncProductsTable = new HashSet<String>();
		Element rowset = result.getChild("rowset");
		for (Element row : XmlUtility.getChildren(rowset,"row"))
		{
			String product = row.getChildText("PRODUCT_CODE");
			ProductCode productCode = products.produceProduct(product);
			// Products without a Focal installation type are left out, so their files count as not
			// installed.
			ComponentInstallationType type = products.getTypes().getType(productCode,InstallationCode.FOCAL,false);
			if (type == null)
				continue;
			syncProductsTable.add(product);
		}
		
		return syncProductsTable;
	}

	/**
	 * Scans all files in a folder and moves the ones that need handling to the other folder. 
	 */
	private static void scanFiles(HashSet<String> syncProductsTable, String fromPath, String toPath, boolean installMode) throws PssInternalException
	{
		File fromFolder = new File(fromPath);
		File[] syncListOfFiles = fromFolder.listFiles();
		for (int syncFilesCounter = 0; syncFilesCounter < syncListOfFiles.length; syncFilesCounter++)
		{
			File currentFile = syncListOfFiles[syncFilesCounter];
			if (needToHandleFile(syncProductsTable,currentFile.getName(),installMode))
				handleSyncFile(currentFile, toPath);
		}
	}

	/** 
	 * This function check which files should be handled according to parameters: in install mode the
	 * non-DIM files whose two products are installed, in uninstall mode the files whose products are not
	 * both installed.
	 */
	private static boolean needToHandleFile(HashSet<String> syncProductsTable, String fileName, boolean installMode)
	{
		// the main sync files are not handled here
		if (fileName.indexOf(MAIN_FILE_BASE_NAME) != -1)
			return (false);

		// Names shorter than 12 characters are logged and skipped, since the product codes at
		// offsets 5 and 8 and the suffix at 11 could not be read.
		if (fileName.length() < 12)
		{
			SyncLogger.getLogger().warning("1001103","invalid file name",new Object[] { fileName });
			return (false);
		}

		// the two product codes of the sync file are at offsets 5 and 8
		String product1 = fileName.substring(5, 7);
		String product2 = fileName.substring(8, 10);

		// here is the beginning of the table name
		String suffix = fileName.substring(11);

		// whether both products of the file are installed
		boolean bothProductsInstalled = syncProductsTable.contains(product1) && syncProductsTable.contains(product2);

		// DIM files are not handled in install mode
		if (installMode && bothProductsInstalled && !suffix.startsWith(DIM_FILE))
			return true;

		// In uninstall mode a file moves back when either product is missing, DIM files included.
		if (!installMode && !bothProductsInstalled)
			return true;

		return false;
	}

	/**
	 * Handles a sync file - moves it to the dest directory. Assumes that the file already exists in the source.
	 */
	private static void handleSyncFile(File currentFile, String toPath) throws PssInternalException
	{
		new EnhancedFile(currentFile.getAbsolutePath()).copyToFile(toPath + "/" + currentFile.getName());
		// Copy then delete; if the delete fails the file stays in both folders, and the return
		// value is ignored.
		currentFile.delete();
	}

	/**
	 * Handle the DIM tables for installation.
	 * @param mustHaveGrouping Whether the tables require that the corresponding grouping source tables also exist.
	 */
	public static void handleDimTables(boolean mustHaveGrouping) throws PssInternalException
	{
		
		handleDimTablesForInstall(mustHaveGrouping);		
		
	}

	// Add proxy file to sync folder.
	public static void addProxyFile(int proxyId) throws PssInternalException
	{
		// Getting the template-file-postfix from registry.
		String proxyTemplatePostfix = QuickRegistry.getValueWithDefault("/registry/products/infrastructure/sync/settings/proxy-template-postfix", proxyId, "");

		// run the real function.
		addProxyFile(proxyId, proxyTemplatePostfix);
	}

	public static void addProxyFile(int proxyId, String postfix) throws PssInternalException
	{
		// If the given postfix is empty then the xml file is created with no postfix.
		if ((postfix != null) && !postfix.equals(""))
			postfix = '_' + postfix;
		else
			postfix = "";

		// Preparing the file name for the proxy
		StringBuffer sb = new StringBuffer(SyncFilesHandler.MAIN_FILE);
		// The postfix goes before ".xml", e.g. postfix "ab" gives "MAIN_IN_SYNC_DIFF_ab.xml".
		sb = sb.insert(SyncFilesHandler.MAIN_FILE.indexOf("."), postfix);

		// The template is read from tmp, while the result is written to etc under the proxy's own
		// name.
		File tempSyncFile = new File(SyncFilesHandler.FILES_TEMP_PATH + sb.toString());
		Element root = new XmlBuilder(tempSyncFile).getRoot();

		for (Element table : XmlUtility.getChildren(root,"table"))
		{
			Element source = table.getChild("src");
			String tableText = source.getAttributeValue("table_name");
			// Each "~proxy-id~" placeholder is replaced in the table name and where clause; a
			// table without src or dst makes the loop throw.
			tableText = new EnhancedString(tableText).replaceAll("~proxy-id~", String.valueOf(proxyId));
			source.setAttribute("table_name", tableText);

			Element destination = table.getChild("dst");
			destination.setAttribute("alias", "/proxy/" + proxyId);						

			Element where = table.getChild("where");
			if (where != null)
			{
				String whereText = where.getText();
				whereText = new EnhancedString(whereText).replaceAll("~proxy-id~", String.valueOf(proxyId));
				where.setText(whereText);
			}
		}

		// printing document
		new XmlPrinter(root).print(getProxyFile(proxyId));
	}

	// Create an empty sync file for the proxy.
	public static void createEmptyProxyFile(int proxyId) throws PssInternalException
	{
		// Writes a placeholder root with no table elements, so a sync of this file runs no tables.
		new EnhancedFile(getProxyFile(proxyId)).createWithData("<empty/>");
	}

	// Remove proxy file from sync folder.
	public static void removeProxyFile(int proxyId) throws PssInternalException
	{
		new File(getProxyFile(proxyId)).delete();
	}

	// Returns the path of the proxy sync file in the etc folder.
	public static String getProxyFile(int proxyId) throws PssInternalException
	{
		// For proxy 7 this gives "100_7_MAIN_IN_SYNC_DIFF.xml" in etc; the name contains "MAIN",
		// so its worker runs as main.
		return FILES_ETC_PATH + MAIN_FILE_PREFIX + proxyId + "_" + MAIN_FILE;
	}
}
