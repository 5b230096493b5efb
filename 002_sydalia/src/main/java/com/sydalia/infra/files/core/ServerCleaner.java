/*
 * Deletes unneeded package files from a server's distribution directory. clean first requires the
 * packages-clean parameter (true by default), a running listener and a completed server-up check.
 * It then lists the non-directory files and builds a lowercased set of the names the server's
 * components and JRE still need. Each listed file is deleted unless it matches a needed package,
 * or is a ddmls archive whose product has a FOCAL installation. Deleted names gather
 * newline-separated in m_filesForLog, which is traced once at the end.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.Map;

public class ServerCleaner
{
    private DbServer m_server;
    private SetupProcess m_process;
    private HashSet<String> m_existingFiles;
    private HashSet<String> m_usedFiles;
	private String m_filesForLog = "";
    
    
    public ServerCleaner(SetupProcess process, DbServer server) throws PssInternalException
    {
        m_process = process;
        m_server = server;
        
        // Runs on construction, so the process parameters carry this server's proxy id before any
        // cleaning takes place.
        m_process.getParameters().setParameter("detected-proxy-id",server.getProxy().getId());
    }

    public void clean() throws PssInternalException
    {
        boolean enable = m_process.getParameters().getParameterValueAsBooleanWithDefault("packages-clean", true);
        
        if (!enable)
        {
            SetupLogger.trace("packages cleanup disabled");
            return;
        }
        
        Server server = m_process.getServers().getServerByName(m_server.getName(), true);
        
        // If the listener is down or the server-up check does not complete, clean returns quietly;
        // nothing is listed or deleted and nothing is traced.
        if (!server.isListenerRunning())
        {
            return;
        }
        
        CheckServerUp check = new CheckServerUp(m_process, m_server);
        check.invoke();
        if (!check.isCompleted())
        {
            return;
        }
        
        cleanWorker();
        
		if (m_filesForLog.length() > 0)
		{
			SetupLogger.trace(
				m_process.getNiceName()
				+ " - files deleted on server " + m_server.getName() + ":\n"
				+ m_filesForLog
				);
		}        
    }

    private void cleanWorker() throws PssInternalException
    {
        // The existing files are listed first and the used set is built next; both must be filled
        // before handleExistingFile runs. Iterating a HashSet gives no fixed order, so the
        // deletion log has none either.
        getExistingFiles();
        getUsedFiles();
        for (String fileName : m_existingFiles)
        {
            handleExistingFile(fileName);
        }
    }

    private void getUsedFiles() throws PssInternalException
    {        
        m_usedFiles = new HashSet<String>();
        
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();
        componentsInstallations.addServerComponents(m_server,false);
        
        // Names are lowercased here and in handleExistingFile, so the later match does not depend
        // on case.
        for (TransferredFile file : componentsInstallations.getTransferFiles(m_process).getFilesForServer(m_server))
        {
            String packageName = EnhancedString.lower(file.getFileName());
            m_usedFiles.add(packageName);
        }
        
        //jre files used
        PackagesSpecifierBa packagesSpecifier = new PackagesSpecifierBa();
        // The JRE package is added on its own, so it is kept even though it is not among the
        // components' transfer files.
        TransferredFile jrePackage = packagesSpecifier.getJrePackage(m_server); 
        
        m_usedFiles.add(EnhancedString.lower(jrePackage.getFileName()));
    }
    
    private void getExistingFiles() throws PssInternalException
    {
        m_existingFiles = new HashSet<String>();
                
        FilesHandler fileHandler = new FilesHandler(m_server.getFullName(),m_server.getPort());
        
        Map<String,FileInfo> filesData = fileHandler.listFiles("distribution").getMapFiles();
        
        for (String name : filesData.keySet())
        {
        	FileInfo fileInfo = filesData.get(name);
        	// Only plain files are collected; directories under distribution are never deleted.
        	if (!fileInfo.isDirectory())
        	{
            	m_existingFiles.add(name);
        	}
        }
    }

    private boolean isUsed(String existingFileName) throws PssInternalException
    {
        // Only names ending in _extracted can be judged used; any other file is deleted unless
        // isDdmlUsed keeps it.
        if (!existingFileName.endsWith("_extracted"))
        {//only handle extracted files
            return false;
        }
        // Worked case: "abc_12.zip_extracted" drops its suffix to "abc_12.zip", and getPackageName
        // turns that into "abc". A used "abc_7.zip" also reduces to "abc", so the file is kept.
        existingFileName = existingFileName.substring(0, existingFileName.length() - "_extracted".length());
        
        existingFileName = getPackageName(existingFileName);
        
        for (String usedName : m_usedFiles)
        {
            String usedPackage = getPackageName(usedName);
            if (usedPackage.equalsIgnoreCase(existingFileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts at the first dot, then removes one trailing "_" plus digits. "pkg_v2_15.tar.gz" becomes
     * "pkg_v2". A name like "_15" has nothing before the underscore, so ".+" does not match and it
     * stays unchanged.
     */
    private String getPackageName(String fileName) throws PssInternalException
    {
        int pos = fileName.indexOf(".");
        if (pos != -1)
        {
            fileName = fileName.substring(0, pos);
        }
        
        if (fileName.matches(".+_\\d+"))
        {//strip a trailing numeric suffix
            pos = fileName.lastIndexOf("_");
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }

    private void handleExistingFile(String existingFileName) throws PssInternalException
    {
        boolean isUsed = isUsed(EnhancedString.lower(existingFileName));
        if (isUsed)
        {
            return;
        }
        
        if (isDdmlUsed(existingFileName))
        {
            return;
        }
        
		if (m_filesForLog.length() > 0)
		{
			m_filesForLog += "\n";
		}

		// The name is recorded before the delete is tried, so the trace also lists files whose
		// deletion failed.
		m_filesForLog += existingFileName;
        
		String path = "distribution/" + existingFileName;
		// A failed delete is only logged as a warning, so the rest of the files are still handled.
		try
		{
			FilesHandler fileHandler = new FilesHandler(m_server.getFullName(), m_server.getPort());
			fileHandler.deleteFile(path);
		} catch (PssInternalException e)
		{
			SetupLogger.getLogger().warning("1002203", "failed deleting file", new Object[] { path, m_server.getName() });
		}
    }

    private boolean isDdmlUsed(String existingFileName) throws PssInternalException
    {
        // The check is case-sensitive and uses the original, not lowercased, name.
        if (!existingFileName.contains("ddmls_ALL.zip"))
        {
            return false;
        }
        // The product code is taken from the third and fourth characters, upper-cased. For example
        // "xxab_ddmls_ALL.zip" gives "AB".
        String productCode = existingFileName.substring(2, 4);
        productCode = EnhancedString.upper(productCode);
        RegisteredProducts registry = RegisteredProducts.getInstance();
        ProductCode product = registry.produceProduct(productCode);
        // The file is kept only when the server's proxy has a FOCAL installation of that product;
        // a null result means it is deleted.
        DbInstallation global = DbInstallation.loadByProductAndType(m_server.getProxy(), product, InstallationCode.FOCAL, false, false);
        if (global == null)
        {//no global installation using this product
            return false;
        }   
        return true;
    }
}
