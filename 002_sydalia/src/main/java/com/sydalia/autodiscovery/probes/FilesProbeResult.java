/*
 * Holds the answers of a files probe. Each answer is keyed by a string built from the wrapped file
 * name, the request method and, for lines and properties, the wrapped filter or property name.
 * FilesProbeParser fills it through the package-private add methods, which record each answer with
 * the file actually read and map the requested name to that file. The public getters rebuild the
 * key, clear the caller's StringBuffer and, when an entry exists, copy the actual file name into
 * it. FilesProbeParams uses the same static key builders, so requests and answers share one key
 * scheme.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FilesProbeResult implements ProbeResult {

	/**
	 * Pairs one answer with the name of the file it was read from.
	 */
	private static class FileResult {
		
		public String m_actualFile;
		public String m_result;
		
		protected FileResult(String actualFile, String result) {
			m_actualFile = actualFile;
			m_result = result;
		}
		
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("actual file: ").append(m_actualFile).append("\n");
			sb.append("result: ").append(m_result);
			return sb.toString();
		}
	}
	
	public static final String ORIG_FILE_NAME = "ORIG_FILE_NAME";
	
	private Map<String, FileResult> m_filesResults;
	/**
	 * Maps the wrapped requested file name to the actual file name; a later add for the same
	 * requested file replaces the earlier value.
	 */
	private Map<String, String> m_actualFiles;
	
	public FilesProbeResult() {
		m_filesResults = new HashMap<String, FileResult>();
		m_actualFiles = new HashMap<String, String>();
	}
	
	public String getConfigFileProperty(String fileName, String propertyName, StringBuffer actualFileOut) {
		String result = null;
		String key = getConfigPropertyKey(fileName, propertyName);
		FileResult fileResult = m_filesResults.get(key);
		// The buffer is emptied even on a miss, so after a null return it holds no stale name.
		actualFileOut.setLength(0);
		if (fileResult != null) {
			actualFileOut.append(fileResult.m_actualFile);
			result = fileResult.m_result;
		}
		return result;
	}
	
	public String getLines(String fileName, String linesFilter, StringBuffer actualFileOut) {
		String result = null;
		String key = getLinesKey(fileName, linesFilter);
		FileResult fileResult = m_filesResults.get(key);
		actualFileOut.setLength(0);
		if (fileResult != null) {
			actualFileOut.append(fileResult.m_actualFile);
			result = fileResult.m_result;
		}
		return result;
	}
	
	public String getFileContent(String fileName, StringBuffer actualFileOut) {
		String result = null;
		String key = getFileKey(fileName);
		FileResult fileResult = m_filesResults.get(key);
		actualFileOut.setLength(0);
		if (fileResult != null) {
			actualFileOut.append(fileResult.m_actualFile);
			result = fileResult.m_result;
		}
		return result;
	}
	
	public boolean fileExists(String fileName) {
		String key = getFileExistsKey(fileName);
		// The stored text is true or false, written by addFileExists via String.valueOf, and new
		// Boolean parses it case-insensitively.
		String resultStr = m_filesResults.get(key).m_result;
		boolean fileExists = new Boolean(resultStr).booleanValue();
		return fileExists;
	}
	
	public int getBitsNumber(String fileName, StringBuffer actualFileOut) {
		String key = getBitsNumberKey(fileName);
		FileResult fileResult = m_filesResults.get(key);
		actualFileOut = new StringBuffer();
		actualFileOut.setLength(0);
		int numOfBits;
		if (fileResult == null) {
			// no result for this file
			numOfBits = -2;
		} else {
			String resultStr = fileResult.m_result;
			// Stored values come from addBitsNumber via String.valueOf, so they parse back to the
			// int the parser saw.
			numOfBits = Integer.parseInt(resultStr);
		}
		return numOfBits;
	}
	
	/**
	 * The map is looked up with the wrapped name, as addFileEntry stores the names wrapped.
	 */
	public String getActualFileName(String fileName) {
		String wrappedFileName = StringUtils.getWrappedString(fileName);
		String wrappedActualFileName = m_actualFiles.get(wrappedFileName);
		String actualFileName = StringUtils.getUnwrappedString(wrappedActualFileName);
		return actualFileName;
	}
	
	void addConfigProperties(String actualFileName, String origFileName, String propertyName, String propertyValue) {
		// Results are keyed by the requested name, origFileName, rather than the file actually
		// read, so lookups by the requested name find them.
		String key = getConfigPropertyKey(origFileName, propertyName);
		addFileEntry(key, propertyValue, actualFileName, origFileName);
	}
	
	void addFileExists(String actualFileName, String origFileName, boolean exists) {
		String key = getFileExistsKey(origFileName);
		addFileEntry(key, String.valueOf(exists), actualFileName, origFileName);		
	}
	
	void addLines(String actualFileName, String origFileName, String linesFilter, String lines) {
		String key = getLinesKey(origFileName, linesFilter);
		addFileEntry(key, lines, actualFileName, origFileName);
	}
	
	void addBitsNumber(String actualFileName, String origFileName, int numOfBits) {
		String key = getBitsNumberKey(origFileName);
		addFileEntry(key, String.valueOf(numOfBits), actualFileName, origFileName);
	}
	
	void addFileContent(String actualFileName, String origFileName, String fileContent) {
		String key = getFileKey(origFileName);
		addFileEntry(key, fileContent, actualFileName, origFileName);
	}
	
	private void addFileEntry(String entryKey, String entryResult, String actualFileName, String origFileName) {
		FileResult fileResult = new FileResult(actualFileName, entryResult);
		m_filesResults.put(entryKey, fileResult);
		// Each add overwrites any earlier entry under the same key, and the latest call for a
		// requested file sets its actual name.
		m_actualFiles.put(StringUtils.getWrappedString(origFileName), actualFileName);
	}
	
	static String getConfigPropertyKey(String fileName, String property) {
		StringBuffer keySB = new StringBuffer();
		// Both parts are wrapped before joining, so for file a.conf and property port the key is
		// the wrapped a.conf, then _getConfigProperty_, then the wrapped port.
		fileName = StringUtils.getWrappedString(fileName);
		property = StringUtils.getWrappedString(property);
		keySB.append(fileName).append("_").append(FilesProbeParams.GET_CONFIG_PROPERTY_METHOD);
		keySB.append("_").append(property);
		return keySB.toString();
	}
	
	static String getLinesKey(String fileName, String linesFilter) {
		StringBuffer keySB = new StringBuffer();
		fileName = StringUtils.getWrappedString(fileName);
		linesFilter = StringUtils.getWrappedString(linesFilter);
		keySB.append(fileName).append("_").append(FilesProbeParams.GET_LINES_METHOD);
		keySB.append("_").append(linesFilter);
		return keySB.toString();
	}
	
	/**
	 * Whole-file keys have no third part; the method name alone tells getFile, checkFileExists and
	 * getBitsNumber keys apart.
	 */
	static String getFileKey(String fileName) {
		StringBuffer keySB = new StringBuffer();
		fileName = StringUtils.getWrappedString(fileName);
		keySB.append(fileName).append("_").append(FilesProbeParams.GET_FILE_METHOD);
		return keySB.toString();
	}
	
	static String getFileExistsKey(String fileName) {
		StringBuffer keySB = new StringBuffer();
		fileName = StringUtils.getWrappedString(fileName);
		keySB.append(fileName).append("_").append(FilesProbeParams.CHECK_FILE_EXISTS_METHOD);
		return keySB.toString();
	}
	
	static String getBitsNumberKey(String fileName) {
		StringBuffer keySB = new StringBuffer();
		fileName = StringUtils.getWrappedString(fileName);
		keySB.append(fileName).append("_").append(FilesProbeParams.GET_BITS_NUM_METHOD);
		return keySB.toString();
	}
	
	public String toString() {
		return m_filesResults.toString();
	}
}
