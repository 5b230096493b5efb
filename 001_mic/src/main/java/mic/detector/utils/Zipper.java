package mic.detector.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {

    /**
     * The shared static stream state means only one archive can be written at a time. zipFile
     * depends on zipIt having opened zos first.
     */
    static FileOutputStream fos = null;

    static ZipOutputStream zos = null;

    static boolean verbose = false;

    static boolean save_extra_folder_info = false;

    public static String createEntryName(String file_path, String base_path) {
	String ret = file_path.replace(File.separatorChar, '/');
	int index;

	// base path was fed as null when saving only the file and
	// doing nothing with the directory containing that file.
	// this will get just the file name of the file.
	if (save_extra_folder_info == true) {
	    // When this flag is set, the full path with '/' separators is used and the base is
	    // ignored.
	    return ret;
	}

	if (base_path == null) {
	    index = ret.lastIndexOf('/');

	    if (index != -1)
		return ret.substring(index + 1);
	    else
		return ret;
	}

	String base = new File(base_path).getPath();

	// should never execute this code because the entry (archive) should
	// always start with the given path.
	if (!file_path.startsWith(base)) {
	    System.out.println("PROBLEM! (file doesnt start with base) "
		    + "file_path=" + file_path + "   base_path=" + base);
	    return ret;
	}

	// The +1 also skips the separator after the base. For example, base "d" and file "d/x/y.txt"
	// give "x/y.txt".
	int len = base.length() + 1;

	ret = ret.substring(len);

	return ret;

    }

    public static void dirFunc_rec(String file_path, String base_path) {

	File f = new File(file_path);

	if (!f.exists()) {
	    System.out.println("Zipper: Directory " + file_path
		    + " does not exist.");
	    return;
	}

	if (!f.isDirectory()) {
	    System.out.println("Zipper: " + file_path
		    + " is not a directory.");
	    return;
	}

	File[] children = listFiles(f);

	for (int i = 0; i < children.length; i++) {
	    File child = children[i];

	    // Null slots left by listFiles would throw here.
	    if (child.isDirectory()) {
		// recurse on directories
		dirFunc_rec(child.getPath(), base_path);
	    }
	    else if (child.isFile()) {
		// process only real files
		zipFile(child.getPath(), base_path);
	    }
	}

    }

    /* return list of the files and directories in root */
    public static File[] listFiles(File root) {
	String[] list = root.list();

	if (list == null) {
	    System.out.println("Zipper: Cannot list directory: " + root);
	    return new File[0];
	}

	// A root that cannot be listed gives an empty array. Children that vanish between listing
	// and the exists check stay null in the array.
	File[] files = new File[list.length];

	for (int i = 0; i < list.length; i++) {
	    File child = new File(root.getPath() + File.separator + list[i]);

	    if (child.exists()) {
		files[i] = child;
	    }
	    else {
		System.out.println("Zipper: File not exist: " + child);
	    }
	}
	return files;
    }

    public static void main(String args[]) {

	if (args.length >= 2) {
	    // name of the zip file
	    String zip_name = args[0];
	    // The archive name keeps a ".zip" or ".jar" ending and otherwise gets ".zip" appended.
	    if (!zip_name.endsWith(".zip") && !zip_name.endsWith(".jar"))
		zip_name += ".zip";

	    // store all the names of the files or directories
	    String[] names = new String[args.length - 1];

	    for (int i = 0; i < names.length; ++i) {
		names[i] = args[i + 1];
	    }

	    verbose = true;

	    zipIt(zip_name, names);
	}
	else {
	    System.out
		    .println("usage: java Zipper zip-file file1 [file2, file3, ...]");
	}
    }

    public static void zipFile(String file_path, String base_path) {

	try {
	    FileInputStream fis = new FileInputStream(file_path);

	    BufferedInputStream bis = new BufferedInputStream(fis);

	    String name = createEntryName(file_path, base_path);

	    if (verbose == true) {
		System.out.println("adding " + name);
	    }

	    ZipEntry zipentry = new ZipEntry(name);

	    zos.putNextEntry(zipentry);

	    // The entry data is read through this second stream. The buffered stream opened above is
	    // only closed.
	    InputStream temp = new FileInputStream(new File(file_path));

	    byte tbuf[] = new byte[4096];
	    int read;

	    // Read failures are caught below per file, so the archive keeps the entries already
	    // written and goes on with the next name.
	    for (; (read = temp.read(tbuf, 0, tbuf.length)) != -1;) {
		zos.write(tbuf, 0, read);
	    }
	    temp.close();
	    fis.close();
	}
	catch (IOException e) {
	    System.out.println("Zipper.zipFile: e= " + e);
	}
    }

    public static void zipIt(String arc_name, String[] names) {

	try {

	    fos = new FileOutputStream(arc_name);
	    zos = new ZipOutputStream(fos);

	    for (int i = 0; i < names.length; i++) {
		String path = names[i];
		File f = new File(path);

		if (!f.exists()) {
		    System.out.println("Zipper.zipIt: No such file or "
			    + "directory: " + path);
		}
		else if (f.isDirectory()) {
		    // A directory is its own base, so entries are stored relative to it without the
		    // directory name.
		    dirFunc_rec(path, path);
		}
		else {
		    // single files are stored by file name only, so no base path
		    zipFile(f.getPath(), null);
		}
	    }

	    zos.flush();
	    zos.close();
	    fos.close();

	}
	catch (IOException e) {
	    System.out.println("Zipper.zipIt: e= " + e);
	}
    }
}
