/*
 * Tracks one distribution file bound for one database server and takes it through a cache phase
 * and an extract phase. prepareCacheRequired decides whether the file must be copied into the
 * local distribution cache. Either the GUI path (prepareCacheGuiCopy, then doCacheGuiCopyStage1
 * and Stage2) or the self-copy path (prepareCacheSelfCopy, then doCacheSelfCopy) then fills the
 * cache. prepareExtract and doExtract copy the file, its ".rsa" companion and any partial staging
 * files to the server and extract each one there. The prepare methods set m_needToCopyToCache,
 * m_extractPossibleAndRequired, m_size and m_sourceFolder, and the do methods read them, so each
 * prepare call must come before its do call.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.actions.CopyToCache;
import com.sydalia.infra.files.core.actions.CopyToCacheSelf;
import com.sydalia.infra.files.core.actions.CopyToServer;
import com.sydalia.infra.files.core.actions.ExtractOnServer;
import com.sydalia.infra.files.core.actions.LocateFileSelfCopy;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.progress.TransferProgress;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressCopyGuiFilePut;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressCopyGuiMove;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressCopySelf;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressExtract;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileTransfer;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.util.LinkedList;

public class TransferredFile
{
	/**
	 * Registry setting key; when its boolean value is false, isFileDisabled reports every file as
	 * disabled.
	 */
	public static final String REGISTRY_TRANSFER_FILES="transfer-files";
	           /**
	            * Suffix of the companion file. A cached file counts as present only if its
	            * companion exists, and the companion is copied to the server with each package.
	            */
	           public static final String RSA = ".rsa";
	           /**
	            * Suffix of the marker file in the server's "distribution" folder; if the marker
	            * exists, prepareExtract treats the extraction as already done.
	            */
	           public static final String EXTRACTED_INDICATION = "_extracted";
	           
	/**
	 * Key used in the pipe-delimited registry lists, in cache lookups and in server paths, so the
	 * same name must be used everywhere.
	 */
	private String m_fileName; 	                         
	private DbServer m_server;
	/**
	 * The caller's request only; getExtract also needs m_extractPossibleAndRequired, which the
	 * prepare steps compute.
	 */
	private boolean m_extract=true;
	/**
	 * When true, isOverrideFilesSource returns true before it reads any registry setting.
	 */
	private boolean m_overrideSource=false;
	/**
	 * Null means an install and non-null means an update; this picks the "install" or "update"
	 * registry keys and the cache folder.
	 */
	private UpdateId m_updateId=null;
	private boolean m_overrideTarget=false;
	/**
	 * When true, getUpdateForCacheFolder returns null, so even an update reads and writes the
	 * installer cache folder.
	 */
	private boolean m_getFromCdInsteadOfUpdate=false;
	private boolean m_selfTrace=false;
	private boolean m_handleErrors=true;
	private boolean m_ignoreLockedError=false;	               
	
	/**
	 * Set to true by prepareCacheRequired. It is cleared when the file is disabled, no size or
	 * transfer arrives from the client, the CD folder is not located, or the extracted marker is
	 * already on the server.
	 */
	private boolean m_extractPossibleAndRequired;
	private boolean m_needToCopyToCache;
	/**
	 * Byte length of the file. It drives progress weights and required disk space, and it stays 0
	 * until a prepare step or setSize fills it.
	 */
	private long m_size;
	/**
	 * Folder located by prepareCacheSelfCopy and used by doCacheSelfCopy as the copy source.
	 */
	private String m_sourceFolder;
	private String m_cdVersion;
	/**
	 * Grows with each extracted package, main file first and then its partials, and it is never
	 * cleared.
	 */
	private LinkedList<File> m_extractedFiles = new LinkedList<File>();
	
	/**
	 * With a product code the name is "ps", the lowercased code, "_" and the prefix; for example
	 * code "AB" with prefix "core" gives "psab_core". Without a code the prefix is used as the
	 * name.
	 */
	public TransferredFile(DbServer i_server,ProductCode i_productCode,String i_distributionPrefix) throws PssInternalException
	{
		m_server = i_server;
		if (i_productCode==null)
		{
			m_fileName = i_distributionPrefix;
		}
		else
		{
			m_fileName = "ps" + EnhancedString.lower(i_productCode.getCode()) + "_" + i_distributionPrefix;
		}
	}

	public void setCdVersion(String i_cdVersion)
	{
		m_cdVersion = i_cdVersion;
	}
	
	public void setSelfTrace(boolean i_selfTrace)
	{
		m_selfTrace = i_selfTrace;
	}
	
	public void setServer(DbServer i_server)
	{
		m_server=i_server;
	}
	
	public void setExtract(boolean i_extract)
	{
		m_extract = i_extract;
	}
	
	public void setHandleErrors(boolean i_handleErrors)
	{
		m_handleErrors = i_handleErrors;
	}

	/**
	 * Returns only the requested flag, not whether an extraction will actually happen.
	 */
	public boolean getExtractWasSet()
	{
		return m_extract;
	}
	
	/**
	 * Before any prepare call m_extractPossibleAndRequired still has its default false, so this
	 * returns false.
	 */
	public boolean getExtract() 
	{
		return m_extract && m_extractPossibleAndRequired;
	}
	
	public void setUpdateId(UpdateId i_updateId) throws PssInternalException
	{
		m_updateId = i_updateId;
	}
	
	public void setOverrideTarget(boolean i_setOverride)
	{
		m_overrideTarget = i_setOverride;
	}
	
	public DbServer getServer()
	{
		return m_server;
	}
	
	/**
	 * Changing the name changes every registry match, cache lookup and server path that follows.
	 */
	protected void setFileName(String i_name)
	{
		m_fileName = i_name;
	}

	public final String getFileName()
	{
		return m_fileName;
	}
	
                 /**
                  * Reuses the prepare results of another instance for the same file, so that only
                  * one of them copies it to the cache. Because m_needToCopyToCache is forced to
                  * false, getRequiredSpaceCache returns 0 here and the space is not counted twice.
                  */
                 public void prepareCacheDuplicate(TransferredFile i_similarFile) throws PssInternalException
                 {
                     m_needToCopyToCache = false;
                     m_sourceFolder = i_similarFile.m_sourceFolder;
                     m_size = i_similarFile.m_size;
                     m_extractPossibleAndRequired = i_similarFile.m_extractPossibleAndRequired;
                     m_updateId = i_similarFile.m_updateId;
                 }

                 /**
                  * Returns true when the file must be copied into the cache again even though a
                  * cached copy exists. Checks run in order: the instance flag, the global key for
                  * the operation (for example "global-update-override-files-source"), then the
                  * file-specific list.
                  */
                 private boolean isOverrideFilesSource() throws PssInternalException
                 {
                     if (m_overrideSource)
                     {
                         SetupLogger.getLogger().fine(
                                 "override source required for " + getFileName());
                         return true;
                     }
                     String operationString;
                     if (m_updateId == null)
                     {
                         operationString = "install";
                     }
                     else
                     {
                         operationString = "update";
                     }
                    
                     if (SetupRegistrySettings.getInstance().getSettingBoolean(
                             "global-" + operationString + "-override-files-source"))
                     {
                         SetupLogger.getLogger().finer("global override source settings");
                         return true;
                     }
                    
                     String overrideFiles = SetupRegistrySettings.getInstance().getSetting(
                             "specific-" + operationString + "-override-files-source");
                     // The list is matched with pipes on both sides. "|psab_core|psx_y|" matches
                     // "psab_core", but "core" alone does not match, and a list without outer
                     // pipes misses its first and last names.
                     if (overrideFiles.indexOf("|" + getFileName() + "|") != -1)
                     {
                         SetupLogger.getLogger().finer(
                                 "specific override source settings for " + getFileName());
                         return true;
                     }
                     return false;
                 }
                
                 /**
                  * Returns true when extraction must run even if the marker is on the server.
                  * Unlike the source override, the global key here has no install/update part.
                  */
                 private boolean isOverrideFilesExtract() throws PssInternalException
                 {
                     if (m_overrideTarget)
                     {
                         SetupLogger.getLogger().fine(
                                 "override target required for " + getFileName());
                         return true;
                     }
                     if (SetupRegistrySettings.getInstance().getSettingBoolean(
                             "global-always-extract"))
                     {
                         SetupLogger.getLogger().finer("global always extract settings");
                         return true;
                     }
                     String overrideFiles = SetupRegistrySettings.getInstance().getSetting(
                             "specific-always-extract");
                     if (overrideFiles.indexOf("|" + getFileName() + "|") != -1)
                     {
                         SetupLogger.getLogger().finer(
                                 "specific always extract settings for " + getFileName());
                         return true;
                     }
                     return false;
                 }
	
	/**
	 * Same pattern as the override checks, with "-disable-extract" keys for the current operation;
	 * prepareExtract consults it after its own flags.
	 */
	private boolean isExtractDisabled() throws PssInternalException
	{
		String operationString;
		if (m_updateId == null)
		{
			operationString = "install";
		}
		else
		{
			operationString = "update";
		}
		
		if (SetupRegistrySettings.getInstance().getSettingBoolean(
				"global-" + operationString + "-disable-extract"))
		{
			SetupLogger.getLogger().finer("global disable extract");
			return true;
		}
		String overrideFiles = SetupRegistrySettings.getInstance().getSetting("specific-" + operationString + "-disable-extract");
		if (overrideFiles.indexOf("|" + getFileName() + "|") != -1)
		{
			SetupLogger.getLogger().finer("specific disable extract for " + getFileName());
			return true;
		}
		return false;
	}
	
	/**
	 * Null selects the installer folder, a non-null value the update folder, when
	 * DistributionSource resolves cache paths.
	 */
	public UpdateId getUpdateForCacheFolder()
	{
		if (m_getFromCdInsteadOfUpdate)
		{
			return null;
		}
		else
		{
		    return m_updateId;
		}
	}
	
	/**
	 * Returns true when the file must be copied into the cache. A cached copy is reused only if it
	 * and its ".rsa" companion both exist and no source override applies; only then is m_size read
	 * from it. Otherwise m_size is left for a later GUI or self-copy prepare step to fill.
	 */
	public boolean prepareCacheRequired(DbProxy i_proxy) throws PssInternalException
	{
		if (isFileDisabled())
		{
			m_extractPossibleAndRequired = false;
			m_needToCopyToCache=false;
			return false;
		}
		
		//we mark extract as possible; if no file exists in staging
		//it will be copied to cache first
		m_extractPossibleAndRequired = true;  
		m_sourceFolder = null;
 		File cacheFile = DistributionSource.getInstance().getFile(i_proxy, getFileName(),getUpdateForCacheFolder(),false);
                  String cacheRsaFile = null;
                  if (cacheFile != null)
                  {
                	  cacheRsaFile = cacheFile + RSA;
                  }                 

		// super.toString() is Object's identity string, which tells apart two instances that carry
		// the same file name in the log.
		String op="cache of file (" + getFileName() + ") proxy(" + i_proxy.getId() + ") update(" + m_updateId + ") update folder(" + getUpdateForCacheFolder() + ") (" + super.toString() +")";
		if ((!isOverrideFilesSource()) && (cacheFile != null) && (new File(cacheRsaFile).exists()))
		{
			SetupLogger.getLogger().finer(op + " exists");
			m_needToCopyToCache=false;
			getFileSize(cacheFile.getPath());
		}
		else
		{
			SetupLogger.getLogger().fine(op + " required");
			m_needToCopyToCache=true;
		}
		return m_needToCopyToCache;
	}
	
	/**
	 * A null size means the client cannot supply the file, so both caching and extraction are
	 * turned off. Otherwise two progress entries are registered: the put, whose disk space is
	 * charged to the main infrastructure server, and the move, with no server and no space.
	 */
	public void prepareCacheGuiCopy(SetupProcess i_process,ActionFileSize i_size) throws PssInternalException
	{
		SetupLogger.getLogger().fine("preparing cache of file (" + getFileName() + ")  (" + super.toString() +")");
		if (i_size==null)
		{
			m_extractPossibleAndRequired = false;
			m_needToCopyToCache=false;
			return;
		}
		// m_size has to be set before getRequiredProgress and getRequiredSpaceCache run below,
		// because both depend on it.
		m_size = i_size.getSize();
		i_process.progressAddRequired(getRequiredProgress(new TransferProgressCopyGuiFilePut()),"cache - gui file copy of " + getFileName(),RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(),getRequiredSpaceCache());
		i_process.progressAddRequired(getRequiredProgress(new TransferProgressCopyGuiMove()),"cache - file move of " + getFileName(),null,0L);
		updateCdPath(i_size.getClientCdPath());
	}
	
	/**
	 * Stores a non-empty client CD path in the registry only when it differs, ignoring case, from
	 * the stored one; getClientCd reads this value later.
	 */
	private void updateCdPath(String i_clientCdPath) throws PssInternalException
	{
		if (new EnhancedString(i_clientCdPath).isEmptyOrNull())
		{
			return;
		}
		
		String currentValue = QuickRegistry.getValue("/registry/products/infrastructure/setup/cd-path/location");
		if (currentValue.equalsIgnoreCase(i_clientCdPath))
		{
			return;
		}
		QuickRegistry.setValue("/registry/products/infrastructure/setup/cd-path/location",i_clientCdPath);
	
	}
	
	/**
	 * Locates the CD folder first. The size is then taken from the file inside that folder, and
	 * progress is registered only if the copy is still needed after locating.
	 */
	public void prepareCacheSelfCopy(SetupProcess i_process) throws PssInternalException
	{
		prepareCacheSelfCopyLocateCdFolder(i_process);
		if (m_needToCopyToCache)
		{
			getFileSize(m_sourceFolder + File.separator + getFileName());
			i_process.progressAddRequired(getRequiredProgress(new TransferProgressCopySelf()),"cache of " + getFileName(),RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(),getRequiredSpaceCache());
		}
		
	}
	
	/**
	 * Returns true only when extract progress was registered. Checks run in order: the requested
	 * flag, possibility, the disable settings, then the server marker unless an extract override
	 * applies. Finding the marker clears m_extractPossibleAndRequired, so getExtract and doExtract
	 * skip the file later.
	 */
	public boolean prepareExtract(SetupProcess i_process) throws PssInternalException
	{
		SetupLogger.getLogger().finer("preparing extract of file (" + getFileName() + ")  (" + super.toString() +")");
		if (!m_extract)
		{
			SetupLogger.getLogger().finer("extract of file (" + getFileName() + ")  (" + super.toString() +") is not required ");
			return false;
		}		
		if (!m_extractPossibleAndRequired)
		{
			SetupLogger.getLogger().fine("extract of file (" + getFileName() + ")  (" + super.toString() +") is not required/possible");
			return false;
		}
		
		if (isExtractDisabled())
		{
			SetupLogger.getLogger().fine("extract of file (" + getFileName() + ")  (" + super.toString() +") is disabled");
			return false;
		}
		
		if (!isOverrideFilesExtract())
		{
			if (extractedIndicationFound(i_process))
			{
				SetupLogger.getLogger().finer("extract of file (" + getFileName() + ")  (" + super.toString() +") already done");
				m_extractPossibleAndRequired=false;
				return false;
			}		
		}
		
		// The extract disk space is charged to the target server, not to the machine doing the
		// caching.
		i_process.progressAddRequired(getRequiredProgress(new TransferProgressExtract()),"extract of " + getFileName() + " on server " + getServer().getName(),getServer(),getRequiredSpaceExtract(i_process.getProxy()));
		return true;
	}

	/**
	 * Returns whether the marker file exists on the target server. A new server whose listener is
	 * not running is treated as having no marker without contacting it. In GUI mode a failed check
	 * asks the user: Retry repeats it, and Ignore (offered only when the general ignore setting is
	 * on) returns false so extraction proceeds. Outside GUI mode the error is thrown.
	 */
	private boolean extractedIndicationFound(SetupProcess i_process) throws PssInternalException
	{
            Server server = i_process.getServers().getServerByName(m_server.getName(), true);
            if (server.isNewServer() && !server.isListenerRunning())
            {
                return false;
            }

            // Same relative path that doExtractWorker reads and deletes around partial extraction.
            String dst = "distribution/" + getFileName() + EXTRACTED_INDICATION;
		FilesHandler handler = new FilesHandler(m_server.getFullName(),m_server.getPort());
		while (true)
		{
			try
			{
				return (handler.fileExists(dst));
			}
			catch (PssInternalException e)
			{
				GuiApi guiApi = i_process.getGuiApi();
				if (GuiApi.isGuiMode(guiApi))
				{
					UiMessage errorMessage = new UiMessage(e);
						
					UiButtons buttons = new UiButtons();
					buttons.add(ButtonType.RETRY);
					buttons.add(ButtonType.ABORT);
					if (SetupRegistrySettings.getInstance().getSettingGeneralIgnore())
					{
						buttons.add(ButtonType.IGNORE);
					}
					
					NotifyRequestMessageNotification notify = new NotifyRequestMessageNotification(buttons,errorMessage);
					ButtonType pressed = guiApi.signalUserAction(notify,e).getButton();
					if (pressed.equals(ButtonType.ABORT))
					{
						guiApi.signalProcessAbort(new InfraException(errorMessage));							
					}
					if (pressed.equals(ButtonType.IGNORE))
					{
						return false; //pretend indication not found, force extract
					}
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * File.length returns 0 for a missing file, so a missing source leaves zero progress and zero
	 * required space.
	 */
	private void getFileSize(String i_path)
	{
		File file = new File(i_path);
		m_size = file.length();
	}
	
	/**
	 * Returns 0 when no cache copy is needed, including files prepared through
	 * prepareCacheDuplicate.
	 */
	public long getRequiredSpaceCache()
	{
		if (m_needToCopyToCache)
		{
			return m_size;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Adds the lengths of the partial staging files to the main size and multiplies by the
	 * registry factor. For example, a 100 MB main file with a 20 MB partial and factor 3 needs 360
	 * MB.
	 */
	public long getRequiredSpaceExtract(DbProxy i_proxy) throws PssInternalException
	{
		if (m_extractPossibleAndRequired)
		{
			long distSize = m_size;
			DistributionSource source = DistributionSource.getInstance();
			LinkedList<File> partialStaging = source.getPartialStaging(i_proxy,getFileName());
			
			for (File partialFile:partialStaging)
			{
				distSize = distSize + partialFile.length();
				
			}
			int factor = SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");
			return (distSize * factor);
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * The transfer type converts bytes to progress units; prepare and do steps pass the same type,
	 * so the amount registered matches the amount later reported.
	 */
	private int getRequiredProgress(TransferProgress i_type) throws PssInternalException
	{
		return i_type.getProgress(m_size);
	}

	/**
	 * Reads the registry again at do time, so a file disabled after its prepare step is skipped.
	 */
	public boolean doCacheRequired() throws PssInternalException
	{
		if (!m_needToCopyToCache)
		{
			return false;
		}
		if (isFileDisabled())
		{
			return false;
		}
		return true;		
	}
	
	/**
	 * Copies nothing itself; it reports completion of the put progress registered by
	 * prepareCacheGuiCopy. A null transfer means the file did not arrive, so extraction is turned
	 * off.
	 */
	public void doCacheGuiCopyStage1(SetupProcess i_process,ActionFileTransfer i_transfer) throws PssInternalException
	{
		if (!doCacheRequired())
		{
			return;
		}
		if (i_transfer==null)
		{
			m_extractPossibleAndRequired=false;
			return;
		}
		i_process.progressReportCompleted(getRequiredProgress(new TransferProgressCopyGuiFilePut()),"gui cache of " + getFileName());
	}
	
	/**
	 * Moves the received file into the installer or update cache folder. The cache is cleared
	 * before and after the move so that later lookups see the new file.
	 */
	public void doCacheGuiCopyStage2(SetupProcess i_process,ActionFileTransfer i_transfer) throws PssInternalException
	{
		if (!doCacheRequired())
		{
			return;
		}
		if (i_transfer==null)
		{
			m_extractPossibleAndRequired=false;
			return;
		}
			
		CopyToCache copy = new CopyToCache(i_process.getGuiApi(),getFileName(),DistributionSource.getInstance().getFolderInstallerOrUpdate(getUpdateForCacheFolder()));
		DistributionSource.clearCache();
		copy.invoke();
		DistributionSource.clearCache();
		i_process.progressReportCompleted(getRequiredProgress(new TransferProgressCopyGuiMove()),"cache move of " + getFileName());
	}

	private boolean isFileDisabled() throws PssInternalException
	{
		return isFileDisabled(getFileName());
	}
	
	/**
	 * Static, so callers can check a name without an instance. The global switch is checked before
	 * the pipe-delimited "disabled-files" list, and only the global case is traced.
	 */
	public static boolean isFileDisabled(String i_fileName) throws PssInternalException
	{
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		if (!settings.getSettingBoolean(REGISTRY_TRANSFER_FILES))
		{
			SetupLogger.trace("transfer files is disabled. skipping file " + i_fileName);
			return true;
		}
		String disabledFiles = settings.getSetting("disabled-files");
		if (disabledFiles.indexOf("|" + i_fileName + "|") != -1)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Copies from m_sourceFolder, so it depends on prepareCacheSelfCopy having located the folder
	 * first.
	 */
	public void doCacheSelfCopy(SetupProcess i_process) throws PssInternalException
	{
		if (!doCacheRequired())
		{
			return;
		}

		GuiApi guiApi = i_process.getGuiApi();
		String targetFolder = DistributionSource.getInstance().getFolderInstallerOrUpdate(getUpdateForCacheFolder());
		CopyToCacheSelf copy = new CopyToCacheSelf(guiApi,m_sourceFolder,getFileName(),targetFolder);
		copy.invoke();
		DistributionSource.clearCache();
		i_process.progressReportCompleted(getRequiredProgress(new TransferProgressCopySelf()),"cache of " + getFileName());
	}
	/**
	 * Uses the "installation-cd-path" parameter as the starting folder. If locating does not
	 * complete, both caching and extraction are turned off for this file.
	 */
	private void prepareCacheSelfCopyLocateCdFolder(SetupProcess i_process) throws PssInternalException
	{
		String cdFolder = i_process.getParameters().getParameterValue("installation-cd-path",false);
		LocateFileSelfCopy locateCdFolder = new LocateFileSelfCopy(i_process.getGuiApi(),cdFolder,getFileName(),m_cdVersion);
		locateCdFolder.invoke();
		if (locateCdFolder.isCompleted())
		{
			m_sourceFolder = locateCdFolder.getSourceFolder();
		}
		else
		{
			m_needToCopyToCache = false;
			m_extractPossibleAndRequired = false;
		}
	}
	
	/**
	 * Reports the registered extract progress once, after all packages; the per-package reports
	 * inside carry zero weight.
	 */
	public void doExtract(SetupProcess i_process,FileExtractEventType i_fileExtractEventType,boolean i_showErrorInGuiMode) throws PssInternalException
	{
            if (isFileDisabled())
            {
                return;
            }

            if (!getExtract())
            {
                return;
            }

            doExtractWorker(i_process,i_fileExtractEventType,i_showErrorInGuiMode);
            i_process.progressReportCompleted(getRequiredProgress(new TransferProgressExtract()),"extract of " + getFileName());
	}

	/**
	 * Extracts the main file, then each partial staging file. When partials exist, the marker
	 * written for the main file is read and deleted first, then written back with the same
	 * contents after all partials. An exception during the partials therefore leaves no marker,
	 * and the next prepareExtract repeats the whole extraction.
	 */
	public void doExtractWorker(SetupProcess i_process,
	                            FileExtractEventType i_fileExtractEventType,
	                            boolean i_showErrorInGuiMode) throws
		            PssInternalException
                {
                    File file = DistributionSource.getInstance().getFile(i_process.
                                    getProxy(), getFileName(), getUpdateForCacheFolder(), true);
                    LinkedList<File> partialStaging = DistributionSource.getInstance().getPartialStaging(i_process.getProxy(), getFileName());
            
                    // extract the main file first
                    doExtractForOnePackage(i_process, i_fileExtractEventType, file.getPath(), i_showErrorInGuiMode);
            
                    // Kept as the marker contents if reading the marker fails, and written back in
                    // that case.
                    String finalExtractedContents="not found";
            
                    FilesHandler handler = new FilesHandler(m_server.getFullName(), m_server.getPort());
                    if (partialStaging.size() > 0)
                    {
                        // remove the extracted indication of the main file while the partials are extracted
                        try
                        {
                            String extractedFile = "distribution/" + getFileName() + EXTRACTED_INDICATION;
                            finalExtractedContents = handler.getFileContent(extractedFile);
                            handler.deleteFile(extractedFile);
                            SetupLogger.getLogger().fine("de-commiting " + getFileName());
                        }
                        catch (Exception e)
                        {
                            SetupLogger.getLogger().fine("extracted not found after extract, ignoring " + getFileName(),e);
                        }
                    }
                   
                    for (File partialFile:partialStaging)
                    {
                        doExtractForOnePackage(i_process,i_fileExtractEventType,partialFile.getPath(),i_showErrorInGuiMode);
                    }
                   
                    if (partialStaging.size() > 0)
                    {
                        SetupLogger.getLogger().fine("re-commiting " + getFileName());
                        // restore the indication so the main file and its partials act as a single extracted file
                        handler.transferFileFromString(finalExtractedContents, getFileName() + EXTRACTED_INDICATION);
                    }
                }

	/**
	 * Copies the package and then its ".rsa" companion and extracts the package by its bare name
	 * on the server. For example, "/cache/psab_core" sends "/cache/psab_core" and
	 * "/cache/psab_core.rsa", then extracts "psab_core".
	 */
	private void doExtractForOnePackage(SetupProcess i_process,
			                            FileExtractEventType i_fileExtractEventType,
			                            String i_fileName,
			                            boolean i_showErrorInGuiMode)           throws PssInternalException
	{
		copyFileToServer(i_process,"",i_fileName);
		copyFileToServer(i_process,RSA,i_fileName);
		String fileNameOnly = new EnhancedFile(i_fileName).getFileWithoutFolder();
		extractOnServer(i_process, i_fileExtractEventType, fileNameOnly,i_showErrorInGuiMode);
		historyLog(i_process,i_fileName);
		m_extractedFiles.add(new File(i_fileName));
		// Zero weight: this logs each package without advancing progress, which doExtract reports
		// as a whole.
		i_process.progressReportCompleted(0,"extract of " + i_fileName);
	}
	
        /**
         * Returns the field itself, so a caller that changes the list changes this object's
         * record.
         */
        public LinkedList<File> getExtractedFiles()
        {
            return m_extractedFiles;
        }

	/**
	 * A dummy process gets a plain history text; a real process gets a UiMessage built from a
	 * numeric id, with file and server parameters.
	 */
	private void historyLog(SetupProcess i_process, String i_fileName) throws PssInternalException
	{
		if (i_process instanceof SetupProcessDummy)
		{
			String op= "Transferring file " + i_fileName + " to server " + m_server.getName();
			SetupLogger.history(op,null);
		}
		else
		{
			UiMessage msg = new UiMessage(17683);
			msg.setParameter("file",i_fileName);
			msg.setParameter("server",m_server.getName());
			i_process.addHistoryLogMessage(msg);
		}	
	}
	
	/**
	 * i_name is appended to the path: an empty string for the package and RSA for its companion.
	 */
	private void copyFileToServer(SetupProcess i_process, String i_name, String i_fileName)	throws PssInternalException
	{
		CopyToServer copyToServer = new CopyToServer(i_process.getGuiApi(),i_fileName + i_name,m_server.getFullName(),m_server.getPort());
		copyToServer.setHandleErrors(m_handleErrors);
		copyToServer.invoke();
	}
	
	/**
	 * i_interactive comes from doExtract's i_showErrorInGuiMode, and m_ignoreLockedError comes
	 * from setIgnoreLockedErrors.
	 */
	private void extractOnServer(SetupProcess i_process,
			                        FileExtractEventType i_fileExtractEventType,
			                        String i_fileName,
			                        boolean i_interactive
			                        ) throws PssInternalException
	{
		if (m_selfTrace)
		{
			SetupLogger.trace("Extracting package " + i_fileName + " on " + m_server.getName() + " mode " + i_fileExtractEventType.toString());
		}
		ExtractOnServer extract = new ExtractOnServer(i_process.getGuiApi(),i_fileName,m_server.getFullName(),m_server.getPort(),i_fileExtractEventType,i_interactive,m_ignoreLockedError);
		extract.setHandleErrors(m_handleErrors);
		extract.invoke();			
	}

	/**
	 * Always adds two entries, the file and its ".rsa" companion. Only the main file can be a
	 * progress-tracked transfer, and it gets a normalized weight only when the GUI API is in
	 * progress mode.
	 */
	public void addFileAction(ActionsFiles i_fileActions, boolean i_cacheWithProgress, GuiApi i_guiApi ) throws PssInternalException
	{
		if (i_cacheWithProgress)
		{
			ActionFileTransfer action = new ActionFileTransfer(getFileName(),Boolean.valueOf(m_getFromCdInsteadOfUpdate),m_cdVersion,getClientCd());
			if (GuiApiProgress.isGuiProgressMode(i_guiApi))
			{
				GuiApiProgress progressGui = (GuiApiProgress)i_guiApi;
				int progread = getRequiredProgress(new TransferProgressCopyGuiFilePut());
				int weightinner = progressGui.getGuiNormalizedWeight(progread);
				action.setProgress(weightinner);
			}
			i_fileActions.addFile(action);			
		}
		else
		{
			i_fileActions.addFile(getFileName(),null,m_getFromCdInsteadOfUpdate,m_cdVersion,getClientCd());
		}
		i_fileActions.addFile(getFileName() + RSA,null,m_getFromCdInsteadOfUpdate,m_cdVersion,getClientCd());
	}
	
	/**
	 * Returns null for update cache folders and when no CD path is stored; otherwise it returns
	 * the path that updateCdPath saved.
	 */
	private String getClientCd() throws PssInternalException
	{
		if (getUpdateForCacheFolder()!=null)
		{
			return null;
		}
		String cdPath = QuickRegistry.getValue("/registry/products/infrastructure/setup/cd-path/location");
		if (new EnhancedString(cdPath).isEmptyOrNull())
		{
			return null;
		}
		return cdPath;
	}
	
	public void setGetFromCdInsteadOfUpdate(boolean i_setting)
	{
		m_getFromCdInsteadOfUpdate = i_setting;
	}
	
	/**
	 * Any exception, such as from a null server, is caught, and its message is returned.
	 */
	public String toString() 
	{
		try
		{
			return getServer().getName() + " " + getFileName();
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}
	
	/**
	 * Two instances are equal when they have the same server and the same file name; hashCode
	 * hashes toString, which combines the server name and the file name.
	 */
	public boolean equals(Object i_compare)
	{
		if (!(i_compare instanceof TransferredFile))
		{
			return false;
		}
		return equals((TransferredFile)i_compare);
	}
	
    /**
     * Overload that equals(Object) calls after its type check; direct calls with a TransferredFile
     * argument also choose it.
     */
    public boolean equals(TransferredFile i_compare) 
	{
		return getServer().equals(i_compare.getServer()) && getFileName().equals(i_compare.getFileName());
	}
	
	/**
	 * Overrides the size used for progress and space; a later prepare step can replace it.
	 */
	public void setSize(long i_size)
	{
		m_size=i_size;
	}

	public int hashCode()
	{
		return toString().hashCode();
	}
	
	/**
	 * Passed to ExtractOnServer on each extraction.
	 */
	public void setIgnoreLockedErrors(boolean i_setValue)
	{
		m_ignoreLockedError=i_setValue;
	}
	
}
