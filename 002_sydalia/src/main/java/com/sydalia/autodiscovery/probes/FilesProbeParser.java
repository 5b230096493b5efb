/*
 * Turns the text returned by a files probe into a FilesProbeResult. parseProbeOutput resets the
 * parser fields, then repeatedly cuts the next START_SECTION...END_SECTION body out of the text
 * and parses it line by line. Config properties, existence flags, line matches, bit counts and
 * file contents are filed under the originally requested file name. Per-parse state lives in
 * instance fields, so one instance handles one parse at a time.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

public class FilesProbeParser implements ProbeParser {

	private String m_probeResultStr;
	private FilesProbeResult m_probeResult;
	private static final String PARAM = "PARAM";
	private static final String END_PARAM = "END_PARAM";
	private static final String RESULT = "RESULT";
	private static final String EXISTS = "EXISTS";
	private int m_currIndexInResult;
	private String m_currSectionStr;
	
	/**
	 * probeParams is not read; the result depends only on probeResult.
	 */
	public ProbeResult parseProbeOutput(Object probeParams, String probeResult) {
		init(probeResult);
		while (readNextSection()) {
			parseSection();
		}
		
		return m_probeResult;
	}
	
	private void init(String probeResult) {
		m_probeResultStr = probeResult;
		m_probeResult = new FilesProbeResult();
		m_currIndexInResult = 0;
		m_currSectionStr = null;
	}
	
	private boolean readNextSection() {
		boolean sectionFound = false;
		
		int startSectionIndex = m_probeResultStr.indexOf("START_SECTION", m_currIndexInResult);	
		if (startSectionIndex >= 0) {
			int endSectionIndex = m_probeResultStr.indexOf("END_SECTION", startSectionIndex);
			if (endSectionIndex >= 0) {
				// The cursor moves only past the START_SECTION word, not past END_SECTION, so the
				// next search finds the following START_SECTION.
				m_currIndexInResult = startSectionIndex + "START_SECTION".length();
				m_currSectionStr = m_probeResultStr.substring(startSectionIndex + "START_SECTION".length(), endSectionIndex).trim();
				sectionFound = true;
			} else {
				// A START_SECTION with no END_SECTION after it ends parsing: the text is logged,
				// and the sections parsed so far are kept.
				ADLogger.focalLogger.log(Level.CONFIG, "1005107", new Object[] {m_probeResultStr});
				m_currSectionStr = null;
				m_currIndexInResult = -1;
			}
		} else {
			m_currSectionStr = null;
			m_currIndexInResult = -1;
		}
			
		return sectionFound;
	}
	
	private void parseSection() {
		// Every line is trimmed and blank lines are skipped, so stored values lose indentation and
		// empty lines.
		String[] lines = m_currSectionStr.split("\n");
		String currFileName = "";
		String currOrigFileName = "";
		String currFileMethod = "";
		String currLinesFilter = "";		
		String currParamName = "";
		StringBuffer currParamValue = new StringBuffer("");
		boolean readParamValue = false;
		
		for(int i = 0; i < lines.length; i++) {
			String currLine = lines[i].trim();
			if (currLine.equals("")) {
				continue;
			}
			// END_PARAM closes a value. Only for getConfigProperty is the value stored here, once
			// per PARAM; other methods keep the buffer for the step after the loop.
			if (currLine.startsWith(END_PARAM)) {
				if (currFileMethod.equals(FilesProbeParams.GET_CONFIG_PROPERTY_METHOD)) {
					m_probeResult.addConfigProperties(currFileName, currOrigFileName, currParamName, currParamValue.toString().trim());
				}
				currParamName = "";
				readParamValue = false;
			} else {
				// While a value is being read, every line goes into the buffer until END_PARAM,
				// including lines that look like keys.
				if (readParamValue) {
					currParamValue.append(currLine).append("\n");
				} else {
					if (currLine.startsWith(FilesProbeParams.FILE_NAME)) {
						currFileName = currLine.substring(FilesProbeParams.FILE_NAME.length()).trim();
					} 
					else if (currLine.startsWith(FilesProbeResult.ORIG_FILE_NAME)) {
						currOrigFileName = currLine.substring(FilesProbeResult.ORIG_FILE_NAME.length()).trim();
					}					
					else if (currLine.startsWith(FilesProbeParams.FILE_METHOD)) {
						currFileMethod = currLine.substring(FilesProbeParams.FILE_METHOD.length()).trim();
					} 
					else if (currLine.startsWith(FilesProbeParams.LINE_FILTER)) {
						currLinesFilter = currLine.substring(FilesProbeParams.LINE_FILTER.length()).trim();
					}
					else if (currLine.startsWith(PARAM)) {
						currParamName = currLine.substring(PARAM.length()).trim();
						// The buffer is cleared per PARAM, so a section with several properties
						// gets a separate value for each.
						currParamValue.setLength(0);
						readParamValue = true;
					} 
					else if (currLine.startsWith(EXISTS)) {
						String currExistsStr = currLine.substring(EXISTS.length()).trim();
						// Only the exact text 1 means the file exists; EXISTS 0 or any other text
						// records false.
						boolean currExists = currExistsStr.equals("1");
						m_probeResult.addFileExists(currFileName, currOrigFileName, currExists);
					}
					else if (currLine.startsWith(RESULT) && (currFileMethod.equals(FilesProbeParams.GET_LINES_METHOD) || currFileMethod.equals(FilesProbeParams.GET_BITS_NUM_METHOD)
							|| currFileMethod.equals(FilesProbeParams.GET_FILE_METHOD))) {
						// RESULT opens a value only after METHOD has named getLines, getBitsNumber
						// or getFile; a RESULT line seen before METHOD is ignored.
						readParamValue = true;
					}
				}
			}
		}
		
		// The collected text is filed once per section, after all lines are read; a section with
		// no RESULT block stores an empty value.
		if (currFileMethod.equals(FilesProbeParams.GET_LINES_METHOD)) {
			m_probeResult.addLines(currFileName, currOrigFileName, currLinesFilter, currParamValue.toString().trim());
		} 
		else if (currFileMethod.equals(FilesProbeParams.GET_BITS_NUM_METHOD)) {
			try {
				// For example, RESULT, 64, END_PARAM leaves 64 in the buffer and stores 64 bits;
				// text that is not an integer stores nothing.
				m_probeResult.addBitsNumber(currFileName, currOrigFileName, Integer.parseInt(currParamValue.toString().trim()));	
			} catch (NumberFormatException e) {
				// No bits number is recorded for this section; the other sections are still parsed.
			}
		} 
		else if (currFileMethod.equals(FilesProbeParams.GET_FILE_METHOD)) {
			m_probeResult.addFileContent(currFileName, currOrigFileName, currParamValue.toString().trim());	
		} 
	}
	
}
