package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.actions.CopyToCacheInGui;
import com.sydalia.infra.files.core.actions.LocateFilesInGui;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileTransfer;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;

import java.util.LinkedList;

/**
 * The files a setup lays down on its servers. prepare() finds which files must first be brought
 * into the distribution cache (through the GUI client in GUI mode, else from the installation CD
 * folder) and registers the progress of each step; transfer() then caches and extracts them on
 * their servers. A file is held once (TransferredFile.equals: same name and server).
 */
public class TransferredFiles
{
	/**
	 * The list keeps the order in which files were added, and prepare() and transfer() go through
	 * the files in that order.
	 */
	private LinkedList<TransferredFile> m_files = new LinkedList<TransferredFile>();
	private boolean m_showLockedErrorsInGui = true;

	public void addFile(TransferredFile file)
	{
		// contains() uses TransferredFile.equals, so a later file with the same name and server is
		// dropped and the first file's settings stay.
		if (!m_files.contains(file))
		{
			m_files.add(file);
		}
	}

	public void addFiles(TransferredFiles files)
	{
		if (files == null)
		{
			return;
		}
		for (TransferredFile file : files.m_files)
		{
			addFile(file);
		}
	}

	public LinkedList<TransferredFile> getAll()
	{
		// Gives the live list, not a copy. Adding through it does not check for duplicates.
		return m_files;
	}

	public LinkedList<TransferredFile> getFilesForServer(DbServer server)
	{
		LinkedList<TransferredFile> result = new LinkedList<TransferredFile>();
		for (TransferredFile file : m_files)
		{
			// A file with no server is never returned.
			if (file.getServer() != null && file.getServer().equals(server))
			{
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * @return the servers that files are extracted on, each once
	 */
	public LinkedList<DbServer> getServersForExtract() throws PssInternalException
	{
		LinkedList<DbServer> servers = new LinkedList<DbServer>();
		for (TransferredFile file : m_files)
		{
			// Only files marked for extraction count, and a file with no server is left out.
			if (file.getExtract() && file.getServer() != null && !servers.contains(file.getServer()))
			{
				servers.add(file.getServer());
			}
		}
		return servers;
	}

	public String getStringList()
	{
		StringBuffer list = new StringBuffer();
		for (TransferredFile file : m_files)
		{
			list.append(file.toString()).append("\n");
		}
		return list.toString();
	}

	public void setServer(DbServer server)
	{
		// After this, files that differed only by server are equal, but all of them stay in the
		// list.
		for (TransferredFile file : m_files)
		{
			file.setServer(server);
		}
	}

	public void setExtract(boolean extract)
	{
		for (TransferredFile file : m_files)
		{
			file.setExtract(extract);
		}
	}

	public void setHandleErrors(boolean handleErrors)
	{
		for (TransferredFile file : m_files)
		{
			file.setHandleErrors(handleErrors);
		}
	}

	public void setOverrideTarget(boolean overrideTarget)
	{
		for (TransferredFile file : m_files)
		{
			file.setOverrideTarget(overrideTarget);
		}
	}

	public void setShowLockedErrorsInGui(boolean show)
	{
		m_showLockedErrorsInGui = show;
	}

	/**
	 * Adds the file actions of every file (the file and its .rsa companion) for a GUI request.
	 */
	public void addFilesActions(ActionsFiles actions, boolean withProgress, GuiApi guiApi) throws PssInternalException
	{
		for (TransferredFile file : m_files)
		{
			file.addFileAction(actions, withProgress, guiApi);
		}
	}

	/**
	 * Finds the files that must be cached, sizes them and registers the progress of caching and
	 * extracting them.
	 */
	public void prepare(SetupProcess process) throws PssInternalException
	{
		DbProxy proxy = process.getProxy();
		TransferredFiles toCache = new TransferredFiles();
		for (TransferredFile file : m_files)
		{
			// Each file decides against the proxy whether it is missing from the cache; only those
			// files go into toCache.
			if (file.prepareCacheRequired(proxy))
			{
				toCache.addFile(file);
			}
		}

		if (!toCache.m_files.isEmpty())
		{
			// In GUI mode one GUI request sizes all the missing files before any file registers
			// its copy. The result is looked up by file name only.
			if (process.isGuiMode())
			{
				LocateFilesInGui locate = new LocateFilesInGui(process.getGuiApi(), toCache);
				locate.handleAll();
				ActionsFiles sizes = locate.getResults();
				for (TransferredFile file : toCache.m_files)
				{
					file.prepareCacheGuiCopy(process, (ActionFileSize) sizes.getFile(file.getFileName()));
				}
			}
			else
			{
				for (TransferredFile file : toCache.m_files)
				{
					file.prepareCacheSelfCopy(process);
				}
			}
		}

		// Every file registers its extraction, whether or not it needed caching.
		for (TransferredFile file : m_files)
		{
			file.prepareExtract(process);
		}
	}

	/**
	 * Caches the files that prepare() found missing, then extracts each file on its server.
	 */
	public void transfer(SetupProcess process, FileExtractEventType event) throws PssInternalException
	{
		// Relies on what prepare() recorded in each file, so prepare() must run first.
		TransferredFiles toCache = new TransferredFiles();
		for (TransferredFile file : m_files)
		{
			if (file.doCacheRequired())
			{
				toCache.addFile(file);
			}
		}

		if (!toCache.m_files.isEmpty())
		{
			if (process.isGuiMode())
			{
				CopyToCacheInGui copy = new CopyToCacheInGui(process.getGuiApi(), toCache);
				copy.handleAll();
				ActionsFiles transfers = copy.getResults();
				for (TransferredFile file : toCache.m_files)
				{
					ActionFileTransfer transfer = (ActionFileTransfer) transfers.getFile(file.getFileName());
					// Both stages run for one file before the next file starts.
					file.doCacheGuiCopyStage1(process, transfer);
					file.doCacheGuiCopyStage2(process, transfer);
				}
			}
			else
			{
				for (TransferredFile file : toCache.m_files)
				{
					file.doCacheSelfCopy(process);
				}
			}
		}

		// Extraction starts only after every missing file has been cached.
		for (TransferredFile file : m_files)
		{
			file.doExtract(process, event, m_showLockedErrorsInGui);
		}
	}

	/**
	 * prepare() and transfer() in one, for callers outside a full setup; files are extracted as an
	 * install.
	 *
	 * @param expectedTime the progress the caller has already counted for the transfer
	 * @param server the server that all the files go to, or null to keep each file's own server
	 */
	public void prepareAndTransfer(SetupProcess process, int expectedTime, DbServer server) throws PssInternalException
	{
		// The new server is set on the files themselves and stays after this call.
		if (server != null)
		{
			setServer(server);
		}
		prepareAndTransfer(process, expectedTime, FileExtractEventType.INSTALL);
	}

	private void prepareAndTransfer(SetupProcess process, int expectedTime, FileExtractEventType event) throws PssInternalException
	{
		// expectedTime is only logged here.
		SetupLogger.trace("transferring files (expected time " + expectedTime + "):\n" + getStringList());
		prepare(process);
		transfer(process, event);
	}

	/**
	 * As prepareAndTransfer(SetupProcess, ...) for a caller that holds no setup process; the files
	 * are taken from the distribution cache of the proxy.
	 */
	public void prepareAndTransfer(GuiApi guiApi, int expectedTime, FileExtractEventType event, DbProxy proxy) throws PssInternalException
	{
		prepareAndTransfer(guiApi, expectedTime, event, null, null, proxy);
	}

	/**
	 * @param cdPath the installation CD folder that missing files are copied from, or null
	 * @param cdVersion the version of the CD that holds the files, or null
	 */
	public void prepareAndTransfer(GuiApi guiApi, int expectedTime, FileExtractEventType event, String cdPath, String cdVersion, DbProxy proxy) throws PssInternalException
	{
		SetupProcessDummy process = new SetupProcessDummy(guiApi);
		// proxy must not be null. Its id is given to the dummy process as the detected proxy.
		process.getParameters().setParameter(SetupProcess.PARAMETER_DETECTED_PROXY_ID, proxy.getId());
		if (cdPath != null)
		{
			process.getParameters().setParameter("installation-cd-path", cdPath);
		}
		if (cdVersion != null)
		{
			// Only the files held now get the CD version; files added later do not.
			for (TransferredFile file : m_files)
			{
				file.setCdVersion(cdVersion);
			}
		}
		prepareAndTransfer(process, expectedTime, event);
	}
}
