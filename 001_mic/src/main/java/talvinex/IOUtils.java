package talvinex;

import java.io.File;
import java.net.URL;

/**
 * File helpers shared by the detector tools.
 */
public class IOUtils {
	/**
	 * Finds a file, e.g. "xsl/x.xsl", in a class path folder. Returns null when it is not found
	 * or lies inside an archive, since a File cannot point into one.
	 */
	public static File lookupFileInClasspath(String name) {
		// Only the system class loader is searched, not the loader of the caller.
		URL url = ClassLoader.getSystemResource(name);
		if (url == null || !url.getProtocol().equals("file"))
			return null;
		try {
			return new File(url.toURI());
		}
		catch (Exception e) {
			// A URL that cannot become a URI gives null rather than an exception.
			return null;
		}
	}
}
