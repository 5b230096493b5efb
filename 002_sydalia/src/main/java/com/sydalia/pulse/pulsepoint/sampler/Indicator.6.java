package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import org.jdom.Element;

public class Indicator extends Task {
	public String samplerName = "sampler name not initialized";
	public JKMNode parentNode;
	public double warning;
	public double critical;
	public boolean isReversedThreshold = false;
	public long sampleRate;
	public long samplePeriod;

	public String[] includeList = new String[0];
	public String[] excludeList = new String[0];
	private String origExcludeList = "";

	public String[] indicatorSons;
	public boolean isList = false;
	private String indicatorType = "";

	public Vector<Item> itemListVec = new Vector<Item>();
	// Data Sampling
	private String dataSource = "NONE";
	private String api = "SELF";
	private double minValueToSample;

	private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT", true);
	
	private static MTSServices mtsManager;
	
	private IndicatorKey indicatorKey;

	private Object indicatorSettingsLock = new Object(); // Lock object to
															// synchronize
															// between sampling
															// and rescheduling
															// where settings
															// are read or
															// written

	private String indicatorName;
	private boolean isEnabled = true;
	private String ignoreActualDownTime = "N";
	private String ignorePlannedDownTime = "N";
	// Get the element with all settings to update: Sampler Settings, Sampler
	// Method and Sampler Generic Settings
	@SuppressWarnings("unchecked")
	public int updateIndicatorSettings(Element xmlRequestElement) {

		int errorCode = 0;

		boolean timeSettingsHaveChange = false;
		synchronized (indicatorSettingsLock) {
			String tabName = null;
			String tmpValue = "";
			List<Element> xmlTabList = xmlRequestElement.getChildren("tab");

			for (int j = 0; j < xmlTabList.size(); j++) {
				Element xmlTabElement = xmlTabList.get(j);
				tabName = EnhancedString.lower(xmlTabElement.getAttribute("name").getValue());
				if (tabName.equalsIgnoreCase("sampling")) {

					Element xmlItemElement = xmlTabElement.getChild("sample_rate");

					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							sampleRate =  Long.parseLong(tmpValue);
							sampleRate = sampleRate * 60000L;
							timeSettingsHaveChange = true;
						}
					}

					xmlItemElement = xmlTabElement.getChild("sample_period");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							samplePeriod = Long.parseLong(tmpValue);
							samplePeriod = samplePeriod * 60000L;
							timeSettingsHaveChange = true;
						}

					}
					xmlItemElement = xmlTabElement.getChild("timing_base");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							long tempBaseOffset = Long.parseLong(tmpValue);
							tempBaseOffset = tempBaseOffset * 60000L;
							setBaseOffset(tempBaseOffset);
							timeSettingsHaveChange = true;
						}

					}

					xmlItemElement = xmlTabElement.getChild("time_slice_metric_type");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							if (tmpValue.equals("time_slice")) {
								setTimeTypeDepency(1);
							} else if (tmpValue
									.equals("none_time_slice")) {
								setTimeTypeDepency(2);
							} else if (tmpValue.equals("none")) {
								setTimeTypeDepency(3);
							} else {
								setTimeTypeDepency(3);
							}
							timeSettingsHaveChange = true;
						}

					}
					xmlItemElement = xmlTabElement.getChild("sample_using");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							if (tmpValue.equalsIgnoreCase("program")) {
								xmlItemElement = xmlTabElement.getChild("data_source");
								if (null != xmlItemElement)
									dataSource = xmlItemElement.getText();

								xmlItemElement = xmlTabElement.getChild("program");
								if (null != xmlItemElement) {
									String newApi = xmlItemElement.getText();
									setApi(newApi);
								}

								// is list
								xmlItemElement = xmlTabElement.getChild("is_list");
								if (null != xmlItemElement)
									setTypeList(xmlItemElement.getText().equalsIgnoreCase("Y"));
							} 

						}
					}

					// is enabled
					xmlItemElement = xmlTabElement.getChild("is_enabled");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")){
							isEnabled = tmpValue.equalsIgnoreCase("Y");
							timeSettingsHaveChange = true;
						}
					}

					// ignore_actual_downtime
					xmlItemElement = xmlTabElement.getChild("ignore_actual_downtime");
					if (null != xmlItemElement) {
						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase(""))
							ignoreActualDownTime = tmpValue;
						else
							ignoreActualDownTime = "N";  //default
					}

					// ignore_planned_downtime
					xmlItemElement = xmlTabElement.getChild("ignore_planned_downtime");
					if (null != xmlItemElement) {
						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase(""))
							ignorePlannedDownTime = tmpValue;
						else
							ignorePlannedDownTime = "N"; //default
					}

					if (EnhancedString.upper(indicatorType).startsWith("PARENT")) {// a parent passes its downtime settings on to all sons
						Indicator UpdInd;
						for (int i = 0; i < indicatorSons.length; i++) {
							if (!parentNode.indList.containsKey(indicatorSons[i])) {
								m_logger.log(2, "3520258", new Object[] { samplerName,
										indicatorSons[i] }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
							} else {// get the son indicator object
								UpdInd = parentNode.indList.get(indicatorSons[i]);

								UpdInd.ignoreActualDownTime = ignoreActualDownTime;
								UpdInd.ignorePlannedDownTime = ignorePlannedDownTime;
							}
						}
					}
				}				
				if (tabName.equalsIgnoreCase("activity")) {

					// is enabled
					Element xmlItemElement = null;
					xmlItemElement = xmlTabElement.getChild("is_enabled");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							isEnabled = tmpValue.equalsIgnoreCase("Y");
							timeSettingsHaveChange = true;
						}
					}
				}

				else if (tabName.equals("thresholds")) {
					// include list
					Element xmlItemElement = xmlTabElement.getChild("include_list");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase(""))
							includeList = GetMaskList(tmpValue);
						else
							includeList = new String[0];
					}

					// exclude list
					xmlItemElement = xmlTabElement.getChild("exclude_list");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							excludeList = GetMaskList(tmpValue);
							origExcludeList = tmpValue;
						} else {
							excludeList = new String[0];
							origExcludeList = "";
						}

					}

					// minimum value to sample
					xmlItemElement = xmlTabElement.getChild("min_value_to_sample");
					if (null != xmlItemElement) {
						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase(""))
							minValueToSample = Double.parseDouble(tmpValue);
						else
							minValueToSample = 0;
					}

					// if parent item update all thresholds , similar to saving
					// a metric in the admin console.
					if (EnhancedString.upper(indicatorType).startsWith("PARENT")) {
						xmlItemElement = xmlTabElement.getChild("parent_metric_table");
						if (null != xmlItemElement) {
							List<Element> xmlUpdateIndicatorsList = xmlItemElement.getChildren("rows");
							Element rowList = xmlUpdateIndicatorsList.get(0);
							List<Element> rows = rowList.getChildren("row");
							Element xmlUpdateIndicatorElement;
							String id = "";
							Indicator UpdInd = null;
							for (int i = 0; i < rows.size(); i++) {
								xmlUpdateIndicatorElement = rows.get(i);
								try {
									id = xmlUpdateIndicatorElement.getChildTextTrim("INDICATOR_ID");
								} catch (Exception e) {// never expected
									m_logger.log(2, "3520187", new Object[] { samplerName }, parentNode.nodeInstance,
											parentNode.nodeTechnologyId, e);
								}
								UpdInd = parentNode.indList.get(id);
								if (null != UpdInd) {
									try {
										String CRITICAL_THRESHOLD = xmlUpdateIndicatorElement.getChildTextTrim("CRITICAL_THRESHOLD");
										UpdInd.critical = Double.parseDouble(CRITICAL_THRESHOLD);

										String WARNING_THRESHOLD = xmlUpdateIndicatorElement.getChildTextTrim("WARNING_THRESHOLD");
										UpdInd.warning = Double.parseDouble(WARNING_THRESHOLD);

										String IS_ENABLED = xmlUpdateIndicatorElement.getChildTextTrim("IS_ENABLED");
										if (IS_ENABLED != null) {
											if (IS_ENABLED.equals("11"))
												UpdInd.isEnabled = true;
											else
												UpdInd.isEnabled = false;
										}
										String[] tmpIncludeList = new String[0];
										Element includeElement = xmlUpdateIndicatorElement.getChild("INCLUDE_LIST");
										if (null != includeElement) {

											tmpValue = "";
											tmpValue = includeElement.getText();
											if (!tmpValue.equalsIgnoreCase(""))
												tmpIncludeList = GetMaskList(tmpValue);
											else
												tmpIncludeList = new String[0];
										}
										UpdInd.includeList = tmpIncludeList;

										String[] tmpExcludeList = new String[0];
										Element excludeElement = xmlUpdateIndicatorElement.getChild("EXCLUDE_LIST");
										if (null != excludeElement) {

											tmpValue = "";
											tmpValue = excludeElement.getText();
											if (!tmpValue.equalsIgnoreCase(""))
												tmpExcludeList = GetMaskList(tmpValue);
											else
												tmpExcludeList = new String[0];
										}

										UpdInd.excludeList = tmpExcludeList;

										// min value to sample
										UpdInd.minValueToSample = minValueToSample;

									} catch (Exception e) {// never expected

										m_logger.log(2, "3520188", new Object[] { samplerName }, parentNode.nodeInstance,
												parentNode.nodeTechnologyId, e);
									}
								}
							}
						}
					} // End of Parent Handling

					else {

						xmlItemElement = xmlTabElement.getChild("warning_threshold");
						if (null != xmlItemElement) {

							tmpValue = "";
							tmpValue = xmlItemElement.getText();
							if (!tmpValue.equalsIgnoreCase(""))
								warning = Double.parseDouble(tmpValue);
						}

						xmlItemElement = xmlTabElement.getChild("severe_threshold");
						if (null != xmlItemElement) {

							tmpValue = "";
							tmpValue = xmlItemElement.getText();
							if (!tmpValue.equalsIgnoreCase("")){
								critical = Double.parseDouble(tmpValue);
							}
						}

					}
				}

				else if (tabName.equals("metric")) {

					Element xmlItemElement = xmlTabElement.getChild("indicator_name");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520248", new Object[] { samplerName, indicatorName },
									parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						} else {
							indicatorName = tmpValue;
						}
					}

					xmlItemElement = xmlTabElement.getChild("data_source");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520249", new Object[] { samplerName, dataSource }, parentNode.nodeInstance,
									parentNode.nodeTechnologyId, null);
						} else {
							dataSource = tmpValue;
						}
					}

					xmlItemElement = xmlTabElement.getChild("program");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520250", new Object[] { samplerName, api }, parentNode.nodeInstance,
									parentNode.nodeTechnologyId, null);
						} else {
							api = tmpValue;
						}
					}
					xmlItemElement = xmlTabElement.getChild("is_list");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520251", new Object[] { samplerName, new Boolean(isList) }, parentNode.nodeInstance,
									parentNode.nodeTechnologyId, null);
						} else {

							isList = tmpValue.equalsIgnoreCase("Y");
						}
					}
					xmlItemElement = xmlTabElement.getChild("reversed_threshold");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520252", new Object[] { samplerName,
									new Boolean(isReversedThreshold) }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						} else {
							if (tmpValue.equalsIgnoreCase("Y")
									|| tmpValue.equalsIgnoreCase("true"))
								isReversedThreshold = true;
							else
								isReversedThreshold = false;
						}
					}
				}

				else if (!tabName.equals("actions")) {
					if (m_logger.finerActive())
						m_logger.finer(new StringBuffer().append("3520189").append(":")
								.append(samplerName).append(
										":Recieved an unknown element tag in update indicator request:").append(
										tabName).toString());
				}
			} // end of loop on all elements in the request
		}

		if (timeSettingsHaveChange) {
			if (m_logger.finerActive())
				m_logger.finer(new StringBuffer().append("3520190")
						.append(":").append(samplerName)
						.append(
								":The time settings have been change. Rescheduling the indicator")
								.toString());
			try {
				mtsManager.reschedule(indicatorKey);
			} catch (IllegalMTSOperationException e) {
				m_logger.log(2, "3520191", new Object[] { samplerName }, parentNode.nodeInstance,
						parentNode.nodeTechnologyId, e);
				errorCode = 4;
			}

		}

		return errorCode;
	}

	public String[] GetMaskList(String sList) {
		if (sList == null || sList.equals(""))
			return new String[0];

		StringTokenizer tok = new StringTokenizer(sList, ";");
		String[] list = new String[tok.countTokens()];

		int i = 0;
		while (tok.hasMoreTokens()) {
			list[i++] = tok.nextToken().trim();
		}

		return list;
	}

	/**
	 * This method give the current red + yellow items number for this indicator.
	 */
	public int getRedYellowItemsNumber(){
		Enumeration<Item> items = itemListVec.elements();

		int counter = 0;

		while (items.hasMoreElements()) {
			Item item = items.nextElement();

			if (item.alert > 0) { // RED and YELLOW only
				counter++;
			}
		}

		return counter;

	}

	public String[] GetMaskList(String sList, String delimiter) {
		if (sList == null || sList.equals(""))
			return new String[0];

		StringTokenizer tok = new StringTokenizer(sList, delimiter);
		String[] list = new String[tok.countTokens()];

		int i = 0;
		while (tok.hasMoreTokens()) {
			list[i++] = tok.nextToken().trim();
		}

		return list;
	}
	
	// Joins tokens enclosed in double quotes back into single arguments
	private String[] joinApostrophes(String[] tokens) {
		int originalSize = tokens.length;
		int index = 0;
		String[] newTokens = new String[originalSize];
		String underConstruction = "";
		boolean joining = false;
		int i = 0;
		try {
			for (; i < originalSize; i++) {
				String current = tokens[i];
				int apostrophPos = current.indexOf("\"");
				int lastapostrophPos = current.lastIndexOf("\"");
				if (apostrophPos == 0) {
					if (lastapostrophPos == (current.length() - 1)) {
						newTokens[index++] = current.substring(1,
								(current.length() - 1));
					} else {
						joining = true;
						underConstruction = underConstruction
								+ current.substring(1, current.length()) + " ";
					}
				} else if (apostrophPos == (current.length() - 1)) {
					joining = false;
					underConstruction = underConstruction
							+ current.substring(0, (current.length() - 1));
					newTokens[index++] = underConstruction;
					underConstruction = "";
				} else {
					if (joining) {
						underConstruction = underConstruction
								+ current.substring(0, current.length()) + " ";
					} else {
						newTokens[index++] = current;
					}
				}
			}
		} catch (RuntimeException e) {
			m_logger.log(2, "3520192",
					new Object[] { samplerName,tokens[0] }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
			if(m_logger.finerActive()){
				String outputTokens = samplerName + " Original Tokens:\n";
				for (int counter=0;counter<tokens.length;counter++){
					outputTokens = outputTokens + "\t" + tokens[counter] + ", ";
				}
				m_logger.finer(new StringBuffer().append("3520192").append(":").append(outputTokens).toString());
			}
			return tokens;
		}


		String[] retVal = new String[index];
		for (int c= 0;c<retVal.length;c++)
			retVal[c]=newTokens[c];

		if(m_logger.finerActive()){
			String outputTokens = samplerName + " Reformated Tokens:\n";
			for (int counter=0;counter<retVal.length;counter++){
				outputTokens = outputTokens + "\t" + retVal[counter] + ", ";
			}
			m_logger.finer(new StringBuffer().append("3520192").append(":").append(outputTokens).toString());
		}
		return retVal;
	}

	private Vector<String[]> executeFile(String execFile) {
		m_logger.finer(new StringBuffer().append(samplerName).append(" execute file: ")
				.append(execFile).toString());
		Vector<String[]> outputLines = null;
		try {
			outputLines = executeFileWrapped(execFile);
		} catch (Exception e) {
			// Log the file that was attempted to execute
			m_logger.log(2, "3520196",
					new Object[] { samplerName,execFile }, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
		}

		return outputLines;

	}

	private Vector<String[]> executeFileWrapped(String execFile) throws Exception {
		StringTokenizer tok = new StringTokenizer(execFile);
		CommandDynamicBufferStdHandles command;
		LineNumberReader reader;
		String line;
		String[] arprm = new String[tok.countTokens()];

		int i = 0;
		while (tok.hasMoreTokens()) {
			arprm[i] = tok.nextToken();
			i++;
		}

		arprm = joinApostrophes(arprm);


		command = new CommandDynamicBufferStdHandles(arprm);

		command.run();
		command.waitForCompletion(getTimeout());


		String result = command.getAllResult().trim();
		m_logger.finer(new StringBuffer().append(samplerName).append(
		" output of the execution:\n").append(
				result).toString());
		reader = new EnhancedString(result).getLineNumberReader();

		Vector<String[]> outputLines = new Vector<String[]>();

		while ((line = reader.readLine()) != null) {// each line holds tab separated fields
			tok = new StringTokenizer(line, "\t");
			String[] breakedLine = new String[tok.countTokens()];
			int i1 = 0;
			while (tok.hasMoreTokens()) {
				breakedLine[i1] = tok.nextToken();
				i1++;
			}

			outputLines.addElement(breakedLine);
		}
		return outputLines;
	}
}
