package com.sydalia.javaperf.util;

import com.sydalia.javaperf.util.io.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Various common file handling utility functions.
 *
 */
public class FileUtil {

    /**
     * Rename the source path to the destination path with overwrite.  Return
     * true if the rename is successful.
     *
     * @param src  Source path File.
     * @param dest Destination path File.
     *
     * @return True if rename is successful.
     */
    public static boolean rename(Path src, Path dest) {
        // Starts false so every early exit below reports failure; only the last line reports
        // success.
        boolean   status = false;

        // We can't rename the file if it doesn't exist.
        if (!src.exists()) {
            return status;
        }
        // An existing destination is removed first so the copy always starts from an empty target;
        // if it cannot be deleted, nothing is copied.
        if (dest.exists()) {
            if (!dest.delete()) {
                return status;
            }
        }

        // The move is copy-then-delete, not an in-place rename, so it also works across file
        // systems but costs a full read and write of the data.
        if (!rawCopy(src, dest)) {
            return status;
        }

        // If the source cannot be removed after a good copy, false is returned while both files
        // now exist with the same content.
        if (!src.delete()) {
            return status;
        }

        return true;
    }

    /**
     * Rename the source path to the destination path with overwrite.  Return
     * true if the rename is successful.
     *
     * @param src  Source path File.
     * @param dest Destination path File.
     *
     * @return True if rename is successful.
     */
    public static boolean rename(File src, File dest) {
        return rename(new Path(src), new Path(dest));
    }

    /**
     * Delete the specified file/directory.  If a file, it will just call
     * delete.  If a directory, it will first recursively delete all files
     * and subdirectories before deleting the directory.
     *
     * @param f The file/directory path to be deleted.
     *
     * @return True if file/directory was successfully deleted.
     *
     * @throws IOException
     */
    public static boolean delete(Path f) throws IOException {
        // A path that does not exist counts as already deleted and returns true.
        if (f.exists()) {
            if (f.isDirectory()) {
                // Children are removed before the directory itself because a non-empty directory
                // cannot be deleted.
                File[]  files = f.listFiles();
                int l = files.length;
                for (int i = 0; i < l; i++) {
                    // Stops at the first child that fails, so a partial tree may remain and the
                    // directory itself is kept.
                    if (!FileUtil.delete(new Path(files[i]))) {
                        return false;
                    }
                }
            }
            return f.delete();
        }
        return true;
    }

    /**
     * Delete the specified file/directory.  If a file, it will just call
     * delete.  If a directory, it will first recursively delete all files
     * and subdirectories before deleting the directory.
     *
     * @param f The file/directory path to be deleted.
     *
     * @return True if file/directory was successfully deleted.
     *
     * @throws IOException
     */
    public static boolean delete(File f) throws IOException {
        return FileUtil.delete(new Path(f));
    }

    /**
     * Create a directory named by the given prefix under the given directory.
     * Throws an IOException if the directory could not be created.
     *
     * @param dir    Base directory that the temporary directory will reside
     *   in.
     * @param prefix Prefix to use in the name of the temporary directory.
     *
     * @return Path to the temporary directory.
     *
     * @throws IOException
     */
    public static Path createTempDir(Path dir, String prefix) throws IOException {
        Path  file = null;
        int   n = 0;
        // The first name tried is dir/prefix; while that path exists, a number is appended to the
        // prefix until a free name is found.
        do {
            file = new Path(dir, (n == 0) ? prefix : prefix + n);
            n++;
        }
        while (file.exists());

        // mkdirs also creates any missing parents of the new directory.
        if (!file.mkdirs()) {
            throw new IOException("Unable to create directory: " +
                file.getCanonicalPath());
        }

        return file;
    }

    /**
     * Create a directory named by the given prefix under the given directory.
     * Throws an IOException if the directory could not be created.
     *
     * @param dir    Base directory that the temporary directory will reside
     *   in.
     * @param prefix Prefix to use in the name of the temporary directory.
     *
     * @return Path to the temporary directory.
     *
     * @throws IOException
     */
    public static Path createTempDir(File dir, String prefix) throws IOException {
        return FileUtil.createTempDir(new Path(dir), prefix);
    }

    /**
     * Create a new file named prefix + suffix under the given directory.
     * If the directory does not exist, it will be created.
     *
     * @param dir    Directory to create the file in.
     * @param prefix String to prepend to the file name.
     * @param suffix String to append to the file name.
     *
     * @return Path to new file.
     *
     * @throws IOException
     */
    public static Path createTempFile(Path dir, String prefix, String suffix)
        throws IOException {
        // The result of mkdirs is ignored; if it fails, createNewFile below throws instead.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Path  file = null;
        int   n = 0;
        // createNewFile is atomic; the first name tried is prefix + suffix, and while that name is
        // taken a number is inserted after the prefix.
        do {
            file = new Path(dir, ((n == 0) ? prefix : prefix + n) + suffix);
            n++;
        }
        while (!file.createNewFile());

        // Returns the canonical form, so symbolic links and "." or ".." parts in dir are resolved
        // in the result.
        return new Path(file.getCanonicalFile());
    }

    /**
     * Create a new file named prefix + suffix under the given directory.
     * If the directory does not exist, it will be created.
     *
     * @param dir    Directory to create the file in.
     * @param prefix String to prepend to the file name.
     * @param suffix String to append to the file name.
     *
     * @return Path to new file.
     *
     * @throws IOException
     */
    public static Path createTempFile(File dir, String prefix, String suffix)
        throws IOException {
        return FileUtil.createTempFile(new Path(dir), prefix, suffix);
    }

    /**
     * Replacement copy functionality that doesn't use FileWriter.  Returns
     * true if file was successfully copied.
     *
     * @param src  File path to copy.
     * @param dest Destination file path to put file.
     *
     * @return True if copy was successful.
     */
    public static boolean copy(Path src, Path dest) {
        if (!src.exists()) {
            return false;
        }

        // Deleting first means a failed copy leaves no destination file at all, rather than the
        // old one.
        if (dest.exists()) {
            if (!dest.delete()) {
                return false;
            }
        }

        if (!rawCopy(src, dest)) {
            return false;
        }

        return true;
    }

    /**
     * Replacement copy functionality that doesn't use FileWriter.  Returns
     * true if file was successfully copied.
     *
     * @param src  File path to copy.
     * @param dest Destination file path to put file.
     *
     * @return True if copy was successful.
     */
    public static boolean copy(File src, File dest) {
        return copy(new Path(src), new Path(dest));
    }

    /**
     * Copy file from one directory to another.  Will overwrite existing
     * dest file if it already exists.  True is returned if the copy was
     * successful.
     *
     * @param src  Source file to copy.
     * @param dest Destination to place copy.
     *
     * @return True if copy was successful.
     */
    public static boolean rawCopy(Path src, Path dest) {
        boolean           status = true;
        FileOutputStream  out = null;
        FileInputStream   in = null;

        try {
            // The output is opened before the input, so a missing or unreadable source still
            // creates or truncates dest.
            out = new FileOutputStream(dest);
            in = new FileInputStream(src);
            if (!FileUtil.rawCopy(in, out)) {
                status = false;
            }
        }
        catch (IOException ioe) {
            // Any open or copy error is reported only through the false result; the exception is
            // dropped.
            status = false;
        }
        finally {
            // Both streams are closed here whether or not the copy worked; a failure closing in
            // skips closing out.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return status;
    }

    /**
     * This method reads from an input stream and writes to an output stream
     * until the input stream is exhausted.
     *
     * @param in  InputStream to read from.
     * @param out OutputStream to write to.
     *
     * @return True if the operation was a success, false if it wasn't.
     */
    public static boolean rawCopy(InputStream in, OutputStream out) {
        // A null output is not checked; it throws a NullPointerException on the first write.
        if (in == null) {
            return false;
        }

        boolean  result = true;
        // Data is moved in 64 KB chunks; read returns -1 only at end of stream, and a 0-byte read
        // just writes nothing.
        byte[]   bytes = new byte[65536];

        try {
            int  bytesRead;
            while ((bytesRead = in.read(bytes)) > -1) {
                out.write(bytes, 0, bytesRead);
            }

            out.flush();
        }
        catch (IOException ioe) {
            result = false;
        }

        return result;
    }

    /**
     * Create the specified directory.
     *
     * @param dir Directory to make.
     *
     * @return True if creation was successful.
     */
    public static boolean mkdir(Path dir) {
        // An existing path gives false even when it is already a directory, so callers cannot tell
        // "already there" from "failed".
        if (dir.exists()) {
            return false;
        }

        // Unlike mkdirs, this does not create missing parents.
        return dir.mkdir();
    }

    /**
     * Create the specified directory.
     *
     * @param dir Directory to make.
     *
     * @return True if creation was successful.
     */
    public static boolean mkdir(File dir) {
        return mkdir(new Path(dir));
    }

    /**
     * Simple utility to figure out if a given path exists.
     *
     * @param filename A String indicating the path to file we want to
     *                 verify if exists or not.
     *
     * @return boolean
     */
    public static boolean exists(String filename) {
        Path f = new Path(filename);

        return f.exists();
    }

    /**
     * Will open a filename as an input stream.  If the file does not exist
     * an IOException is thrown instead of returning null.
     *
     * @param filename The name of the file to be used by the newly
     *                 created InputStream.
     *
     * @return InputStream InputStream for use by the caller.
     *
     * @throws IOException
     */
    public static InputStream getInputStream(String filename)
        throws IOException {
        InputStream  is = null;

        try {
            Path  file = new Path(filename);
            if (!file.exists()) {
                throw new IOException(filename + " does not exist.");
            }

            is = new FileInputStream(file);
        }
        catch (IOException e) {
            // The exception is rethrown unchanged; the catch adds nothing beyond the missing-file
            // check above.
            throw e;
        }

        return is;
    }

    /**
     * Resolve a child path against a parent path.  If the child is not
     * absolute, it will be evaluated in relation to the parent path.  If the
     * parent is a directory, the child will be added as a path under the
     * parent.  Otherwise, it will be evaluated relative to the path under
     * the parent's parent.
     *
     * @param parent Parent path.
     * @param child  Child path.
     *
     * @return Resolved File.
     *
     * @throws IOException
     */
    public static File resolve(String parent, String child)
        throws IOException {
        Path  result = null;

        Path parentFile = new Path(parent);
        Path   childFile = new Path(child);
        if (childFile.isAbsolute()) {
            // If the child is absolute, it's already the actual path so
            // just return it.
            result = childFile;
        }
        else if (parentFile.isDirectory()) {
            // The child is relative to the parent that's a directory so
            // simply move to the child's location under it.
            result = new Path(parent, child);
        }
        else {
            // The child is relative to the parent's parent directory.
            String  parentParent = parentFile.getParent();
            // A parent with no parent of its own, such as a bare file name, leaves the child
            // relative to the working directory.
            if (parentParent != null) {
                result = new Path(parentParent, child);
            }
            else {
                result = childFile;
            }
        }

        return result;
    }

    /**
     * Method to read the contents of speicified ascii file into specified
     * StringBuffer object.
     *
     * @param file File path to read.
     * @param sb   StringBuffer to read file into.
     *
     * @throws IOException
     */
    public static void readFileToStringBuffer(Path file, StringBuffer sb)
        throws IOException {
        // Null file or buffer is a silent no-op rather than an error.
        if ((file == null) || (sb == null)) {
            return;
        }

        // FileReader decodes with the platform default charset.
        Reader rd = new FileReader(file);
        int    i = 0;
        char[] buffer = new char[2048];
        while ((i = rd.read(buffer, 0, 2048)) > -1) {
            sb.append(buffer, 0, i);
        }

        // The reader is closed only on success; an exception while reading leaves it open.
        rd.close();
    }

    /**
     * Copy an entire directory to another directory.  Will create the
     * destination directory if it doesn't exist.  If any files already exist
     * in the destination directory, they will be overwritten.
     *
     * @param fromDir Source directory.
     * @param toDir   Destination directory to copy files to.
     *
     * @return True if copy was successful.
     *
     * @throws IOException
     */
    public static boolean copyDir(Path fromDir, Path toDir)
        throws IOException {
        // Wraps the arguments in fresh Path objects and always overwrites.
        return copyDir(new Path(fromDir), new Path(toDir), true);
    }

    /**
     * Recursive method to copy an entire directory structure.  The toDir
     * argument is created if it doesn't exist.
     *
     * @param fromDir   Source directory path.
     * @param toDir     Destination directory path.
     * @param overwrite If true, destination files that already exist are
     *   overwritten; otherwise they are left untouched.
     *
     * @return True if copy was successful.
     *
     * @throws IOException
     */
    public static boolean copyDir(Path fromDir, Path toDir, boolean overwrite)
        throws IOException {
        // A missing or non-directory source fails at once and nothing is copied.
        if (!fromDir.exists() || !fromDir.isDirectory()) {
            return false;
        }

        // A destination that exists as a plain file cannot be merged into, so this fails before
        // touching anything.
        if (toDir.exists() && !toDir.isDirectory()) {
            return false;
        }

        boolean  status = true;
        if (!toDir.exists()) {
            // Fails if toDir cannot be made; mkdir does not create missing parents of toDir.
            if (!mkdir(toDir)) {
                return false;
            }
        }

        File[]  files = fromDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Entries that are neither files nor directories are skipped.
            if (files[i].isFile()) {
                Path  toPath = new Path(toDir, files[i].getName());
                // A failed file or sub-directory copy makes the result false, but the remaining
                // entries are still copied.
                if (overwrite || !toPath.exists()) {
                    // OVERWRITING LOGIC
                    if (!copy(files[i].getCanonicalFile(), toPath)) {
                        status = false;
                    }
                }
            }
            else if (files[i].isDirectory()) {
                if (!copyDir(new Path(files[i].getCanonicalFile()),
                    new Path(toDir, files[i].getName()), overwrite)) {
                    status = false;
                }
            }
        }

        return status;
    }

    /**
     * Recursive method to copy an entire directory structure.  The toDir
     * argument is created if it doesn't exist.
     *
     * @param fromDir   Source directory path.
     * @param toDir     Destination directory path.
     * @param overwrite If true, destination files that already exist are
     *   overwritten; otherwise they are left untouched.
     *
     * @return True if copy was successful.
     *
     * @throws IOException
     */
    public static boolean copyDir(File fromDir, File toDir, boolean overwrite)
        throws IOException {
        return copyDir(new Path(fromDir), new Path(toDir), overwrite);
    }

    /**
     * Recursive method to copy an entire directory structure. The toDir argument is created if it doesn't exist.
     * It differs from the one above in that it will always overwrite any pre-existing files.
     *
     * @param fromDir   Source directory path.
     * @param toDir     Destination directory path.
     *
     * @return True if copy was successful.
     *
     * @throws IOException
     */
    public static boolean copyDir(File fromDir, File toDir)
        throws IOException {
        return copyDir(new Path(fromDir), new Path(toDir), true);
    }

    /**
     * Used to create .bakX style backups of a file within a specified
     * directory. The first unused name from .bak1 to .bak98 is taken.
     *
     * @param thedir The directory containing this file.
     * @param file   File for which a backup is desired
     *
     * @return true if backup was successful
     */
    public static boolean createBackupFile(File thedir, String file) {
        int      backver = 1;
        boolean  done = false;

        // The directory must exist and be writable before any backup name is tried.
        if (!thedir.isDirectory() || !thedir.canWrite()) {
            return false;
        }

        File  thefile = new File(thedir, file);
        if (!thefile.exists() || !thefile.canRead() || !thefile.isFile()) {
            return false;
        }

        // Tries names .bak1 through .bak98; if all are taken, no backup is made and false is
        // returned.
        while (!done && (backver < 99)) {
            File  backfile = new File(thedir, file + ".bak" + backver);
            if (!backfile.exists()) {
                // A failed copy means no backup was made, so false is returned.
                if (!copy(thefile, backfile)) {
                    return false;
                }
                done = true;
            }

            backver++;
        }

        return done;
    }
}
