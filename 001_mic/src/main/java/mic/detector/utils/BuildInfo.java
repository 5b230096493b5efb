/*
 * Holds the build number as a static string that getBuildNumber returns.
 */
package mic.detector.utils;

public class BuildInfo {
	public static String _bn_ = "263";
	
	public static String getBuildNumber() {
		return _bn_;
	}
}
