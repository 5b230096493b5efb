/*
 * Builds one XML request, made of a root with an operation child and one file child per file, and
 * sends it to a server's in-crypt-update service. Constructors add the file children, the setters
 * configure the connection, and handleServer sets the operation, sends the request and checks the
 * answer. In update mode, each file child holds the file's full content converted by
 * EnhancedString.fromHexBytes. In compare-only mode, it holds the output of a TomCrypt MD5 hash
 * command.
 */
package com.sydalia.shared.util.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandMd5Hash;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The ConfigFilesUpdater class sends a set of files to the settings folder of
 * a PSS server through the "in-crypt-update" service, either to update them or,
 * in compare-only mode, to verify their content hashes.
 */
public class ConfigFilesUpdater {

	/**
	 * Holds the request across the constructor and every later handleServer call, and each call
	 * edits this same element.
	 */
	private Element m_request;
	private String m_serverName;
	private int m_serverPort;
	private boolean m_ignoreErrors = false;
	private boolean m_installMode = false;
	/**
	 * Only the three-argument folder constructor sets this flag. It decides whether addFile stores
	 * hashes or contents, and whether handleServer asks for verification or update.
	 */
	private boolean m_compareOnly = false;
	private String m_encryptionFolder = null;

	public static final String PASSWORDS_TARGET_FOLDER_CODE = "passwords"; 

	/** Init the object with all the files in the folder to be updated. **/
	public ConfigFilesUpdater(final String folderName)
			throws PssInternalException {
		this(folderName, true);
	}

	/** Init the object with all the files in the folder to be updated. **/
	public ConfigFilesUpdater(final String folderName, final boolean includeFolders)
			throws PssInternalException {
		this(folderName, includeFolders, false);
	}

	/** Init the object with all the files in the folder to be updated. **/
	public ConfigFilesUpdater(final String folderName, final boolean includeFolders, final boolean compareOnly)
			throws PssInternalException {
		m_compareOnly = compareOnly;
		// The flag is set before addFiles runs because addFile reads it to choose between hashing
		// and reading content.
		init();
		addFiles(folderName, includeFolders); // files whose names contain "rsa" are added first
	}
	
	/** Init the object with a file to be updated. **/
	public ConfigFilesUpdater(final InputStream input, final String fileName) throws PssInternalException {
		m_compareOnly = false;
		init();
		addFiles(fileName, input);
	}
	
	/** Init the object with a file to be updated. **/
	public ConfigFilesUpdater(final String folderName, final String fileName) throws PssInternalException {
		m_compareOnly = false;
		if (fileName == null)
			throw new InfraException(null, "fileName must ber supplied");
		init();
		// A null filter turns off the rsa ordering, so the named file is always added.
		addFile(folderName, fileName, null, null);
	}

	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------

	private void init() throws PssInternalException {
		m_request = new Element("root");
		m_request.addContent(new Element("operation").setText("update-settings-folder"));
	}

	private void addFiles(final String folderName, final boolean includeFolders) throws PssInternalException {
		// Files whose names contain "rsa" are added before all the other files
		String prefixToFilter = "rsa";
		// Each file is looked at twice but added once: the first pass keeps only names containing
		// rsa and the second keeps only the others.
		addFiles(folderName, includeFolders, prefixToFilter, true);
		addFiles(folderName, includeFolders, prefixToFilter, false);
    }

	private void addFiles(final String folderName, final boolean includeFolders, 
			final String prefixToFilter, final boolean handlePrefixedFiles) throws PssInternalException {
		File folder = new File(folderName);
		File[] filesArray = folder.listFiles();
		for (int fileIndex = 0; fileIndex < filesArray.length; fileIndex++) {
			File currentFile = filesArray[fileIndex];
			// Directories are skipped unless includeFolders is true.
			if (!currentFile.isDirectory() || includeFolders)
				addFile(folderName, currentFile.getName(), prefixToFilter, handlePrefixedFiles);
		}
	}

	private void addFile(final String folderName, final String fileName, final String prefixToFilter, final Boolean handlePrefixedFiles)
			throws PssInternalException {
		// The filter matches anywhere in the name through indexOf, not only at the start, so
		// my_rsa.pem counts as prefixed. With a null filter, handlePrefixedFiles is never read and
		// may be null.
		if (prefixToFilter != null) {
			if (fileName.indexOf(prefixToFilter) == -1) {
				if (handlePrefixedFiles)
					return;
			} else {
				if (!handlePrefixedFiles)
					return;
			}
		}
		
		// fullPath is used only to read the file, and the request carries just the bare name in
		// the name attribute.
		String fullPath = new StringBuffer(folderName).append('/').append(fileName).toString();
		Element main = new Element("file");
		m_request.addContent(main);
		main.setAttribute("name", fileName);
		if (m_compareOnly) {
			main.setText(getFileContentHashHexString(fullPath));
		} else {
			main.setText(getHexString(new EnhancedFile(fullPath).getInputStream(), fileName));
		}
	}
	
	private void addFiles(final String fileName, final InputStream input) throws PssInternalException {
		Element main = new Element("file");
		m_request.addContent(main);
		main.setAttribute("name", fileName);
		// The name attribute comes from the caller, and the whole stream is read into memory
		// before conversion.
		main.setText(getHexString(input, fileName));
	}

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	public void setInstallMode(boolean installMode) {
		m_installMode = installMode;
	}

	public void setIgnoreErrors(boolean ignore) {
		m_ignoreErrors = ignore;
	}

	public void setTarget(DbServer dbServer) throws PssInternalException {
		m_serverName = dbServer.getFullName();
		m_serverPort = dbServer.getPort();
	}

	public void setEncryptionFolder(String folder) {
		m_encryptionFolder = folder;
	}

	public void setTarget(String serverFullName, int serverPort) {
		m_serverName = serverFullName;
		m_serverPort = serverPort;
	}

	public void handleServer(String targetFolderCode) throws PssInternalException {
		handleServer(targetFolderCode, true);
	}
	
	public void handleServer(String targetFolderCode, boolean securitySupported) throws PssInternalException {
		// The operation text is rewritten on each call. Only update requests get a secured
		// element, whose text is true or false.
		if (m_compareOnly) {
			m_request.getChild("operation").setText("verify-settings-folder");
		} else {
			m_request.getChild("operation").setText("update-settings-folder");
			Element securedElm = new Element("secured");
			securedElm.setText(String.valueOf(securitySupported));
			m_request.addContent(securedElm);
		}
		sendRequestToServer(targetFolderCode);
	}

	private void sendRequestToServer(String targetFolderCode) throws PssInternalException {

		// The root's target-folder attribute is overwritten, so each call sends only the folder
		// code passed to it.
		m_request.setAttribute("target-folder", targetFolderCode);
		String result;
		try {
			// Name and port are the values stored by setTarget. Install mode and the encryption
			// folder are passed through as set.
			ClientRequestor requestor = new ClientRequestor("in-crypt-update", m_serverName, m_serverPort);
			requestor.setInstallKeyMode(m_installMode);
			requestor.setEncryptionFolder(m_encryptionFolder);

			ClientData data = new ClientData(new Document(m_request));
			// set timeout to 2 minutes
			requestor.setTimeout(120000);
			data = requestor.sendAndReceive(data);
			InputStream ret = data.getReturnedInputStream();
			EnhancedInputStream xml = new EnhancedInputStream(ret);
			result = xml.loadToString();
		} catch (Exception e) {
			// Only send and read failures are swallowed here. An answer that does arrive is still
			// checked, so errors reported by the server still throw.
			if (m_ignoreErrors) {
				return;
			}
			throw new InfraException(e,(new StringBuffer("error sending request to server (")
									.append(m_serverName)
									.append(")").toString()));
		}
		checkUpdateResult(result);
	}

	private String getHexString(InputStream in, String fileName) throws PssInternalException {
		try {
			EnhancedInputStream reader = new EnhancedInputStream(in);
			// Reads the complete stream into a byte array, and any read or conversion failure is
			// reported with the file name.
			byte[] buffer = reader.loadToBuffer();
			return EnhancedString.fromHexBytes(buffer);
		} catch (Exception e) {
			throw new InfraException(e,
					new StringBuffer("error reading file content (")
							.append(fileName).append(") ").toString());
		}
	}

	private String getFileContentHashHexString(String fileName) throws PssInternalException {
		try {
			// Here fileName is the full path, and the hash text is whatever the command wrote to
			// standard output.
			TomCryptCommandMd5Hash tc = new TomCryptCommandMd5Hash(fileName);
			tc.makeHash();
			return tc.getStdout();
		} catch (Exception e) {
			throw new InfraException(e,
					new StringBuffer("error reading file content (")
							.append(fileName).append(") ").toString());
		}
	}

	/**
	 * Two failures are reported separately: text that cannot be parsed, and an answer carrying an
	 * error. Both messages include the server name and the raw result text.
	 */
	private void checkUpdateResult(String result) throws PssInternalException {
		Document doc;
		try {
			doc = XmlBuilder.loadString(result).getDocument();
		} catch (Exception e) {
			throw new InfraException(e,
					new StringBuffer("cannot analyze update result from server ")
							.append(m_serverName).append("(").append(result).append(")").toString());
		}
		try {
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
		} catch (Exception e) {
			throw new InfraException(e,
					new StringBuffer("error returned from update on server ")
							.append(m_serverName).append(" (").append(result)
							.append(")").toString());
		}
	}
}
