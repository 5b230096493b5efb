package mic.detector;

import java.util.Hashtable;
import java.util.Vector;

import talvinex.INIProperties;

import mic.detector.ejb.EJBDetectorEngine;
import mic.detector.utils.BuildInfo;
import mic.detector.utils.DetectClassLoader;
import mic.detector.utils.DetectorProperties;

/**
 * Builds one Detector handler for each detection type that is active in detector.ini, and maps it
 * by type name.
 */
public class DetectionManager implements DetectorProperties {
	EJBDetectorEngine ejb_detector = null;
	Hashtable type_to_handler_table = new Hashtable();

	/** Constructor for DetectionManager.
	 * Instantiates detection handlers
	 */
	 public DetectionManager(boolean monitor_mode, String user_search_list, DetectClassLoader detect_cloader) {

		 // get a string array of active detection types
		 String[] modules_to_activate = ActiveDetectors();

		 printBuildInfo(monitor_mode);
		 checkClasspath();

		 // Shared Detector state must be set before any handler is created, since handlers read
		 // it. detectionFin runs once after all of them exist.
		 Detector.detectionInit(monitor_mode, user_search_list, detect_cloader, modules_to_activate);

		 for (int i=0; i<modules_to_activate.length; i++) {
				 String detection_type = modules_to_activate[i];
				 Detector det_informer = (Detector) instantiate (detection_type);
				 // Hashtable refuses null values, so a type whose handler fails to load throws
				 // NullPointerException here.
				 type_to_handler_table.put(detection_type, det_informer);
		 }
		 Detector.detectionFin();
	 }

		/** Returns an array of active detectors.
		 */

		 public String[] ActiveDetectors() {

				// Types are listed in [AvailableDetectors] Types, and each one is active only when
				// its own key in that section is true.
				String types[] = INIProperties.getStringList("AvailableDetectors", "Types", new String[0]);
				Vector activedetectors = new Vector();

				for (int j = 0; j < types.length; j++) {
				boolean active = INIProperties.getBoolean("AvailableDetectors", types[j], false);
				if (active)
						activedetectors.add(types[j]);
				}
				String[] active_detectors = new String[activedetectors.size()];
				activedetectors.toArray(active_detectors);
				return active_detectors;
		}

	 /** Returns the informer for a particular type.
		*/

		 public Detector getInformer(String type) {
				return (Detector)type_to_handler_table.get(type);
		 }

		/** Print current build number to System.out
		*/

		 private void printBuildInfo(boolean m_mode) {
		  String build = BuildInfo.getBuildNumber();
			StringBuffer sb = new StringBuffer();
			sb.append("Initializing Detector");
			if (m_mode) sb.append(" - Monitor Mode.");
			else sb.append(".");
			sb.append(" (Build: ");
			sb.append(build);
			sb.append(")");

			System.out.println(sb.toString());
		 }

		/** Checks that classpath contains required JAR files
		*/

		private static void checkClasspath() {
			// Only checks that the text "xerces.jar" appears in the class path and prints a
			// warning; it does not stop startup.
			if (System.getProperty("java.class.path").indexOf("xerces.jar") == -1) {
				 System.out.println("Warning: The file xerces.jar is not in Classpath. Please add it.");
			}
		}

		/** Instantiate a Detector object of a given type.
		   * Returns null, if detector was not instantiated.
		   */

		private static Object instantiate(String type) {
			// searching in Detection Types section for given type
			// if found, instantiate it. else can't instantiate.
			String className = INIProperties.getString("DetectionTypes", type+"_handler", "");
			// With a default of "", a missing key gives an empty name, which fails in
			// Class.forName, not here.
			if (className == null) {
				System.out.println("DetectionManager: No support found for "+type);
				System.out.println("DetectionManager: Did not find handler for "+type+" specified in detector.init file.");
				return null;
			}
				try {
					return ( Class.forName(className).newInstance() );
				}
				catch(Exception e) {
					System.out.println("DetectionManager.instantiate: "+e);
					e.printStackTrace();
				}
			return null;
		}
}
