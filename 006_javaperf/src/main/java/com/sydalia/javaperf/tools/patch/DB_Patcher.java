/*
 * Patches a fixed list of six startup and configuration files under a given home directory so
 * their database commands use the sjis character set and their classpaths carry commented-out
 * driver jar entries. The constructor fills the shared static path list, then run walks it. For
 * each existing file, run makes a .BU backup and picks one update method by file name or
 * extension. Each update method reads the whole file and returns unchanged if its insert text is
 * already there or its locator text is missing; otherwise it splices new text in place. run ends
 * the JVM itself with status 0 or 12.
 */
package com.sydalia.javaperf.tools.patch;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * DB_Patcher Class - This code will update the startUI*
 * startMySql* & *.cnf files under the J2EE home directory to 
 * include the appropriate -default& -Djdbc (environment) variable /flags and / or add the 
 * ojdbc14 & orai18n jars (commented out) to the classpath.
 */
public class DB_Patcher
{

	/**
	 * These fields are static but set by the constructor, so every instance shares the home
	 * directory and file list of the most recently built one.
	 */
	static String	J2EE_HOME	= null;
	static String[] files2update;
	/**
	 * The separators are read once at class load, and most inserted lines and paths use them, so a
	 * patch written on Windows gets "\r\n" line ends and backslash paths.
	 */
	static String	LINE_SEP	= System.getProperty("line.separator");
	static String	FILE_SEP	= System.getProperty("file.separator");

	// Contructor sets the j2ee home dir & builds the file list to update
	public DB_Patcher(String home_dir)
	{
		J2EE_HOME = home_dir;
		// Four paths are under bin and two under samples/bin, and run handles them in this order.
		// Example: home "/opt/j2ee" on Linux gives "/opt/j2ee/bin/mysql.cnf".
		files2update = new String[] { J2EE_HOME + FILE_SEP + "bin" + FILE_SEP
				+ "psje_ui_init.xml",
				J2EE_HOME + FILE_SEP + "bin" + FILE_SEP + "mysql.cnf",
				J2EE_HOME + FILE_SEP + "bin" + FILE_SEP + "startMySQL.sh",
				J2EE_HOME + FILE_SEP + "bin" + FILE_SEP + "startUI.sh",
				J2EE_HOME + FILE_SEP + "samples" + FILE_SEP + "bin" + FILE_SEP
				+ "startMySQL.bat",
				J2EE_HOME + FILE_SEP + "samples" + FILE_SEP + "bin" + FILE_SEP
				+ "startUI.bat" };
	}

	// Main method to enter from process
	public void run() throws Exception
	{
		File[] files = new File[files2update.length];
		for (short idx = 0; idx < files.length; idx++) {
			files[idx] = new File(files2update[idx]);
		}
		for (short idx = 0; idx < files.length; idx++) {
			// getCanonicalFile can throw IOException outside the try below, which propagates out
			// of run instead of exiting with 12.
			String canonicalPath = files[idx].getCanonicalFile().toString();
			// Takes the text after the last '.' of the path, the extension of the file name.
			String ext = canonicalPath.substring(canonicalPath.lastIndexOf('.') + 1, canonicalPath.length());
			// Missing files are skipped silently. For the extension,
			// "/opt/j2ee/bin/psje_ui_init.xml" gives "xml"; a path with no dot gives lastIndexOf
			// -1, so ext becomes the whole path and matches no extension test.
			if (files[idx].exists()) {
				// The length is cast to int and used as the buffer size for both the backup and
				// the update, so each file is handled as one array.
				int lgth = (int) files[idx].length();
				// If the UI & database's bat files exist...
				try {
					// Exact-name tests come before the extension tests, and they ignore case, so
					// "startMySQL.bat" from the list matches here. Every branch backs up before
					// editing.
					if (files[idx].getName().equalsIgnoreCase("startMysql.bat")) {
						backupFile(files[idx], lgth);
						updateBAT(files[idx], lgth);
					} else
					// If the file is a .xml file ...
					if (ext.equalsIgnoreCase("xml")) {
						backupFile(files[idx], lgth);
						updateXML(files[idx], lgth);
					} else
					// If the UI & database's sh files exist...
					if (files[idx].getName().equalsIgnoreCase("startMysql.sh")) {
						backupFile(files[idx], lgth);
						updateSH(files[idx], lgth);
					} else
					// If the file is a .cnf file ...
					if (ext.equalsIgnoreCase("cnf")) {
						backupFile(files[idx], lgth);
						updateMYSQL(files[idx], lgth);
					} else
					// If the UI & database's sh or bat files exist...
					if (files[idx].getName().equalsIgnoreCase("startUI.sh")) {
						backupFile(files[idx], lgth);
						updateUISH(files[idx], lgth);
					} else if (files[idx].getName().equalsIgnoreCase("startui.bat")) {
						backupFile(files[idx], lgth);
						updateUIBAT(files[idx], lgth);
					}
				} catch (Throwable t) {
					// Any failure in a backup or update stops the whole run with status 12, and
					// files later in the list are not processed.
					System.exit(12);
				}
			}
		}
		// This is reached only when every listed file was handled or skipped.
		System.exit(0);
	}

	// Makes Backup File
	void backupFile(File file_2BU, int size) throws Exception
	{
		RandomAccessFile racfile;
		RandomAccessFile bufile;
		// The backup sits beside the original with ".BU" appended, e.g. "startUI.sh.BU".
		String bufilename = file_2BU.getAbsoluteFile().toString().concat(".BU");
		// An existing backup is never overwritten, so reruns keep the copy made before the first
		// patch.
		if (!new File(bufilename).exists()) {
			System.out.println("Backing up file: " + file_2BU + " to " + file_2BU.getName().concat(".BU"));
			racfile = new RandomAccessFile(file_2BU, "r");
			bufile = new RandomAccessFile(bufilename, "rw");
			// size comes from run's file length taken before the update, so the backup holds the
			// file as it was before this run.
			byte[] bytes = new byte[size];
			racfile.read(bytes, 0, size);
			bufile.write(bytes);
			bufile.close();
			racfile.close();
		} else
			return;

	}

	// Fix Windows BAT Files
	void updateBAT(File file2mod, int size) throws Exception
	{
		String locator = "--no-defaults ";
		String insert = "--default-character-set=sjis ";
		int locator_lgth = locator.length();
		byte[] bytes = new byte[size];
		RandomAccessFile racfile = new RandomAccessFile(file2mod, "rw");
		racfile.readFully(bytes, 0, size);
		String data = new String(bytes);
		// The edit is skipped when the sjis flag is already present, so a rerun changes nothing,
		// or when "--no-defaults " is not found.
		int check = data.indexOf(insert);
		int insert_loc = data.indexOf(locator);
		if (check > -1 || insert_loc == -1) {
			racfile.close();
			return;
		}
		if (file2mod.exists()) {
			System.out.println("Updating file: " + file2mod);
		}
		// Every update method uses this splice: read everything after the insertion point into
		// rest, seek back, write the new text, then rewrite rest. The file only grows, so no
		// truncation is needed. Example: in "mysqld --no-defaults --port=3306" the locator is at
		// 7, the insertion point is 21, and the line becomes "mysqld --no-defaults
		// --default-character-set=sjis --port=3306".
		racfile.seek(insert_loc + locator_lgth);
		long rest_data = racfile.length() - racfile.getFilePointer();
		byte[] rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		int new_loc = insert_loc + locator_lgth;
		racfile.seek(new_loc);
		racfile.writeBytes(insert);
		racfile.write(rest);

		racfile.close();
		return;
	}

	// Fix the UI init XML file
	void updateXML(File file2mod, int size) throws Exception
	{
		// This works in two steps: add the commented jar block after the working-dir closing tag,
		// then add the option line after the headless option.
		String locator = "</working-dir>";
		String insert0 = "<!-- Place the following Oracle jars into the classpath tag below "
				+ "after having placed the jars into the Indepth J2EE lib directory -->";
		String insert = "<!-- products" + FILE_SEP + "j2ee" + FILE_SEP + "lib" + FILE_SEP
				+ "ojdbc14.jar;products" + FILE_SEP + "j2ee" + FILE_SEP + "lib" + FILE_SEP + "orai18n.jar; -->";
		String locator2 = "      <option>-Djava.awt.headless=true</option>";
		String insert1 = "      <option>-Doracle.jdbc.defaultNChar=true</option>";

		int locator_lgth = locator.length();
		byte[] bytes = new byte[size];
		RandomAccessFile racfile = new RandomAccessFile(file2mod, "rw");
		racfile.readFully(bytes, 0, size);
		String data = new String(bytes);
		// A patched file is recognised by the commented jar line, not the option line, so the
		// second step is reached only on a run that also makes the first insertion.
		int check = data.indexOf(insert);
		int insert_loc = data.indexOf(locator);
		if (check > -1 || insert_loc == -1) {
			racfile.close();
			return;
		}
		if (file2mod.exists()) {
			System.out.println("Updating file: " + file2mod);
		}
		int new_loc = insert_loc + locator_lgth;
		racfile.seek(new_loc);
		long rest_data = racfile.length() - racfile.getFilePointer();
		byte[] rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		racfile.seek(new_loc);
		// The two separators leave a blank line after the closing tag, before the explanatory
		// comment.
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert0);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert);
		racfile.writeBytes(LINE_SEP);
		racfile.write(rest);

		// The first splice shifted every later offset, so the whole file is read again before
		// locator2 is searched.
		bytes = new byte[(int) racfile.length()];
		racfile.seek(0);
		racfile.readFully(bytes, 0, (int) racfile.length());
		data = new String(bytes);
		check = data.indexOf(insert1);
		// If the option is already present, the file keeps only the comment block from the first
		// step.
		if (check > -1) {
			racfile.close();
			return;
		}
		// If locator2 is absent, the file is left without the option.
		insert_loc = data.indexOf(locator2);
		if (insert_loc == -1) {
			racfile.close();
			return;
		}
		insert_loc += locator2.length();
		racfile.seek(insert_loc);
		rest_data = racfile.length() - racfile.getFilePointer();
		rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		racfile.seek(insert_loc);

		// The option goes on its own line directly after the headless option line, and that line's
		// original ending follows at the start of rest.
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert1);
		racfile.write(rest);

		racfile.close();
		return;
	}

	// Fix linux .sh files
	void updateSH(File file2mod, int size) throws Exception
	{
		String locator = "--no-defaults ";
		String insert = "--default-character-set=sjis ";
		int locator_lgth = locator.length();
		byte[] bytes = new byte[size];
		RandomAccessFile racfile = new RandomAccessFile(file2mod, "rw");
		racfile.readFully(bytes, 0, size);
		String data = new String(bytes);
		int check = data.indexOf(insert);
		int insert_loc = data.indexOf(locator);
		if (check > -1 || insert_loc == -1) {
			racfile.close();
			return;
		}
		if (file2mod.exists()) {
			System.out.println("Updating file: " + file2mod);
		}
		racfile.seek(insert_loc + locator_lgth);
		long rest_data = racfile.length() - racfile.getFilePointer();
		byte[] rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		int new_loc = insert_loc + locator_lgth;
		racfile.seek(new_loc);
		racfile.writeBytes(insert);
		racfile.write(rest);

		racfile.close();
		return;
	}

	// Fix linux UI .sh files
	void updateUISH(File file2mod, int size) throws Exception
	{
		String locator = "export CLASSPATH";
		String insert0 = "# Uncomment the two oracle CLASSPATH ENV variables " +
				"AFTER placing them in your $J2EE_HOME/lib directory.";
		String insert1 = "# CLASSPATH=$INDEPTH_J2EE_HOME" + FILE_SEP + "lib" + FILE_SEP
				+ "ojdbc14.jar:$CLASSPATH";
		String insert2 = "# CLASSPATH=$INDEPTH_J2EE_HOME" + FILE_SEP + "lib" + FILE_SEP
				+ "orai18n.jar:$CLASSPATH";
		String locator2 = "-Djava.awt.headless=true";
		String insert3 = " -Doracle.jdbc.defaultNChar=true";
		byte[] bytes = new byte[size];
		RandomAccessFile racfile = new RandomAccessFile(file2mod, "rw");
		racfile.readFully(bytes, 0, size);
		String data = new String(bytes);
		// Only insert1 marks the file as patched. A file lacking "export CLASSPATH" is left
		// untouched, even if it has the headless flag.
		int check = data.indexOf(insert1);
		int insert_loc = data.indexOf(locator);
		if (check > -1 || insert_loc == -1) {
			racfile.close();
			return;
		}
		if (file2mod.exists()) {
			System.out.println("Updating file: " + file2mod);
		}
		// The comments go in at the start of the line that holds "export CLASSPATH", after the
		// previous line's own line end, whether it is "\n" or "\r\n".
		int new_loc = data.lastIndexOf('\n', insert_loc) + 1;
		racfile.seek(new_loc);
		long rest_data = racfile.length() - racfile.getFilePointer();
		byte[] rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		racfile.seek(new_loc);
		// Three comment lines, each ended with the platform separator, go in before the export
		// line, which then follows unchanged in rest.
		racfile.writeBytes(insert0);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert1);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert2);
		racfile.writeBytes(LINE_SEP);
		racfile.write(rest);

		bytes = new byte[(int) racfile.length()];
		racfile.seek(0);
		racfile.readFully(bytes, 0, (int) racfile.length());
		data = new String(bytes);
		check = data.indexOf(insert3);
		if (check > -1) {
			racfile.close();
			return;
		}
		// Same missing-locator handling as in updateXML.
		insert_loc = data.indexOf(locator2);
		if (insert_loc == -1) {
			racfile.close();
			return;
		}
		insert_loc += locator2.length();
		racfile.seek(insert_loc);
		rest_data = racfile.length() - racfile.getFilePointer();
		rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		racfile.seek(insert_loc);

		// The flag is appended on the same line right after "-Djava.awt.headless=true"; the
		// leading space in insert3 separates the two.
		racfile.writeBytes(insert3);
		racfile.write(rest);

		racfile.close();
		return;
	}

	// Fix Windows UI BAT Files
	void updateUIBAT(File file2mod, int size) throws Exception
	{
		String locator = "set CLASSPATH=%CLASSPATH%;%TEST_CP%";
		// The embedded "\n" between the two REM lines is used whatever LINE_SEP is.
		String insert0 = "REM Uncomment the two oracle CLASSPATH ENV variables below\n"
				+ "REM AFTER placing them in your $J2EE_HOME/lib directory.";
		String insert1 = "REM set CLASSPATH=%CLASSPATH%;%INDEPTH_J2EE_HOME%" + FILE_SEP + "lib"
				+ FILE_SEP + "ojdbc14.jar";
		String insert2 = "REM set CLASSPATH=%CLASSPATH%;%INDEPTH_J2EE_HOME%" + FILE_SEP + "lib"
				+ FILE_SEP + "orai18n.jar";
		int locator_lgth = locator.length();
		byte[] bytes = new byte[size];
		RandomAccessFile racfile = new RandomAccessFile(file2mod, "rw");
		racfile.readFully(bytes, 0, size);
		String data = new String(bytes);
		// Patched state is again judged by the first commented jar line, and a file without the
		// CLASSPATH line is left alone.
		int check = data.indexOf(insert1);
		int insert_loc = data.indexOf(locator);
		if (check > -1 || insert_loc == -1) {
			racfile.close();
			return;
		}
		if (file2mod.exists()) {
			System.out.println("Updating file: " + file2mod);
		}
		int new_loc = insert_loc + locator_lgth;
		racfile.seek(new_loc);
		long rest_data = racfile.length() - racfile.getFilePointer();
		byte[] rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		racfile.seek(new_loc + 1);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert0);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert1);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert2);
		racfile.writeBytes(LINE_SEP);
		racfile.write(rest);

		racfile.close();
		return;
	}

	// Fix the MySQL .cnf file
	void updateMYSQL(File file2mod, int size) throws Exception
	{
		String locator = "[mysqld]";
		String insert = "default-character-set=sjis ";
		int locator_lgth = locator.length();
		byte[] bytes = new byte[size];
		RandomAccessFile racfile = new RandomAccessFile(file2mod, "rw");
		racfile.readFully(bytes, 0, size);
		String data = new String(bytes);
		// This check also matches the "--default-character-set=sjis " flag, because that flag
		// contains this text.
		int check = data.indexOf(insert);
		int insert_loc = data.indexOf(locator);
		if (check > -1 || insert_loc == -1) {
			racfile.close();
			return;
		}
		if (file2mod.exists()) {
			System.out.println("Updating file: " + file2mod);
		}
		// The setting goes on a new line right after the "[mysqld]" header, so it becomes the
		// first option of that section. Example: "[mysqld]\nport=3306" becomes "[mysqld]",
		// LINE_SEP, "default-character-set=sjis ", then "\nport=3306".
		racfile.seek(insert_loc + locator_lgth);
		long rest_data = racfile.length() - racfile.getFilePointer();
		byte[] rest = new byte[(int) rest_data];
		racfile.read(rest, 0, rest.length);
		int new_loc = insert_loc + locator_lgth;
		racfile.seek(new_loc);
		racfile.writeBytes(LINE_SEP);
		racfile.writeBytes(insert);
		racfile.write(rest);

		racfile.close();
		return;
	}

	// Main
	public static void main(String[] args) throws Exception
	{
		// args[0] is the home directory; with no arguments this throws
		// ArrayIndexOutOfBoundsException before any file is touched.
		new DB_Patcher(args[0]).run();
	}
}
