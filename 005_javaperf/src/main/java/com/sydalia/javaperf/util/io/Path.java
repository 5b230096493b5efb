package com.sydalia.javaperf.util.io;

import com.sydalia.javaperf.lib.io.IOPlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

//
// This class extends java.io.File with methods that create streams,
// readers and writers for the file, and a method that copies it.
//
// The output streams and writers set the file permissions to 0664
// through the native IO plug-in.
//
public class Path
        extends File {

    /**
     * Path
     *
     * @param file File
     */
    public Path(File file) {
        // Only the path string of the given File is kept.
        super(file.getPath());
    }

    /**
     * Path
     *
     * @param path String
     */
    public Path(String path) {
        super(path);
    }

    /**
     * Path
     *
     * @param dir String
     * @param child String
     */
    public Path(String dir, String child) {
        // The directory string is wrapped in a File first, so a null dir resolves the child on its
        // own.
        super(new File(dir), child);
    }

    /**
     * Path
     *
     * @param dir File
     * @param child String
     */
    public Path(File dir, String child) {
        super(dir, child);
    }

    /**
     * createInputStream
     *
     * @return FileInputStream
     * @throws IOException
     */
    public InputStream createInputStream()
            throws IOException {
        InputStream is = null;

        try {
            // The finally block logs the leave line on success and on failure; on failure the
            // return value logged is null.
            trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[]{"createInputStream()"});
            trace.log(TraceLevel.DIAGNOSTIC, "debug", new Object[]{"this", this});
            is = new FileInputStream(this);

        } catch (IOException x) {
            trace.log(TraceLevel.DEBUG, "unexpected", x, new Object[]{"this", this});
            throw x;
        } finally {

            trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[]{"createInputStream()", "return", is});
        }

        return is;
    } // createInputStream()

    /**
     * createOutputStream
     *
     * @return FileOutputStream
     * @throws IOException
     */
    public OutputStream createOutputStream()
            throws
            IOException {
        OutputStream os = null;

        try {
            trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[]{"createOutputStream()"});
            trace.log(TraceLevel.DIAGNOSTIC, "debug", new Object[]{"this", this});
            os = new FileOutputStream(this);
            // Runs after the stream opens, so the file exists; a permission failure does not fail
            // the call.
            setFilePermissions();

        }catch(IOException x) {
            trace.log(TraceLevel.DEBUG, "unexpected", x, new Object[]{"this", this});
            throw x;
        }
        finally {
            trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[]{"createOutputStream()", "return", os});
        }

        return os;
    } // createOutputStream()

    /**
     * createReader
     *
     * @return Reader
     * @throws IOException
     */
    public Reader createReader()
            throws
            IOException {
        // Like createInputStream, this leaves file permissions untouched because it only reads.
        Reader path = null;

        try {
            trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[]{"createReader()"});
            trace.log(TraceLevel.DIAGNOSTIC, "debug", new Object[]{"this", this});
            path = new FileReader(this);

        }catch(IOException x) {
            trace.log(TraceLevel.DEBUG, "unexpected", x, new Object[]{"this", this});
            throw x;
        }
        finally {
            trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[]{"createReader()", "return", path});
        }

        return path;
    } // createReader()

    /**
     * createWriter
     *
     * @return Writer
     * @throws IOException
     */
    public Writer createWriter()
            throws
            IOException {
        Writer path = null;

        try {
            trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[]{"createWriter()"});
            trace.log(TraceLevel.DIAGNOSTIC, "debug", new Object[]{"this", this});
            path = new FileWriter(this);
            // This overwrites the file, then sets its mode the same way as createOutputStream.
            setFilePermissions();

        }catch(IOException x) {
            trace.log(TraceLevel.DEBUG, "unexpected", x, new Object[]{"this", this});
            throw x;
        }
        finally {
            trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[]{"createWriter()", "return", path});
        }

        return path;

    } // createWriter()

    /**
     * createWriter
     *
     * @param append whether to append to the file instead of overwriting it
     * @return Writer
     * @throws
     * IOException
     */

    public Writer createWriter(boolean append)
            throws
            IOException {
        Writer path = null;

        try {
            trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[]{"createWriter(boolean)", "append", append ? Boolean.TRUE : Boolean.FALSE});
            trace.log(TraceLevel.DIAGNOSTIC, "debug", new  Object[]{"this", this});
            // If append is true, writes go to the end of an existing file instead of replacing it.
            path = new FileWriter(this.getPath(), append);
            setFilePermissions();

        }catch(IOException x) {
            trace.log(TraceLevel.DEBUG,  "unexpected", x, new Object[]{"this", this});
            throw x;
        }
        finally {
            trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[]{"createWriter(boolean)", "return", path});
        }

        return path;

    } // createWriter()

    /**
     * setFilePermissions
     *  - sets the file mode to 0664 through the native IO plug-in
     *  - any failure, including a missing native library, is traced and ignored
     *
     */

    private void setFilePermissions() {
        try {
        	trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[]{"setFilePermissions()", "this", this});
            // 0664 is an octal literal, read-write for owner and group and read-only for others,
            // which is 436 decimal.
            IOPlugIn.getInstance().setFilePermissions(getAbsolutePath(), 0664); // -rw-rw-r--
        } catch (UnsatisfiedLinkError ule) {
            trace.log(TraceLevel.DEBUG, "ignored", ule);
        } catch (Throwable t) {
            trace.log(TraceLevel.DEBUG, "ignored", t);
        } finally {
        	trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[]{"setFilePermissions()"});
        }
    }

    /**
     * copy
     *
     * @param dst Path
     * @throws IOException
     */
    public void copy(Path dst) throws IOException {
        // A null destination makes the copy a no-op.
        if(dst == null) {
            return;
        }

        // get file size and allocate byte buffer size the same as file size
        int sz = (int)this.length();
        byte[] tmp = new byte[sz];

        // read in the file
        FileInputStream fis = new FileInputStream(this);

        int rsz = fis.read(tmp);
        fis.close();

        trace.log(TraceLevel.DEBUG, "Copied " + rsz + " bytes (file size=" + sz + ")");

        // The destination is overwritten and gets no explicit permission change.
        FileOutputStream fos = new FileOutputStream(dst);
        fos.write(tmp);
        fos.close();
    }

    /**
     * Declared after the methods but set during class initialization, before any of them can run.
     */
    private static final Trace trace = Trace.getInstance(Path.pathClass == null ? (Path.pathClass = loadClass("com.sydalia.javaperf.util.io.Path")) : Path.pathClass);

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as the cause.
     */
    static Class loadClass(String name) {
        Throwable cause = null;
        try {
        	return Class.forName(name);
        }catch(ClassNotFoundException e) {
        	cause = e;
        }
        NoClassDefFoundError error = new NoClassDefFoundError();
        error.initCause(cause);
        throw error;
    }


    static Class pathClass;

} // Path
