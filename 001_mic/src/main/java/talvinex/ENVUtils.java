package talvinex;

/**
 * Facts about the running Java environment.
 */
public class ENVUtils {
	/** JDK 1.1, which needs a class loader without parent delegation */
	public static final int JDK11 = 11;

	/**
	 * Returns the JDK version as a number that grows with it: "1.1.8" gives 11, "1.2.2" 12,
	 * "17.0.2" 170.
	 */
	public static int getJDKVersion() {
		String v = System.getProperty("java.version");
		// Old "1.x" versions count the digit after "1.", e.g. "1.8.0" gives 18.
		if (v.startsWith("1."))
			return 10 + Character.digit(v.charAt(2), 10);
		// Newer versions use only the leading digits: "17-ea" gives 170.
		int end = 0;
		while (end < v.length() && Character.isDigit(v.charAt(end)))
			end++;
		return 10 * Integer.parseInt(v.substring(0, end));
	}
}
