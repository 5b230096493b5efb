/*
 * Finds a named properties file by walking the combined class path and loads the first match into
 * this Properties object. Each class-path entry is treated as a directory or a zip archive. load
 * returns where the file was found, and getPropsHomeDir reports the directory holding it, or the
 * archive's parent directory.
 */
package talvinex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ClassPathProperties extends Properties {
	public String load(String _filename) {
		String jcp;
		String pathSeparator = System.getProperty("path.separator");

		if (pathSeparator == null) {
			String os = System.getProperty("os.name");

			if (os != null && os.startsWith("Windows"))
				pathSeparator = ";";
			else
				pathSeparator = ":";
		}

		String cp1 = System.getProperty("mercury.class.path");
		String cp2 = System.getProperty("java.class.path");
		String cp3 = System.getProperty("sun.boot.class.path");
		if (cp1 == null && cp2 == null && cp3 == null)
			return null;

		if (cp2 == null)
			cp2 = "";
		if (cp1 == null)
			cp1 = "";
		if (cp3 == null)
			cp3 = "";

		// Order sets precedence: java.class.path, then mercury.class.path, then
		// sun.boot.class.path. Empty parts leave adjacent separators, which the tokenizer skips.
		jcp = cp2+File.pathSeparatorChar+cp1+File.pathSeparatorChar+cp3;
		String path = null;
		StringTokenizer st = new StringTokenizer(jcp, pathSeparator+"\"");

		while (st.hasMoreTokens()) {
         String s = st.nextToken();

			File f = new File(s);

			if (f.isDirectory())
				path = loadFromDir(s, _filename);
         else
				path = loadFromZip(s, _filename);
			// The first entry that yields the file wins, and later entries are not read.
			if (path != null)
				break;
		}
		return path;
	}

	private String loadFromDir(String dir, String filename) {
		String path = null;

		File f = new File(dir, filename);
		if (f.exists()) {
			try {
				load((InputStream) (new FileInputStream(f)) );
			}
			catch (Exception e) {
				InputStream i = null;
			}
			path = dir + File.separator + filename;
			propsHomeDir = dir;
		}

		return path;
	}

	private String loadFromZip(String zip, String filename) {
		try {
			ZipInputStream zis=new ZipInputStream(new FileInputStream(zip));

			// The loop ends only by returning a match or by an exception, which the catch below
			// turns into null.
			while ( true ) {
				 ZipEntry ze = zis.getNextEntry();
				 // Only the last name component is compared, so the entry "conf/x.ini" matches
				 // filename "x.ini".
				 File ze_f = new File ( ze.getName() );

				 if (ze_f.getName().equals(filename)) {
					 load(zis);
					 // The result looks like "lib/a.jar(conf/x.ini)".
					 String path = zip + "(" + ze_f.getPath() +")";
					 propsHomeDir = (new File(zip)).getParent();
					 return path;
				 }
			}
		}
		catch (Exception e) {	}

		return null;
	}
	
	public String getPropsHomeDir() {
			return propsHomeDir;
	}

	private String propsHomeDir = null;
}
