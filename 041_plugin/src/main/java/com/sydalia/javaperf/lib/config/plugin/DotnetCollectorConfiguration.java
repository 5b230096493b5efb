/*
 * Reads two collector settings, a communication mode and a debug flag, from "jc-comm-type" and
 * "jc-debug-mode" under "collector-config/activity-collector", and writes them back in the same
 * layout. Both getters take the persistence lock and reload the file before answering.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;

import java.io.File;

import org.xml.sax.Attributes;

public class DotnetCollectorConfiguration extends XMLFileBasedPersistentObject implements com.sydalia.javaperf.lib.config.DotnetCollectorConfiguration {
	private static final String FILE_COMM_MODE = "file";

	protected File configFile;

	private final Object lock = new Object();

	private String communicationMode = null;
	private boolean isDebugMode = false;

	public DotnetCollectorConfiguration(File configFile) {
		this.configFile = configFile;
	}

	protected File getFile() {
		return configFile;
	}

	public boolean isFileCommunicationMode() {
		try {
			lock();
			this.load();
			// The mode is matched exactly and case-sensitively against "file". If the element is
			// missing, the mode stays null and the result is false.
			return FILE_COMM_MODE.equals(communicationMode);
		} finally {
			this.unlock();
		}
	}

	public boolean isDebugMode() {
		try {
			lock();
			this.load();
			return isDebugMode;
		} finally {
			this.unlock();
		}
	}

	protected void write(XMLWriter writer) {
		synchronized (lock) {
			writer.start("collector-config");
			writer.start("activity-collector");

			writer.start("jc-comm-type");
			writer.write(communicationMode);
			writer.end();

			writer.start("jc-debug-mode");
			writer.write(Boolean.toString(isDebugMode));
			writer.end();

			writer.end();
			writer.end();
		}
	}

	protected void processXMLBegin() {
		// Resetting here means an element absent from the file reads as a null mode and debug off,
		// instead of keeping a value from an earlier load.
		communicationMode = null;
		isDebugMode = false;
	}

	protected void processXMLContext(String context, Attributes atts) {
	}

	protected void processXMLValue(String context, String value) {
		if ("/collector-config/activity-collector/jc-comm-type".equals(context)) {
			communicationMode = value;
		} else if ("/collector-config/activity-collector/jc-debug-mode".equals(context)) {
			// "TRUE" and "true" both give true; any other text, such as "yes", gives false.
			isDebugMode = "true".equalsIgnoreCase(value);
		}
	}

	protected void processXMLEnd() {
	}

}
