/*
 * Keeps the set of package file names that belong to one update, and moves those files between the
 * manifest XML, the main server and the local distribution folder. A set starts empty or is read
 * from a manifest's packages element, grows through addPackage, and is written back by toXml.
 * downloadAll fetches the packages from the main database server, and loadFromTempFolder moves
 * packages that were fetched by hand, with their .rsa companions, into place. Each records
 * readiness through Download.markUpdateAllReady only after its work completes. The other methods
 * act on DistributionSource per package, to mark or unmark deletion and to estimate disk space.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.actions.MoveToDistributionSource;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

public class UpdatePackages 
{
	private static final String ELEMENT_PACKAGES = "packages";

	public static final String ELEMENT_PACKAGE = "package";

	private UpdateId m_updateId;
	
	/**
	 * A HashSet, so a name listed twice is kept once, and iteration order (and so toXml output
	 * order) is not the manifest order.
	 */
	private HashSet<String> m_packages = new HashSet<String>();
    
    public UpdatePackages (UpdateId updateId)
    {
    	m_updateId = updateId;
    }    
	
	@SuppressWarnings("unchecked")
	public UpdatePackages (Element manifest, UpdateId updateId)
    {
		// Only direct package children of the packages element are read. When that element is
		// missing, the set stays empty instead of failing.
		m_updateId = updateId;
		Element packages = manifest.getChild(ELEMENT_PACKAGES);
		if (packages == null)
		{
	    	return;
		}	
		for(Iterator iter = packages.getChildren(ELEMENT_PACKAGE).iterator();iter.hasNext();)
        {
           Element childXml = (Element)iter.next();
           m_packages.add(childXml.getText());
        } 
    } 
    
    public void addPackage(String name)
    	throws PssInternalException
    {
    	m_packages.add(name);
    }   	

	public Element toXml () throws PssInternalException
    {
    	// Short form that writes bare package names, with no path prefix and no database lookup.
    	return toXml(false, null, false, false);
    }	

	public Element toXml (boolean fullPath, DbProxy dbProxy, boolean getFromCd, boolean localDistribution) 
		throws PssInternalException
    {
		Element packages = new Element(ELEMENT_PACKAGES);
		for (String packageName : m_packages)
		{
			String path = packageName;
			// localDistribution is tested first, so it wins over fullPath: a package named a.zip
			// is written as distribution/a.zip. Only fullPath on its own sends each name through
			// getFilePath, which uses dbProxy and getFromCd. With both flags false, the bare names
			// are written.
			if (localDistribution)
			{
				path = "distribution/"+packageName;				
			}
			else if (fullPath)
			{
				path = getFilePath(m_updateId, getFromCd, packageName, dbProxy);
			}				
			packages.addContent(new Element(ELEMENT_PACKAGE).setText(path));
		}
		return packages;
    }
	
	public static String getFilePath (UpdateId updateId, boolean getFromCd, String packageName, DbProxy dbProxy)
		throws PssInternalException
	{
		if (getFromCd)
		{
			// With getFromCd, getFile receives null in place of the update id, so the lookup is
			// not tied to this update.
			updateId = null;
		}		
		File file = DistributionSource.getInstance().getFile(dbProxy, packageName, updateId, true);
		String path = file.getPath();
		// The path from getFile is normalized through EnhancedFile before it is returned.
		path = new EnhancedFile(path).getStandardName(false, false);
		return path;
	}	
    
    /**
     * Returns the live set, so a caller that changes it changes this object.
     */
    public HashSet<String> getPackages () { return m_packages; }
    
	public void downloadAll (GuiApi guiApi, boolean overrideFiles)
    	throws PssInternalException
    {
    	UpdateLogger.finer("loading packages for "+m_updateId);
    	// Any Throwable from the worker, checked or not, is rethrown as an InfraException that
    	// names the update, so callers see one exception type.
    	try
    	{
    		downloadAllWorker(guiApi, overrideFiles);
    	}
    	catch (Throwable t)
    	{
    		throw new InfraException(t, "error loading packages for "+m_updateId);
    	}
    }

	private void downloadAllWorker (GuiApi guiApi, boolean overrideFiles) throws PssInternalException
	{
    	// already loaded to disk
    	if (!overrideFiles && Download.isUpdateAllReady(m_updateId))
    	{
    		return;
    	}
    		    	    	    	    		    		
    	// must be main server
    	DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
    	// Every package goes into one TransferredFiles batch, so all of them are sent by a single
    	// prepareAndTransfer call from the main server.
    	TransferredFiles files = new TransferredFiles();
    	for (String packageName : m_packages)
    	{	    		
    		// delete file and RSA file so that files can be sent again
    		if (overrideFiles)
    		{
    			// The package and its .rsa companion are removed as a pair. deleteFile throws if
    			// either one survives, which ends the loop before any transfer starts.
    			deleteFile(packageName);
    			deleteFile(packageName+".rsa");
    		}
    		TransferredFile file = new TransferredFile(main, null, packageName);
    		file.setExtract(false);		// move to distribution folder without expanding RSA
    		file.setUpdateId(m_updateId);
    		files.addFile(file);
    	}
    	files.prepareAndTransfer(guiApi, 0, FileExtractEventType.UPDATE, main.getProxy()); 
    	
    	// Reached only when the transfer returned without an exception. A failure leaves the
    	// update unmarked, so the next call transfers again instead of returning early.
    	Download.markUpdateAllReady(m_updateId);
	}

	private void deleteFile (String fileName) throws PssInternalException
	{
		// The file name is appended straight to the update folder path. A file that does not exist
		// counts as deleted, and a second delete is tried before the method gives up with an
		// InfraException.
		String folder = DistributionSource.getInstance().getFolderUpdate(m_updateId);		
		String path = folder+fileName;
		File file = new File(path);
    	file.delete();
    	if (!file.exists())
    	{
    		return;
    	}
    	file.delete();
    	if (!file.exists())
    	{
    		return;
    	}    	
    	throw new InfraException(null, "unable to remove file "+path);
	}
	
	public void markDeleted (DbProxy dbProxy, UpdateId removingUpdateId) throws PssInternalException
	{
		// Marks each package deleted under the proxy's database id, recording removingUpdateId
		// rather than this update's own id.
		for (String packageName : m_packages)
		{
			DistributionSource.getInstance().markPackageDeleted(dbProxy.getId(), removingUpdateId, packageName, true);			
		}
	}	
	
	public void removeMarkDeleted (DbProxy dbProxy) throws PssInternalException
	{
		// Reverses markDeleted for every package, keyed by this update's own id.
		for (String packageName : m_packages)
		{
			DistributionSource.getInstance().removePackageDeletedMark(dbProxy.getId(), m_updateId, packageName);			
		}
	}	

	public long getDiskSpaceStandard (DbServer server) 
		throws PssInternalException
	{
		// Sums the file size times the extract-disk-space-factor setting over the packages that
		// isRelevant accepts for the server. For example, 100 bytes with a factor of 3 adds 300. A
		// missing file has length 0 and adds nothing.
		long required = 0;
		for (String packageName : m_packages)
		{
			if (isRelevant(server, packageName))
			{
				File file = new File(DistributionSource.getInstance().getFolderUpdate(m_updateId)+"/"+packageName);
				required += file.length() * SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");
			}
		}
		return required;
	}

	public static boolean isRelevant (DbServer server, String packageName) throws PssInternalException
	{
		// Lower-cases the name, strips a .zip ending and a numeric _N suffix, then accepts the
		// name if it ends with all or with the server's OS flavor or OS type package name.
		// Example: Core_All_2.zip becomes core_all_2, then core_all, which ends with all, so the
		// result is true. A suffix that is not all digits, as in pkg_x, is kept.
		packageName = EnhancedString.lower(packageName);
	
		if (packageName.endsWith(".zip"))
		{
			packageName = packageName.substring (0, packageName.length()-4);
		}
		
		// remove trailing number in case of second and more instances of the package name
		int lastUnderscore = packageName.lastIndexOf("_");
		if (lastUnderscore != -1)
		{
			String suffix = packageName.substring(lastUnderscore+1);
			if (suffix.matches("\\d+"))
				{
				packageName = packageName.substring(0, lastUnderscore);
				}
		}
		
		if (packageName.endsWith("all"))
		{
			return true;
		}
		if (packageName.endsWith(EnhancedString.lower(server.getOsFlavor().getPackageName())))
		{
			return true;
		}
		if (packageName.endsWith(EnhancedString.lower(server.getOsType().getPackageName())))
		{
			return true;
		}		
		return false;
	}

	// package was just downloaded manually, 
	// insert it to distribution and CD
	public void loadFromTempFolder (String tempFolder) throws PssInternalException
	{
		// The update folder is created first. For each package, the file and its .rsa must be both
		// present or both absent in tempFolder, and a lone one throws. A present pair is moved
		// under distribution/ and then passed to MoveToDistributionSource. An absent pair is
		// skipped but clears allFound, so the update is marked ready only when every package
		// arrived. An empty set marks it ready at once.
		String updateFolder = DistributionSource.getInstance().getFolderUpdate(m_updateId);
		new File(updateFolder).mkdirs();
		
		boolean allFound = true;
		for (String packageName : m_packages)
		{
			String source = tempFolder+"/"+packageName;
			String target = "distribution/"+packageName;
			String sourceRsa = source+".rsa";
			String targetRsa = target+".rsa";
			File sourceFile = new File(source);
			File sourceRsaFile = new File(sourceRsa);			
			
			if ((sourceFile.exists() && !sourceRsaFile.exists()) // package exists without RSA
				||
				(!sourceFile.exists() && sourceRsaFile.exists())) // rsa exists without package
			{
				throw new InfraException(null, "update "+m_updateId+" packages are missing RSA for package "+packageName);				
			}
			if (sourceFile.exists() && sourceRsaFile.exists())
			{
				new LocalFilesUtility().moveFile(source, target);
				new LocalFilesUtility().moveFile(sourceRsa, targetRsa);
				try
				{
					new MoveToDistributionSource(null, packageName, updateFolder).invoke();
				}
				catch (Throwable t)
				{
					throw new InfraException(t, "error handling package "+packageName+" which is part of update "+m_updateId);
				}
				continue;
			}
			allFound = false;
		}
		if (allFound)
		{
			Download.markUpdateAllReady(m_updateId);
		}
	}
}
