/*
 * Builds the request text for a files probe. Each add...Entry method renders one
 * START_SECTION/END_SECTION block of space-separated KEY value lines. It stores the block in an
 * insertion-ordered map under the same key that FilesProbeResult uses for that request kind.
 * toString joins the blocks in insertion order to form the probe input, and FilesProbeParser reads
 * the reply by the same FILE_NAME, METHOD and FILTER words. Re-adding a request with an existing
 * key replaces its block but keeps its original position, because LinkedHashMap.put does not
 * reorder an existing key.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilesProbeParams implements ProbeParams {
	
	public static final String GET_LINES_METHOD = "getLines";
	public static final String GET_CONFIG_PROPERTY_METHOD = "getConfigProperty";
	public static final String GET_FILE_METHOD = "getFile";
	public static final String CHECK_FILE_EXISTS_METHOD = "checkFileExists";
	public static final String GET_BITS_NUM_METHOD = "getBitsNumber";
	
	/**
	 * Probe Sections Parameters
	 */
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FILE_METHOD = "METHOD";
	public static final String LINE_FILTER = "FILTER";
	private static final String PARAMS = "PARAMS";
	private static final String PARAMS_DEFAULT_VALUES = "PARAMS_DEFAULT_VALUES";
	private static final String DELIMITER = "DELIMITER";
	private static final String COMMENT_CHAR = "COMMENT_CHAR";
	private static final String MAX_LINES_TO_RETURN = "MAX_LINES_TO_RETURN";
	
	/**
	 * Maps a result key to the rendered section text; the key also acts as a dedupe, so identical
	 * requests are sent once.
	 */
	private Map<String, StringBuffer> m_probeSectionParams;
	
	public FilesProbeParams() {
		m_probeSectionParams = new LinkedHashMap<String, StringBuffer>();
	}
	
	public void addGetLinesEntry(String fileName, String filter) {
		// -1 and null mean the MAX_LINES_TO_RETURN and COMMENT_CHAR lines are left out.
		addGetLinesEntry(fileName, filter, -1, null);
	}
	
	public void addGetLinesEntry(String fileName, String filter, int maxLinesToReturn, String commentChar) {
		// For file /etc/a.conf and filter port with the defaults, the block is START_SECTION,
		// FILE_NAME /etc/a.conf, METHOD getLines, FILTER port and END_SECTION, each on its own
		// line, followed by a blank line.
		StringBuffer sectionSB = new StringBuffer();
		sectionSB.append("START_SECTION").append("\n");
		// There is no null check here, so a null file name is appended as the text null.
		sectionSB.append(FILE_NAME).append(" ").append(fileName).append("\n");
		sectionSB.append(FILE_METHOD).append(" ").append(GET_LINES_METHOD).append("\n");
		sectionSB.append(LINE_FILTER).append(" ").append(filter).append("\n");
		if (maxLinesToReturn != -1) {
			sectionSB.append(MAX_LINES_TO_RETURN).append(" ").append(maxLinesToReturn).append("\n");
		}
		
		if (commentChar != null) {
			sectionSB.append(COMMENT_CHAR).append(" ").append(commentChar).append("\n");
		}
		sectionSB.append("END_SECTION").append("\n\n");
		
		String sectionKey = FilesProbeResult.getLinesKey(fileName, filter);
		m_probeSectionParams.put(sectionKey, sectionSB);
	}

	public void addGetConfigPropertiesEntry(String fileName, String[] params) {
		addGetConfigPropertiesEntry(fileName, params, null, null, null);
	}
	
	public void addGetConfigPropertiesEntry(String fileName, String[] params, String[] defaultValues, String delimiter, String commentChar) {
		StringBuffer sectionSB = new StringBuffer();
		sectionSB.append("START_SECTION").append("\n");
		sectionSB.append(FILE_NAME).append(" ").append(fileName).append("\n");
		sectionSB.append(FILE_METHOD).append(" ").append(GET_CONFIG_PROPERTY_METHOD).append("\n");
		// The section key below uses the whole comma-joined list, so the same file with the same
		// params in the same order is one section, while a different order gives a second section.
		String paramsStr = StringUtils.getConcatenatedString(params, ",");
		sectionSB.append(PARAMS).append(" ").append(paramsStr).append("\n");
		
		// Optional lines are emitted only when their argument is non-null, so the two-argument
		// overload produces just FILE_NAME, METHOD and PARAMS.
		if (defaultValues != null) {
			String defaultValuesStr =  StringUtils.getConcatenatedString(defaultValues, ",");
			sectionSB.append(PARAMS_DEFAULT_VALUES).append(" ").append(defaultValuesStr).append("\n");
		}
		
		if (delimiter != null) {
			sectionSB.append(DELIMITER).append(" ").append(delimiter).append("\n");
		}
		
		if (commentChar != null) {
			sectionSB.append(COMMENT_CHAR).append(" ").append(commentChar).append("\n");
		}
		sectionSB.append("END_SECTION").append("\n\n");
		String sectionKey = FilesProbeResult.getConfigPropertyKey(fileName, paramsStr);
		m_probeSectionParams.put(sectionKey, sectionSB);
	}

	public void addGetFileEntry(String fileName) {
		StringBuffer sectionSB = new StringBuffer();
		sectionSB.append("START_SECTION").append("\n");
		sectionSB.append(FILE_NAME).append(" ").append(fileName).append("\n");
		sectionSB.append(FILE_METHOD).append(" ").append(GET_FILE_METHOD).append("\n");
		sectionSB.append("END_SECTION").append("\n\n");
		String sectionKey = FilesProbeResult.getFileKey(fileName);
		m_probeSectionParams.put(sectionKey, sectionSB);
	}

	public void addCheckFileExistsEntry(String fileName) {
		StringBuffer sectionSB = new StringBuffer();
		sectionSB.append("START_SECTION").append("\n");
		sectionSB.append(FILE_NAME).append(" ").append(fileName).append("\n");
		sectionSB.append(FILE_METHOD).append(" ").append(CHECK_FILE_EXISTS_METHOD).append("\n");
		sectionSB.append("END_SECTION").append("\n\n");
		String sectionKey = FilesProbeResult.getFileExistsKey(fileName);
		m_probeSectionParams.put(sectionKey, sectionSB);
	}

	public void addGetBitsNumberEntry(String fileName) {
		// Unlike the other add methods, this one ignores a null file name and adds no section.
		if (fileName != null) {
			StringBuffer sectionSB = new StringBuffer();
			sectionSB.append("START_SECTION").append("\n");
			sectionSB.append(FILE_NAME).append(" ").append(fileName).append("\n");
			sectionSB.append(FILE_METHOD).append(" ").append(GET_BITS_NUM_METHOD).append("\n");
			sectionSB.append("END_SECTION").append("\n\n");
			String sectionKey = FilesProbeResult.getBitsNumberKey(fileName);
			m_probeSectionParams.put(sectionKey, sectionSB);
		}
	}

	public String toString() {
		StringBuffer totalProbeParams = new StringBuffer();
		Iterator<StringBuffer> sectionsIterator = m_probeSectionParams.values().iterator();
		while(sectionsIterator.hasNext()) {
			StringBuffer currSectionSB = sectionsIterator.next();
			totalProbeParams.append(currSectionSB);
		}
		String probeParams =  totalProbeParams.toString();
		return probeParams;
	}
	
	/**
	 * Counts distinct request keys, not calls, since repeated requests overwrite each other.
	 */
	public int getNumOfSections() {
		return m_probeSectionParams.size();
	}
	
	public boolean isEmpty() {
		return m_probeSectionParams.isEmpty();
	}
}
