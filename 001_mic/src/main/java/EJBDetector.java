/*
 * Starts the detector as a standalone program. main turns command-line arguments into a search
 * list and a port. The constructor reads the "Detector" section of detector.ini and picks a
 * JDK-specific class loader. It then uses that loader to load mic.detector.DetectorAgent and call
 * the agent's four-argument constructor by reflection, passing the same loader in as an argument.
 * Failures while creating the agent are printed and not rethrown, so the constructor returns
 * normally even when no agent started.
 */
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import talvinex.ENVUtils;
import talvinex.INIProperties;

import mic.detector.utils.DetectClassLoader;
import mic.detector.utils.DetectClassLoader11;
import mic.detector.utils.DetectClassLoader12;

public class EJBDetector {
	public static String DETECTOR_PROPS = "detector.ini";
	/**
	 * Set in the constructor; this one instance both loads the agent class and is handed to the
	 * agent as its loader.
	 */
	public	DetectClassLoader detect_cloader;

	public EJBDetector(int portNumber, String rootDirectory, String searchList) throws IOException {
		//read detector.ini file properties
		INIProperties.readINI(DETECTOR_PROPS, "Detector");

		String agentName = "mic.detector.DetectorAgent";

		//wrap the port number for the reflective DetectorAgent constructor call
		Integer port = (new Integer(portNumber));

		Object   v1   = null;
		Object   v2   = null;
		Class[]  cls  = null;
		Object   v3   = null;

		// create new DetectClassLoader Object (jar loader)
		if (ENVUtils.getJDKVersion() == ENVUtils.JDK11) {
				detect_cloader = new DetectClassLoader11 ();
		}
		else {
				detect_cloader = new DetectClassLoader12 ();
		}

		try {
					// These types must match the agent constructor exactly (int, String, String,
					// DetectClassLoader), or getConstructor throws NoSuchMethodException, which
					// the generic catch below reports.
					cls = new Class[] {java.lang.Integer.TYPE,
														 Class.forName("java.lang.String"),
														 Class.forName("java.lang.String"),
														 Class.forName("mic.detector.utils.DetectClassLoader")
					};
		}
		catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		Object[] argv = new Object[] {port, rootDirectory, searchList, detect_cloader};
		try {
			Class theClass = detect_cloader.loadClass(agentName);
			Constructor object = theClass.getConstructor(cls);
			Object obj = object.newInstance(argv);
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the agent constructor arrive wrapped, and
			// getTargetException exposes the real cause.
			System.out.println("InvocationTarget Exception in initialization DetectorAgent!!!\n"+e.getTargetException());
			e.getTargetException().printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception in initialization DetectorAgent!!!\n"+e.toString());
			e.printStackTrace();
		}
	}

	public static void  printUsageInfo() {
		System.out.println("\nUsage: java EJBDetector <appServerRoot> <listenPort>");
		System.out.println("where:");
		System.out.println("     <appServerRoot> specifies the search root directory:");
		System.out.println("         For BEA WebLogic Server 4.x and 5.x: Specify the application server root directory.");
		System.out.println("         For BEA WebLogic Server 6.x: Specify full path to the Domain folder.");
		System.out.println("         For WebSphere Server 3.x: Specify the full path to the doployed EJBs folder.");
		System.out.println("         For WebSphere Server 4.0: Specify the application server root directory.");
		System.out.println("         For Oracle OC4J: Specify the application server root directory.");
		System.out.println("         For Sun J2EE Server: Specify the full path to the deployable .ear file or directory containing a number of .ear files.");
		System.out.println("         You can also specify a search list of directories and/or files to look inside (seperated by ';')");
		System.out.println("     <listenPort>(optional) specifies port number on which http server will wait for incoming requests(defaults to 2001)");
	}

// Starts standalone application
	public static void main(String[] args) {
		// When no port argument is given, -1 is passed on unchanged.
		int listenPort      = -1;
		// The root directory is always "/"; only the first argument reaches the agent, as its
		// search list.
		String searchRoot   = "/";
		String searchList   = null;

		if (args.length >= 1) { // Get root dir from the command line if passed
			if (args[0].equals("-help") || args[0].equals("-?") ) {
				EJBDetector.printUsageInfo();
				return;
			}

			searchList = args[0];
		}

		if (args.length >= 2) { // Get port number from the command line if passed
			// A non-numeric port throws NumberFormatException here, before the try block, so the
			// handler below does not catch it.
			listenPort = Integer.parseInt(args[1]);
		}

		try {
 			EJBDetector ejbDetector = new EJBDetector(listenPort, searchRoot, searchList);
		}
		catch (Exception e) {
			System.out.println("Unable to start EJBDetector: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}
}
