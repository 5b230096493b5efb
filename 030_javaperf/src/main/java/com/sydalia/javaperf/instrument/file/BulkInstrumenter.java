package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.Instrumenter;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.bcel.classfile.ClassParser;

/**
 * Utility to instrument a collection of .class files, .jar files, or a JARs within a J2EE server.
 */
public class BulkInstrumenter {
    /**
     * Bulk instrument.
     *
     * @param arguments command line arguments.
     */
    public static void main(String[] arguments) throws Exception {

            (new BulkInstrumenter()).run(arguments);

    }

    private BulkInstrumenter() {
    }

    /**
     * Instrument the collection of .class files, .jar files, or a JARs within a J2EE server indicated by the
     * arguments.
     *
     * @throws Exception if an unexpected exception occurs whilst instrumenting the targets.
     * @param arguments command line arguments.
     */
    private void run(String[] arguments) throws Exception {
        // process arguments
        List sources = new ArrayList();
        int             argumentCount    = (arguments != null) ? arguments.length : 0;
        int             argumentIndex;
        
        // Options must come before the sources. The first argument that is not an option ends
        // option parsing, and it and every later argument are taken as sources. -d, -home and
        // -server each consume the following argument as their value.
        for (argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
            String arg = arguments[argumentIndex];

            if ("-d".equals(arg)) {
                // Without -d, outDir stays null and getFile resolves every output relative to the
                // working directory.
                outDir = new File(arguments[++argumentIndex]);
            }
            else if ("-home".equals(arg)) {
                BootstrapProperties.getInstance().setProperty("indepth.j2ee.home",
                        new File(arguments[++argumentIndex]).getAbsolutePath());
            }
            else if ("-server".equals(arg)) {
                BootstrapProperties.getInstance().setProperty("indepth.j2ee.server",
                        new File(arguments[++argumentIndex]).getAbsolutePath());
            }
            else if ("-v".equals(arg)) {
                BootstrapProperties.getInstance().setProperty("indepth.j2ee.verbose", "true");
            }
            else {
                break;
            }
        }       

        for (;argumentIndex < argumentCount; argumentIndex++) {
            sources.add(arguments[argumentIndex]);
        }

        // initialize properties
        new HashMap();

        ConfigManager.initializeConfiguration();

        // initialize instrumentation: the planner-based instrumenter becomes the one Instrumenter.instrument uses
        Instrumenter.setUpInstance();

        // instrument each source
        for (Iterator i = sources.iterator(); i.hasNext();) {
            String source = (String)i.next();
            Context context = new Context();

            // instrument url/file
            instrument(source, context);
        }

        // exit
        System.exit(failed ? 1 : 0);
    }

    /**
     * Instrument the target specified by the fileNameOrURL.
     *
     * @param fileNameOrURL the path to a .class file, .jar file, or a JARs within a J2EE server.
     * @param context the current instrumenter context.
     */
    private void instrument(String fileNameOrURL, Context context) {
        try {
            // url?
            try {
                // A string with no known protocol fails URL parsing and falls through to the file
                // path branch. A URL source is written with no directory prefix.
                instrumentURL(null, new URL(fileNameOrURL), context);
                return;
            }
            catch (MalformedURLException e) {
                // not a URL, treat it as a file path
            }

            // .class file path or directory?
            File file = new File(fileNameOrURL);
            // A directory named without a trailing separator keeps its name as the output prefix.
            // "classes" writes to outDir/classes/..., while "classes/" writes its contents
            // straight into outDir.
            String prefix = "";
            if (file.isDirectory()) {
                prefix = file.getName();
                if (fileNameOrURL.endsWith("/") || fileNameOrURL.endsWith("\\")) {
                    prefix = "";
                }
            }
            instrumentFile(prefix, file, context);
            return;
        }
        catch (IOException e) {
            // Only I/O errors reaching this point mark the run as failed. The jar and class
            // handlers below catch everything themselves and only print it.
            e.printStackTrace();
            failed = true;
        }
    }

    /**
     * Instrument the target specified by the url.
     *
     * @param prefix the name of a directory the file may reside in.
     * @param url the path to a .class file, .jar file, or a JARs within a J2EE server.
     * @param context the current instrumenter context.
     *
     * @throws IOException if an input or output error occurs whilst instrumenting the target.
     */
    private void instrumentURL(String prefix, URL url, Context context) throws IOException {
        // Buffered so that getFileMagic can mark and reset, and the content is then read again
        // from its first byte.
        BufferedInputStream bin = null;
        try {
            // open input stream
            bin = getBufferedInputStream(url.openStream(), 1024);

            // get the file magic
            FileMagic fileMagic = getFileMagic(bin);

            // process accordingly
            if (MAGIC_JAR.equals(fileMagic)) {
                instrumentJAR(prefix, getFile(url), bin, context);
            }
            else {
                instrumentClassOrBinary(prefix, getFile(url), bin, null, context);
            }
        }
        finally {
            close(bin);
        }
    }

    /**
     * Get the file name from the URL.
     *
     * @param url the url to get the filename from.
     * @return the file name from the URL.
     */
    private String getFile(URL url) {
        // Keeps only the last path segment, without a query. For example, "/lib/app.jar?v=2" gives
        // "app.jar".
        String file = url.getFile();
        file = file.substring(file.lastIndexOf("/") + 1);
        int indexOfQuery = file.indexOf("?");
        if (indexOfQuery >= 0) {
            file = file.substring(0, indexOfQuery);
        }
        return file;
    }

    /**
     * Instrument the target specified by the fileName which is located within the directory prefix.
     *
     * @param prefix the name of a directory the file may reside in.
     * @param file the path to a .class file, .jar file, or a JARs within a J2EE server.
     * @param context the current instrumenter context.
     *
     * @throws IOException if an input or output error occurs whilst instrumenting the target.
     */
    private void instrumentFile(String prefix, File file, Context context) throws IOException {
        if (file.isDirectory()) {
            instrumentDir(prefix, file, context);
        }
        else {
            InputStream     in   = null;
            BufferedInputStream bin  = null;

            try {
                in  = new FileInputStream(file);
                bin = getBufferedInputStream(in, 1024);

                FileMagic fileMagic = getFileMagic(bin);

                // Class files may be written back in place, because instrumentByteCode reads the
                // whole class before the output file is opened. getFile here also creates missing
                // output directories, even when nothing is written.
                if (!MAGIC_CLASS.equals(fileMagic)
                        && getFile(outDir, prefix, file.getName()).getCanonicalFile().equals(file.getCanonicalFile())) {
                    // A resource copied onto itself stays as it is; a jar cannot be rewritten while it is read.
                    if (MAGIC_JAR.equals(fileMagic)) {
                        System.err.println("Output file is the same as input file: " + file);
                        failed = true;
                    }
                    return;
                }

                if (MAGIC_JAR.equals(fileMagic)) {
                    instrumentJAR(prefix, file.getName(), bin, context);
                }
                else {
                    instrumentClassOrBinary(prefix, file.getName(), bin, null, context);
                }
            }
            finally {
                close(in);
            }
        }
    }

    /**
     * Instrument the target specified by the directory which is in portioned in the prefix.
     * and is located within the directory prefix.
     *
     * @param prefix the name of a directory the file may reside in.
     * @param dir the path to a directory that contains .class file and/or .jar file.
     * @param context the current instrumenter context.
     *
     * @throws IOException if an input or output error occurs whilst instrumenting the target.
     */
    private void instrumentDir(String prefix, File dir, Context context) throws IOException {
        // listFiles returns null when the directory cannot be read; that case is treated as empty.
        File[] files = dir.listFiles();
        int    fileCount = (files != null) ? files.length : 0;
        File   file;

        for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
            file = files[fileIndex];
            if (file.isDirectory()) {
                // Nested directories extend the prefix with the platform separator. For example,
                // prefix "classes" and directory "a" give "classes/a" on a Unix-style system.
                String nprefix = file.getName();
                if ((prefix != null) && !prefix.equals("")) {
                    nprefix = (new StringBuffer()).append(prefix).append(File.separator).append(nprefix).toString();
                }
                instrumentDir(nprefix, file, context);
            }
            else {
                instrumentFile(prefix, file, context);
            }
        }
    }

    /**
     * Instrument the JAR (or WAR) file specified by the fileName within the directory portion prefix.
     *
     * @param prefix the name of a directory the jar file may reside in.
     * @param file the path to a .jar file, or a .war within a J2EE server.
     * @param in the input stream of the JAR.
     * @param context the current instrumenter context.
     */
    private void instrumentJAR(String prefix, String file, InputStream in, Context context) {
        OutputStream fout  = null;
        OutputStream bfout = null;

        try {
            // The output jar is created at outDir/prefix/file before any input is read. Errors are
            // printed only, and failed is not set.
            File fileOut = getFile(outDir, prefix, file);
            fout  = new FileOutputStream(fileOut);
            bfout = new BufferedOutputStream(fout, BUFFER_SIZE);

            instrumentJAR(prefix, file, in, bfout, context);
        }
        catch (Throwable t) {
            // this is a catch-all to avoid terminating programs
            t.printStackTrace();
        }
        finally {
            // Closing the buffer flushes into fout and closes it. The second close covers a
            // failure before bfout was created.
            close(bfout);
            close(fout);
        }
    }

    /**
     * Instrument the JAR (or WAR) file specified by the file within the directory portion prefix.
     *
     * @param prefix the name of a directory the jar file may reside in.
     * @param file the path to a .jar file, or a .war within a J2EE server.
     * @param in the input stream of the JAR.
     * @param out the output stream of the JAR to output the instrumented jar to.
     * @param context the current instrumenter context.
     */
    private void instrumentJAR(final String prefix, final String file, InputStream in, OutputStream out, final Context context) {
        JarInputStream  jin  = null;
        JarOutputStream jout = null;

        try {
            // Closing jin must not close the caller's stream. The caller owns it, and for a nested
            // jar it is the entry stream of the enclosing archive.
            jin  = new JarInputStream(new FilterInputStream(in) { public void close() {} });
            // Closing jout writes this jar's central directory, but the underlying stream must
            // stay open. The caller, for example an outer jar, still writes later entries to it.
            jout = new JarOutputStream(new FilterOutputStream(out) { public void close() {} });

            // JarInputStream reads the manifest up front and getNextEntry does not return it. It
            // has to be written explicitly as the first entry, or the output jar would lose it.
            Manifest manifest = jin.getManifest();
            if (manifest != null) {
                jout.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
                manifest.write(jout);
                jout.closeEntry();
            }

            instrument(prefix, file, jin, jout, context);
        }
        catch (Throwable t) {
            // this is a catch-all to avoid terminating programs
            t.printStackTrace();
        }
        finally {
            close(jout);
            close(jin);
        }
    }

    /**
     * Instrument the JAR (or WAR) file specified by the fileName within the directory portion prefix.
     *
     * @param prefix the name of a directory the jar file may reside in.
     * @param file the path to a .jar file, or a .war within a J2EE server.
     * @param in the input stream of the JAR.
     * @param out the output stream of the JAR to output the instrumented jar to.
     * @param context the current instrumenter context.
     *
     * @throws IOException if an input or output error occurs whilst instrumenting the target.
     */
    private void instrument(String prefix, String file, JarInputStream in, JarOutputStream out, Context context) throws IOException {
        ZipEntry        entry   = null;
        // Shared by every entry so that nothing below can close the jar stream itself. Each entry
        // ends at in.closeEntry instead.
        InputStream protectedIn = new FilterInputStream(in) { public void close() {} };

        while ((entry = in.getNextEntry()) != null) {
            // Only the name is carried over. Size, CRC and compressed size are left for the output
            // stream to compute, since instrumented classes and rebuilt nested jars change length.
            out.putNextEntry(new ZipEntry(entry.getName()));

            String name = entry.getName();
            // Splits the name at the last separator. "WEB-INF/classes/a/B.class" gives prefix
            // "WEB-INF/classes/a" and name "B.class". A directory entry such as "a/b/" gives an
            // empty name and no bytes, so it is written as an empty entry. The incoming prefix is
            // replaced for every entry.
            int    indexOfSeparator = Math.max(name.lastIndexOf("/"), name.lastIndexOf("\\"));
            if (indexOfSeparator < 0) {
                prefix = "";
            }
            else {
                prefix = name.substring(0, indexOfSeparator);
            }
            name = name.substring(indexOfSeparator + 1);

            instrumentClassOrBinary(prefix, name, protectedIn, out, context);

            in.closeEntry();
            out.closeEntry();
        }
    }

    /**
     * Instrument the class or binary file specified by the fileName within the directory portion prefix.
     *
     * @param prefix the name of a directory the file may reside in.
     * @param file the name of the file.
     * @param in the input stream of the file content.
     * @param out the output stream to write to, or null to write to a file in the output directory.
     * @param context the current instrumenter context.
     *
     * @throws IOException if an input or output error occurs whilst instrumenting the target.
     */
    private void instrumentClassOrBinary(String prefix, String file, InputStream in, OutputStream out, Context context) throws IOException {
        // setup the output stream
        BufferedOutputStream bout = null;
        FileOutputStream     fout = null;

        try {
            // buffer input stream
            BufferedInputStream bin = getBufferedInputStream(in, 1024);

            // get the file magic
            FileMagic fileMagic = getFileMagic(bin);

            // instrument accordingly
            if (MAGIC_CLASS.equals(fileMagic)) {
                String xname = file;
                if ((prefix != null) && !prefix.equals("")) {
                    xname = (new StringBuffer()).append(prefix).append("/").append(xname).toString();
                }

                byte[] byteCode = instrumentByteCode(xname, bin, context);

                // With no caller stream this is a top-level class file. Its output file is opened
                // only after the whole class has been read and instrumented.
                File file_out = null;
                if (out == null) {
                    file_out = getFile(outDir, prefix, file);
                    fout = new FileOutputStream(file_out);
                    bout = new BufferedOutputStream(fout, BUFFER_SIZE);
                    out = bout;
                }

                out.write(byteCode);
            }
            else if (MAGIC_JAR.equals(fileMagic)) {
                // Only jar entries reach this branch, because top-level jars are sent to
                // instrumentJAR earlier. The nested jar is rebuilt into the current entry of out.
                instrumentJAR(prefix, file, bin, out, context);
            }
            else {
                if (out == null) {
                    File file_out = getFile(outDir, prefix, file);
                    File parent   = file_out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    fout = new FileOutputStream(file_out);
                    bout = new BufferedOutputStream(fout, BUFFER_SIZE);
                    out = bout;
                }

                // copy other resources
                int count;
                // buffer is non-null here, because getFileMagic has already allocated at least 256
                // bytes.
                while ((count = bin.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        }
        catch (Throwable t) {
            // this is a catch-all to avoid terminating programs
            t.printStackTrace();
        }
        finally {
            // Only streams opened here are closed. A passed-in out belongs to the caller and stays
            // open for the next entry.
            close(bout);
            close(fout);
        }
    }

    /**
     * Returns the stream itself when it is already buffered. A stream peeked with mark/reset is
     * therefore passed on as the same object, not wrapped in a second buffer.
     */
    private BufferedInputStream getBufferedInputStream(InputStream in, int bufferCapacity) {
        return (in instanceof BufferedInputStream) ? (BufferedInputStream)in : new BufferedInputStream(in, bufferCapacity);
    }

    private byte[] instrumentByteCode(String name, InputStream in, Context context) throws IOException {
        int length   = 0;
        int capacity = buffer.length;
        int count;

        // read in the byte code entirely
        while (true) {
            // getBuffer(length, 1024) guarantees at least 1024 free bytes after the data read so
            // far and keeps those bytes when it grows, so read never gets a zero length. The local
            // shadows the field but is the same array, which the copy below relies on.
            byte[] buffer = getBuffer(length, 1024);
            if ((count = in.read(buffer, length, buffer.length - length)) <= 0) {
                break;
            }
            length += count;
        }

        // trim the byte array
        byte[] byteCode = new byte[length];
        System.arraycopy(this.buffer, 0, byteCode, 0, length);

        // instrument byte code
        try {
            // The class name comes from the parsed bytes, not from the path or the entry name.
            String guessedClassName = new ClassParser(new ByteArrayInputStream(byteCode), "").parse().getClassName();
            byte[] instrumentedByteCode = Instrumenter.instrument(guessedClassName, byteCode, 0, byteCode.length);

            byteCode = instrumentedByteCode;
        }
        catch (Throwable t) {
            // this is a catch-all to avoid terminating programs
            t.printStackTrace();
        }

        // return instrumented byte code (or original if an error occurs)
        return byteCode;
    }

    /**
     * Get the file specified by the fileName within the directory prefix.
     *
     * @param dir the directory the file is within.
     * @param prefix the name of a directory the file should reside in (e.g. WEB-INF/CLASSES).
     * @param fileName the name of the file.
     */
    private File getFile(File dir, String prefix, String fileName) {
        // Creates missing parent directories as a side effect. For example, outDir "out", prefix
        // "a/b" and name "C.class" give out/a/b/C.class.
        if ((prefix != null) && !prefix.equals("")) {
            dir = new File(dir, prefix);
        }
        File file  = new File(dir, fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /**
     * Return the file magic of the content.
     *
     * @param in the input stream of the content to obtain the file magic from.
     */
    private FileMagic getFileMagic(BufferedInputStream in) throws IOException {
        // mark has to precede the read and cover all 256 bytes so that reset rewinds to the first
        // byte. For empty input count is -1, nothing matches, and the result is
        // MAGIC_UNRECOGNIZED.
        byte[] buffer = getBuffer(256);
        in.mark(256);
        int count = in.read(buffer, 0, 256);
        in.reset();
        if (MAGIC_CLASS.matches(buffer, 0, count)) {
            return MAGIC_CLASS;
        }
        else if (MAGIC_JAR.matches(buffer, 0, count)) {
            return MAGIC_JAR;
        }
        else {
            return MAGIC_UNRECOGNIZED;
        }
    }

    /**
     * Returns a minimum size buffer. If the current buffer is smaller than the size provided, then a
     * new buffer of an increased size is allocated and written to the internal state.
     *
     * @param size the minimum size of the buffer required.
     * @return a byte array with a minimum size of that is passed into the size parameter.
     */
    private byte[] getBuffer(int size) {
        return getBuffer(0, size);
    }

    /**
     * Returns a minimum size buffer. If the current buffer is smaller than offset plus size, then a
     * new buffer of an increased size is allocated, the current content is copied into it and it is
     * written to the internal state.
     *
     * @param offset the offset from which space is required.
     * @param size the number of bytes required after the offset.
     * @return a byte array with a minimum size of offset plus size.
     */
    private byte[] getBuffer(int offset, int size) {
        int length = offset + size;
        int capacity = (buffer != null) ? buffer.length : 0;
        int ncapacity = capacity;

        // double (plus one) until large enough
        while (ncapacity < length) {
            // Worked example: from an empty buffer, a request for 256 grows 0, 1, 3, 7, ..., 255,
            // 511, giving 511 bytes. A later request for 1024 grows 511 to 1023 and then to 2047.
            ncapacity = (ncapacity << 1) + 1;
        }

        // Create bigger buffer and update buffer reference.
        if (ncapacity > capacity) {
            byte[] nbuffer = new byte[ncapacity];
            if (capacity > 0) {
                // Existing content is kept, because instrumentByteCode grows the buffer partway
                // through a read and still needs the bytes already read.
                System.arraycopy(buffer, 0, nbuffer, 0, capacity);
            }
            buffer = nbuffer;
        }

        // return buffer
        return buffer;
    }

    /**
     * Close the input stream.
     *
     * @param in the input stream to be closed.
     */
    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Close the output stream.
     *
     * @param out the output stream to be closed.
     */
    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Holds no state; a fresh one is created for each source.
     */
    private static class Context {
    }

    /**
     * Stores the file magic/header for files instrumented.
     */
    private static class FileMagic {

        // Member:
        private String  id;
        private byte[] header;

        // Constructors:
        FileMagic(String id) {
            this.id = id;
        }

        FileMagic(String id, byte[] header) {
            this.id = id;
            this.header = header;
        }

        // Public Methods:
        public boolean equals(Object that) {
            if (that instanceof FileMagic) {
                return equals((FileMagic)that);
            }
            return super.equals(that);
        }

        /**
         * Equality compares the id alone; the header plays no part.
         */
        public boolean equals(FileMagic that) {
            if (that == this) {
                return true;
            }
            if (that == null) {
                return false;
            }
            return this.id.equals(that.id);
        }

        /**
         * True when b holds the whole header starting at offset; bytes past the header are
         * ignored. A null header, as in MAGIC_UNRECOGNIZED, or fewer bytes than the header never
         * match.
         */
        public boolean matches(byte[] b, int offset, int length) {
            if ((header == null) || (length < header.length)) {
                return false;
            }
            for (int hoffset = 0; (length-- > 0) && (hoffset < header.length);) {
                if (b[offset++] != header[hoffset++]) {
                    return false;
                }
            }
            return true;
        }

        public String toString() {
            return id;
        }

    }

    /** Buffer size. */
    public static final int          BUFFER_SIZE      = 1024 * 1024;

    // File Magic
    private static final FileMagic   MAGIC_UNRECOGNIZED = new FileMagic("MAGIC_UNRECOGNIZED");
    /**
     * 0xCAFEBABE, the class file magic number.
     */
    private static final FileMagic   MAGIC_CLASS        = new FileMagic("MAGIC_CLASS", new byte[] { (byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe });
    /**
     * The zip local file header signature "PK\3\4", so any zip-format archive, such as a war,
     * counts as a jar.
     */
    private static final FileMagic   MAGIC_JAR          = new FileMagic("MAGIC_JAR", new byte[] { (byte)80, (byte)75, (byte)3, (byte)4 });

    // Members
    private File                     outDir     = null;
    /**
     * Set by top-level I/O errors and by a jar whose output path is its own input. It decides the
     * exit status.
     */
    private boolean                  failed     = false;
    /**
     * Scratch buffer shared by every file and entry and grown by getBuffer, so one instance can
     * handle only one file at a time.
     */
    private  byte[]                  buffer     = null;

}
