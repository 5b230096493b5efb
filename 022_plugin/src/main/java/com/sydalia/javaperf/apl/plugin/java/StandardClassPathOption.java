package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;
import com.sydalia.javaperf.apl.plugin.command.Path;

/**
 * Handles -cp or -classpath followed by a path. The flag is kept exactly as it was given.
 */
public class StandardClassPathOption
    extends AbstractOption
    implements PathOption {


    /**
     * The option parser.
     */
    public final static OptionParser OPTION_PARSER = new OptionParserImpl();


    /**
     * Creates a new StandardClassPathOption.
     *
     * @param arguments
     *          the option arguments; assumed not null and of length two.
     */
    public StandardClassPathOption(String[] arguments) {
        super();
        flag = arguments[0];
        // The cursor always gives the two arguments here: the flag, then the path.
        path = new Path(arguments[1]);
    }


    /**
     * Creates a new StandardClassPathOption.
     *
     * @param value
     *          the value of the classpath option; assumed not null.
     */
    public StandardClassPathOption(String value) {
        super();
        flag = "-classpath";
        path = new Path(value);
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.PathOption#getPath() */
    public Path getPath() {
        // Returns a new Path, so changes made to the result do not affect this option.
        return new Path(path.toPath());
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.PathOption#setPath(com.sydalia.javaperf.apl.plugin.command.Path) */
    public void setPath(Path path) {
        // The path is cleared and refilled in place because the field is final. Passing null
        // leaves an empty path.
        this.path.clear();
        if (path != null) {
            this.path.add(path);
        }
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.Option#toArguments() */
    public String[] toArguments() {
        return new String[] {flag, path.toPath()};
    }


    private final String flag;

    private final Path path;


    private final static class OptionParserImpl
        implements OptionParser {

        OptionParserImpl() {
            super();
        }

        /* (non-Javadoc)
         * @see com.sydalia.javaperf.apl.plugin.java.OptionParser
         *      #parseOption(com.sydalia.javaperf.apl.plugin.command.ArgumentCursor) */
        public Option parseOption(ArgumentCursor argumentCursor) {
            Option option = null;
            String argument = argumentCursor.peek(0);
            if ("-cp".equals(argument) || "-classpath".equals(argument)) {
                // Takes the flag and its value together. If the value is missing, no option is
                // made and parsing falls through to the next parser.
                String[] arguments = argumentCursor.get(2);
                if (arguments != null) {
                    option = new StandardClassPathOption(arguments);
                }
            }
            return option;
        }
    }
}
