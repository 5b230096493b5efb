/*
 * Represents one configuration file moved by a ConfigurationFileSetting. The file is read from a
 * source server and then either written into a local folder under its target name or packed into
 * xml with its content as hex text. A file from a wildcard setting keeps its path below the
 * wildcard prefix as a dynamic section, which is added to the target pattern when the new name is
 * built. Instances built from xml carry only names and push the data held in that xml.
 */
package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jdom.Element;

public class HandledFile {

	public static final String FILE = "file";
	private static final String SOURCE_NAME = "source-name";
	private static final String DYNAMIC_NAME = "dynamic-name";
	private static final String DATA = "data";

	private ConfigurationFileSetting m_setting;
	private String m_sourceFileName;
	private String m_dynamicFileSection;
	/**
	 * Only the server-based constructor sets this; the xml constructor leaves it null, while
	 * exists and pullAndPush read from it.
	 */
	private DbServer m_sourceServer;

	public HandledFile(ConfigurationFileSetting setting, Element xml) {
		m_setting = setting;
		m_sourceFileName = xml.getChildText(SOURCE_NAME);
		m_dynamicFileSection = xml.getChildText(DYNAMIC_NAME);
	}

	public HandledFile(ConfigurationFileSetting setting, DbServer sourceServer, String sourceFileName,
			String wildcardPrefix) {
		m_setting = setting;
		m_sourceFileName = sourceFileName;
		m_sourceServer = sourceServer;
		if (wildcardPrefix != null) {
			// The dynamic section is the path below the wildcard prefix, skipping one separator unless
			// the prefix already ends with one; prefix "conf/db1/" and file "conf/db1/x/a.ini" give "x/a.ini".
			int start = wildcardPrefix.length();
			if (!wildcardPrefix.endsWith("/") && !wildcardPrefix.endsWith("\\"))
				start++;
			m_dynamicFileSection = m_sourceFileName.substring(start);
		}
	}

	public boolean exists() throws PssInternalException {
		FilesHandler handler = new FilesHandler(m_sourceServer);
		return handler.fileExists(m_sourceFileName);
	}

	public Element pullAndPush(DbServer toServer, String toInstanceName, String folder) throws PssInternalException {
		InputStream in = new FilesHandler(m_sourceServer).getFileInputStream(m_sourceFileName);
		// A null target server selects the pull-to-xml path used by
		// ConfigurationFileSetting.pullToXml. Otherwise the file is written into the folder and
		// null is returned, which the caller skips.
		if (toServer == null) {
			return pullXml(in);
		} else {
			pushToFolder(toServer, toInstanceName, folder, in);
			return null;
		}
	}

	public void pushToFolder(DbServer toServer, String toInstanceName, String folder, Element xml)
			throws PssInternalException {
		String data = xml.getChildText(DATA);
		// The DATA text, written by getFileData with toHexString, is turned back into bytes with
		// toHexBytes.
		byte[] bytes = new EnhancedString(data).toHexBytes();
		pushToFolder(toServer, toInstanceName, folder, new ByteArrayInputStream(bytes));
	}

	private void pushToFolder(DbServer toServer, String toInstanceName, String folder, InputStream in)
			throws PssInternalException {
		String newFileName = getNewFileName(toServer, toInstanceName);
		// A new name with any '..' segment, split on either slash, is rejected with
		// IllegalArgumentException before anything is written, so the file lands below the folder.
		checkStaysInFolder(newFileName);
		String fullPath = folder + "/" + newFileName;
		new EnhancedFile(fullPath).createWithData(in);
	}

	private static void checkStaysInFolder(String relativeName) {
		for (String segment : relativeName.split("[/\\\\]")) {
			if ("..".equals(segment))
				throw new IllegalArgumentException("File name leaves the target folder: " + relativeName);
		}
	}

	private String getNewFileName(DbServer toServer, String toInstanceName) throws PssInternalException {
		String to = m_setting.replaceVariables(m_setting.getToFileSetting(), toServer.getName(), toInstanceName);
		if (!to.endsWith(ConfigurationFileSetting.PATTERN_WILDCARD)) {
			return to;
		} else {
			String result = to;
			result = result.substring(0, result.length() - ConfigurationFileSetting.PATTERN_WILDCARD.length());
			result += m_dynamicFileSection;
			return result;
		}
	}

	private Element pullXml(InputStream in) throws PssInternalException {
		Element file = new Element(FILE);
		file.addContent(new Element(SOURCE_NAME).setText(new EnhancedFile(m_sourceFileName).getStandardName(true, false)));
		if (m_dynamicFileSection != null)
			file.addContent(new Element(DYNAMIC_NAME).setText(new EnhancedFile(m_dynamicFileSection).getStandardName(
					false, false)));
		file.addContent(new Element(DATA).setText(getFileData(in)));
		return file;
	}

	private String getFileData(InputStream in) throws PssInternalException {
		String all = new EnhancedInputStream(in).loadToString();
		return new EnhancedString(all).toHexString();
	}

}
