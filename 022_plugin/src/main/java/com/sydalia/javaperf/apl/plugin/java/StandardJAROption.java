/*
 * Models the JVM's -jar option. Its parser accepts only the exact flag and takes it together with
 * the following file argument, and toArguments gives back that same flag and file. The main class
 * name is read lazily from the Main-Class attribute of the JAR's manifest and kept in a field.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class StandardJAROption
    extends AbstractOption
    implements JAROption {


    /**
     * The option parser.
     */
    public final static OptionParser OPTION_PARSER = new OptionParserImpl();


    /**
     * Creates a new StandardJAROption.
     *
     * @param arguments
     *          the arguments; assumed not null.
     */
    public StandardJAROption(String[] arguments) {
        super();
        // The flag text is kept as parsed, and arguments[1] is the JAR path. The array must hold
        // at least two entries, which the parser's get(2) provides.
        flag = arguments[0];
        jarFileHandle = new FileHandle(arguments[1]);
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.JAROption#getJARFileHandle() */
    public FileHandle getJARFileHandle() {
        return jarFileHandle;
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.JAROption
     *      #setJARFileHandle(com.sydalia.javaperf.lib.io.FileHandle) */
    public void setJARFileHandle(FileHandle jarFileHandle) {
        this.jarFileHandle = jarFileHandle;
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.JAROption#getMainClassName() */
    public String getMainClassName() {
        // The cached name is returned only once it is non-null. If a read failed or the manifest
        // had no Main-Class, the field stays null and every later call opens the JAR again.
        if (mainClassName != null) {
            return mainClassName;
        }
        JarFile jarFile = null;
        // Any Throwable is logged as a warning and swallowed, so callers get null rather than an
        // exception. This includes a JAR without a manifest, where getManifest returns null and
        // the next line throws.
        try {
            jarFile = new JarFile(jarFileHandle);
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            mainClassName = attributes.getValue(Attributes.Name.MAIN_CLASS);
            Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "data", new Object[] {"mainClassName", mainClassName});
        }
        catch (Throwable t) {
            Trace.getInstance(getClass()).log(TraceLevel.WARNING, this, "error.file.couldNotClose", t, jarFileHandle);
        }
        finally {
            // Closing happens in finally so the JAR is released whether or not the read succeeded.
            // A failure to close is only logged, and the name already read is still returned.
            if (jarFile != null) {
                try {
                    jarFile.close();
                }
                catch (IOException e) {
                    Trace.getInstance(getClass()).log(TraceLevel.WARNING, this, "error.file.couldNotClose", e, jarFileHandle);
                }
            }
        }
        return mainClassName;
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.Option#toArguments() */
    public String[] toArguments() {
        // This answers the flag and the JAR path. The handle is passed to the JarFile constructor,
        // so it is a File, and its toString is that path.
        return new String[] {flag, jarFileHandle.toString()};
    }


    private final String flag;

    private FileHandle jarFileHandle;

    private String mainClassName;


    private final static class OptionParserImpl
        implements OptionParser {

        /**
         * Creates a new StandardJAROption.OptionParserImpl.
         */
        OptionParserImpl() {
            super();
        }


        /* (non-Javadoc)
         * @see com.sydalia.javaperf.apl.plugin.java.OptionParser
         *      #parseOption(com.sydalia.javaperf.apl.plugin.command.ArgumentCursor) */
        public Option parseOption(ArgumentCursor argumentCursor) {
            Option option = null;
            String argument = argumentCursor.peek(0);
            // When fewer than two arguments remain, get(2) answers null, and the parser then
            // returns null, leaving the cursor for other parsers.
            if ("-jar".equals(argument)) {
                String[] arguments = argumentCursor.get(2);
                if (arguments != null) {
                    option = new StandardJAROption(arguments);
                }
            }
            return option;
        }
    }
}
