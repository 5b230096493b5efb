package talvinex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Settings read from INI files ("[section]" lines, then "key = value" lines; lines starting with
 * ';' or '#' are comments). Every file read adds its sections to one shared table, so later files
 * add keys to the sections of earlier ones or replace their values.
 */
public class INIProperties {
	/**
	 * One table is shared by every file and caller, guarded by the class lock. Insertion order
	 * keeps sections and keys in file order.
	 */
	private static LinkedHashMap sections = new LinkedHashMap();

	/**
	 * Reads an INI file found in a class path folder, else in the working directory. The name
	 * tells whose settings these are in the message printed when the file cannot be read.
	 */
	public static synchronized void readINI(String fileName, String name) {
		// A class path folder wins over a file of the same name in the working directory.
		File file = IOUtils.lookupFileInClasspath(fileName);
		if (file == null)
			file = new File(fileName);
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				// Key lines before the first "[section]" header are ignored.
				LinkedHashMap section = null;
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					// Headers are checked before '=', so "[a=b]" names a section. A key needs at
					// least one character before '=' (eq > 0), and comment lines are skipped even
					// when they hold '='.
					if (line.startsWith("[") && line.endsWith("]"))
						section = section(line.substring(1, line.length() - 1).trim());
					else if (section != null && eq > 0 && !line.startsWith(";") && !line.startsWith("#"))
						section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// A missing or unreadable file only prints this line and returns normally; settings
			// read before it stay.
			System.out.println(name + ": cannot read " + fileName + ": " + e.getMessage());
		}
	}

	/**
	 * Returns the table of a section, made on first use, so a section repeated in several files
	 * merges into one.
	 */
	private static LinkedHashMap section(String name) {
		LinkedHashMap section = (LinkedHashMap) sections.get(name);
		if (section == null) {
			section = new LinkedHashMap();
			sections.put(name, section);
		}
		return section;
	}

	public static synchronized String getString(String section, String key, String defaultValue) {
		LinkedHashMap keys = (LinkedHashMap) sections.get(section);
		String value = keys == null ? null : (String) keys.get(key);
		// A missing section or key gives the default, while a present empty value is returned as
		// it is.
		return value == null ? defaultValue : value;
	}

	/** True only for the value "true", in any case */
	public static boolean getBoolean(String section, String key, boolean defaultValue) {
		String value = getString(section, key, null);
		return value == null ? defaultValue : value.equalsIgnoreCase("true");
	}

	/** A comma-separated value as a new array, e.g. "a, b" gives {"a", "b"} */
	public static String[] getStringList(String section, String key, String[] defaultValue) {
		String value = getString(section, key, null);
		if (value == null)
			return defaultValue;
		// Empty items between commas vanish: "a,,b" gives {"a", "b"}.
		StringTokenizer st = new StringTokenizer(value, ",");
		String[] list = new String[st.countTokens()];
		for (int i = 0; i < list.length; i++)
			list[i] = st.nextToken().trim();
		return list;
	}

	/** The keys of a section in file order; none when the section is missing */
	public static synchronized String[] getSectionKeys(String section) {
		LinkedHashMap keys = (LinkedHashMap) sections.get(section);
		if (keys == null)
			return new String[0];
		// The result is a new array, so later reads do not change it.
		return (String[]) keys.keySet().toArray(new String[keys.size()]);
	}
}
