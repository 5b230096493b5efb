/*
 * Finds JVM instances as the subdirectories of config under the Indepth J2EE home, skipping a
 * fixed set of tool folders, and keeps one JVM object per ID in a map. The constructor calls
 * findInstances at once, so the map and configuredJVMIDs are filled when construction returns. For
 * each instance found while config/collector.xml exists, the JVM is marked configured and gets the
 * host read from that file as the J2EE_HOST_NAME attribute. getJVM is the only place JVM objects
 * are created.
 */
package com.sydalia.javaperf.verifier.utils;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierContext;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;

public class J2CUtils {

	/**
	 * Identity is the jvmID alone; configured, indbID and attributes do not take part in equals or
	 * hashCode.
	 */
	public static class JVM {

		private JVM(String jvmID) {
			this.jvmID = jvmID;
		}

		public int hashCode() {
			return this.jvmID.hashCode();
		}

		public boolean equals(Object that) {
			if (that == null) {
				return false;
			}
			if (that == this) {
				return true;
			}
			if (that instanceof JVM) {
				// Casts so the JVM overload below compares IDs instead of references.
				return this.equals((JVM) that);
			}
			// Object.equals is reference identity, already ruled out above, so any non-JVM
			// argument yields false here.
			return super.equals(that);
		}

		public boolean equals(JVM that) {
			if (that == null) {
				return false;
			}
			if (that == this) {
				return true;
			}
			// Two null IDs count as equal; otherwise String.equals decides.
			return (this.jvmID == that.jvmID) || ((this.jvmID != null) && this.jvmID.equals(that.jvmID));
		}
		
		public String getJVMID() {
			return this.jvmID;
		}
		
		public boolean isConfigured() {
			return configured;
		}
		
		public void setConfigured(boolean configured) {
			this.configured = configured;
		}
		
		public String getINDBID() {
			return indbID;
		}

		public void setINDBID(String indbID) {
			this.indbID = indbID;
		}

		public Object getAttribute(String name) {
			return this.attributes.get(name);
		}

		public void setAttribute(String name, Object value) {
			this.attributes.put(name, value);
		}

		public void removeAttribute(String name) {
			this.attributes.remove(name);
		}

		private final String jvmID;

		private boolean configured;

		private String indbID;

		/**
		 * Plain HashMap with no locking, unlike the outer jvms map.
		 */
		private final Map attributes = new HashMap();

	}

	private static final String XPATH_HOST_NAME = "string(/agent-config/host)";

	private static Trace trace = Trace.getInstance(J2CUtils.class);

	public J2CUtils(VerifierContext _verifierContext) throws Exception {
		this.verifierContext = _verifierContext;

		findInstances();
	}

	public List findInstances() throws Exception {
		// Get all instances that have a configuration

		final File configFile = new File(this.verifierContext.getIndepthJ2EEHome(), "config");

		// listFiles returns null when config is missing or unreadable; that case is turned into
		// zero instances further down.
		final File[] directories = configFile.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (!file.isDirectory()) {
					return false;
				}

				// Excluded names are matched case-insensitively, except the instrumenter_backup
				// prefix, which is case-sensitive.
				String dirName = file.getName();

				// what directory names are not jvms?
				if (("instrumenter".equalsIgnoreCase(dirName)) || (dirName.startsWith("instrumenter_backup"))
						|| ("verifier".equalsIgnoreCase(dirName)) || ("ui_metric_renderer".equalsIgnoreCase(dirName))
						|| ("ui_metrics".equalsIgnoreCase(dirName))) {
					return false;
				}

				return true;
			}
		});

		String[] instances = null;
		try {

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final XPathHelper xpath = XPathHelper.getInstance();

			// A null listing gives an empty array, which leads to the null return below.
			final int length = (directories != null) ? directories.length : 0;

			instances = new String[length];

			for (int i = 0; i < length; i++) {
				instances[i] = directories[i].getName();

				String jvmID = instances[i];

				// This path does not depend on the loop index, so every instance reads its host
				// from the same config/collector.xml.
				File collectorFile = new File(this.verifierContext.getIndepthJ2EEHome(), "config/collector.xml");
				if (collectorFile.exists()) {
					JVM jvm = this.getJVM(jvmID);
					jvm.setConfigured(true);

					// Only when both helpers exist is the file parsed; otherwise the JVM stays
					// configured without a host attribute and an error is logged.
					if (db != null && xpath != null) {
						Node n = db.parse(collectorFile);
						String hostName = (String) xpath.evaluate(n, XPATH_HOST_NAME);
						jvm.setAttribute(J2EE_HOST_NAME, hostName);
					} else {
						if (db == null) {
							trace.log(TraceLevel.ERROR, "Could not get DocumentBuilder");
						}
						if (xpath == null) {
							trace.log(TraceLevel.ERROR, "Could not get XPath");
						}
					}
				}
			}
		} catch (ParserConfigurationException ex) {
			trace.log(TraceLevel.ERROR, "Exception to get DocumentBuilder", ex);
			// Both handlers log and rethrow, so the constructor fails with the same exception.
			throw ex;
		} catch (Exception ex) {
			trace.log(TraceLevel.ERROR, "Exception in getInstance", ex);
			throw ex;
		}

		// Returning null here skips setConfiguredJVMIDs, so any earlier list is kept unchanged.
		if (instances == null || instances.length == 0)
			return null;

		// Arrays.asList gives a fixed-size view of the array; the setter copies it into the
		// class's own list.
		List jvms = Arrays.asList(instances);
		this.setConfiguredJVMIDs(jvms);
		return jvms;

	}

	/**
	 * Returns the internal list itself, so callers see and can change its contents.
	 */
	public List getConfiguredJVMIDs() {
		return this.configuredJVMIDs;
	}

	/**
	 * Clears first, so passing null leaves the list empty.
	 */
	public void setConfiguredJVMIDs(List configuredJVMIDs) {
		this.configuredJVMIDs.clear();
		if (configuredJVMIDs != null) {
			this.configuredJVMIDs.addAll(configuredJVMIDs);
		}

	}

	/**
	 * Double-checked lookup: both reads hold the lock on the map, and the second read makes sure
	 * only one JVM object is created per ID.
	 */
	public JVM getJVM(String jvmID) {
		JVM jvm;
		synchronized (this.jvms) {
			jvm = (JVM) this.jvms.get(jvmID);
		}
		// A hit returns without taking the lock a second time.
		if (jvm != null) {
			return jvm;
		}
		synchronized (this.jvms) {
			jvm = (JVM) this.jvms.get(jvmID);
			if (jvm != null) {
				return jvm;
			}
			jvm = new JVM(jvmID);
			this.jvms.put(jvmID, jvm);
			return jvm;
		}
	}

	/**
	 * Returns the map's live values view without synchronizing on jvms, unlike getJVM.
	 */
	public Collection getJVMs() {
		return this.jvms.values();
	}

	private VerifierContext verifierContext;

	private List configuredJVMIDs = new ArrayList();

	private Map jvms = new HashMap();

	public static final String J2EE_HOST_NAME = "J2EE_HOST_NAME";
}
