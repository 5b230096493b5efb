/*
 * Holds detection setup shared by every detector type in static fields, while each type scans
 * entries through the abstract checkEntry. detectionInit must run first: it records the mode and
 * falls back to the classpath when no search list is given. It then asks VendorFactory for vendor
 * support and registers the existing vendor source paths with the shared class loader. Subclass
 * instances read those statics; for example, lookupUserSearchList splits the stored list and hands
 * each entry to checkEntry. detectionFin runs last and generates hooks in monitor mode.
 */
package mic.detector;

import java.io.File;
import java.util.StringTokenizer;

import mic.detector.utils.DetectClassLoader;
import mic.detector.utils.DetectorProperties;
import mic.detector.vendor.VendorFactory;
import mic.detector.vendor.VendorSupport;

public abstract class Detector implements DetectorProperties {

	public static boolean MONITOR_MODE = false;
	public static boolean UNITEST_MODE   = false;
	public static String    user_search_list = null;

	protected static DetectClassLoader detect_cloader = null;
	protected static HooksGenerator hooks_generator = new HooksGenerator();
	protected static String[] detection_types = null;

	protected static VendorSupport vendor_support = null;

	public static void detectionInit(boolean monitorMode, String search_list, DetectClassLoader detectorCloader, String[] detec_types) {

		// Each call sets one flag to true and neither is ever reset, so repeated calls with
		// different modes can leave both set.
		if (monitorMode) MONITOR_MODE = true;
		else UNITEST_MODE = true;

		// check if search list of roots is NULL
		if (search_list == null) {
				System.out.println("Warning: search root directory was not specified.");
				System.out.println( VendorFactory.getUsage() );
				System.out.println("Searching in classpath...");

				// The classpath fallback yields the same ';'-separated form a user would pass.
				search_list = getSearchDirFromClasspath();
		}

		detect_cloader = detectorCloader;
		user_search_list = search_list;
		detection_types = detec_types;

		vendor_support = VendorFactory.init(user_search_list, detection_types);

		if (vendor_support==null) {
				// Exiting with status 0 ends the process before vendor info is printed or sources
				// are added.
				System.exit(0);
		}
		printVendorInfo();

	// init all vendor classes with their source path
		addVendorSources();
	}

	public static void detectionFin(){
		if (MONITOR_MODE)
				hooks_generator.generate();
		// detect_cloader is null unless detectionInit ran first.
		if (DetectorProperties.DEBUG_CL)
				detect_cloader.printSources();
	}

	public static DetectClassLoader getDetectCL() {
			return detect_cloader;
	}

	public static void printVendorInfo() {
			System.out.println("Application Server: "+vendor_support.getDescription());
			System.out.println("");
	}

	public static String getUsage() {
			return VendorFactory.getUsage();
	}

	/** Check entries in user search list
	 */

	public void lookupUserSearchList() {

		if (user_search_list == null) return;

		// StringTokenizer skips empty tokens, so "a;;b" checks only a and b.
		StringTokenizer st = new StringTokenizer(user_search_list, ";");
		int count = 0;

		while (st.hasMoreTokens()) {
			checkEntry(st.nextToken());
			count++;
		}
	}

	/** Adds array of paths as sources to Detector classloader.
	 */
	private static void addVendorSources() {
		String[] sources = vendor_support.getSources();

		for (int i = 0; sources != null && i < sources.length; i++) {
			File f = new File(sources[i]);
			// Missing paths are reported and skipped instead of being added to the loader.
			if (!f.exists()) {
				System.err.println("Source " + sources[i] + " does not exist. Ignoring source.");
			} else {
				detect_cloader.addSource (sources[i]);
			}
		}
	}

	public static String getSearchDirFromClasspath() {
		String search_dir_list = "";

		String jcp = System.getProperty("java.class.path");
		// Quote characters are delimiters too, so quoted entries lose their quotes. On Unix,
		// a.jar:"b" becomes "a.jar;b;", always with a trailing ';'.
		StringTokenizer st = new StringTokenizer(jcp, File.pathSeparator+"\"");

		int count = 0;
		while (st.hasMoreTokens()) {
				String s = st.nextToken();
				search_dir_list = search_dir_list + s +";";
				count++;
		}

		return search_dir_list;
	}

	protected boolean ignoreArchive(String filename) {
		// The match includes the leading separator, so "/x/weblogic.jar" is ignored but
		// "/x/myweblogic.jar" is not. classes.zip and tools.jar match only directly under a lib
		// directory.
		return ( filename.endsWith(File.separator + "rt.jar") ||
						 filename.endsWith(File.separator + "i18n.jar") ||
						 filename.endsWith(File.separator + "xerces.jar") ||
						 filename.endsWith(File.separator + "weblogicaux.jar") ||
							 filename.endsWith(File.separator + "cloudscape.jar") ||
							 filename.endsWith(File.separator + "weblogic_sp.jar") ||
						 filename.endsWith(File.separator + "weblogic.jar") ||
							 filename.endsWith(File.separator + "ujc.jar") ||
						 filename.endsWith(File.separator + "ejs.jar") ||
						 filename.endsWith(File.separator + "websphere.jar") ||
			 filename.endsWith(File.separator + "j2ee.jar") ||
							 filename.endsWith(File.separator + "lib" + File.separator + "classes.zip") ||
					   filename.endsWith(File.separator + "lib" + File.separator + "tools.jar")
					 );
	}

	/** Different method for each detector.
	 */
	public abstract void checkEntry(String name);
}
