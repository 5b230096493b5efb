/*
 * Copies files between servers through a local staging folder. pull lists a folder on a given
 * server, downloads each file whose name passes the optional regex matcher, and keeps the remote
 * path below the staging folder. pushToServer then hands that staging folder to another server,
 * and deleteLocalFolder removes it. InstallationConfigurationFilesSettings also calls
 * sendPushRequest on its own, with folders it builds itself.
 */
package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.File;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

public class RemoteFolder {

	private DbServer m_dbServer;
	private String m_remoteFolder;
	private String m_localFolder;
	private String m_fileMatcher = null;

	public RemoteFolder(DbServer dbServer, String remoteFolder) {
		m_dbServer = dbServer;
		m_remoteFolder = remoteFolder;
	}

	public void setMatcher(String fileMatcher) {
		m_fileMatcher = fileMatcher;
	}

	public String getLocalFolder() {
		if (m_localFolder == null) {
			// The folder is created lazily and kept for later calls. A timestamp plus a random
			// number makes it unlikely that two folders made at the same moment share a name, and
			// pull, pushToServer and deleteLocalFolder all use this path.
			m_localFolder = "./products/i3fp/local_configuration/" + new EnhancedTime().getTimeForFileName() + "_"
					+ Math.abs(new Random().nextLong());
		}
		return m_localFolder;
	}

	public String pull() throws PssInternalException {
		getLocalFolder();
		new File(m_localFolder).mkdirs();
		FilesHandler handler = new FilesHandler(m_dbServer);
		for (String name : handler.listFiles(m_remoteFolder).getMapFiles().keySet()) {
			// Backslashes become forward slashes before matching, so the matcher regex and the
			// built paths see one separator style.
			name = StringUtil.findAndReplace(name, "\\", "/");
			if (m_fileMatcher != null && !name.matches(m_fileMatcher))
				continue;
			String remotePath = m_remoteFolder + "/" + name;
			// The remote folder path is repeated below the local folder, so remote folder 'conf'
			// with file 'a.ini' lands at 'local/conf/a.ini'.
			String localPath = m_localFolder + "/" + m_remoteFolder + "/" + name;
			new EnhancedFile(localPath).createFoldersForFile();
			handler.getFile(remotePath, localPath);
		}
		return m_localFolder;
	}

	public void pushToServer(DbServer dbServer, boolean overrride) throws PssInternalException {
		// Expects pull or getLocalFolder to have set the staging folder first.
		sendPushRequest(dbServer, m_localFolder, overrride);
	}

	public void deleteLocalFolder() throws PssInternalException {
		new LocalFilesUtility().deleteFileRecursive(m_localFolder);
	}

	/**
	 * Let the server receive the folder with the new files; the local server
	 * copies it directly, any other server gets a request.
	 * 
	 * @throws PssInternalException
	 */
	public static void sendPushRequest(DbServer toServer, String localFolder, boolean overrride)
			throws PssInternalException {
		DbServer local = new SiteConfigParms().getLocalDbServer();
		// The comparison with the local server from SiteConfigParms chooses between a direct
		// recursive copy into the working directory and a request to the in-get-configuration
		// service.
		if (local.equals(toServer)) {
			runLocally(localFolder, overrride);
		} else {
			runRemote(toServer, localFolder, overrride);
		}
	}

	private static void runRemote(DbServer toServer, String localFolder, boolean overrride) throws PssInternalException {
		// only the folder name is sent to the remote server
		localFolder = new EnhancedFile(localFolder).getFileWithoutFolder();
		Element root = new Element("root");
		root.addContent(new Element("folder").setText(localFolder));
		root.addContent(new Element("override").setText(Boolean.toString(overrride)));
		ClientData data = new ClientData(new Document(root));
		ClientRequestor requestor = new ClientRequestor("in-get-configuration", toServer
				.getFullName(), toServer.getPort());
		data = requestor.sendAndReceive(data);
		// The returned xml is passed to checkNoErrorAllLevels, so errors the target reports are
		// checked before returning.
		XmlAnswer.checkNoErrorAllLevels(new XmlBuilderTraced(data.getReturnedInputStream()).getRoot());
	}

	private static void runLocally(String localFolder, boolean overrride) throws PssInternalException {
		new LocalFilesUtility().copyFileRecursive(localFolder, ".", overrride, false);
	}

}
