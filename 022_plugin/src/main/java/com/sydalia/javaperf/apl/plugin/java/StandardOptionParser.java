/*
 * Tries the classpath parser and then the system property parser, in the order they were added to
 * the cascading parent.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;

public class StandardOptionParser
    extends CascadingOptionParser {


    /**
     * Creates a new StandardOptionParser.
     */
    public StandardOptionParser() {
        super();
        add(StandardClassPathOption.OPTION_PARSER);
        add(StandardSystemPropertyOption.OPTION_PARSER);
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.CascadingOptionParser#parseOption(com.sydalia.javaperf.apl.plugin.command.ArgumentCursor) */
    public Option parseOption(ArgumentCursor argumentCursor) {
        // Anything the cascade rejects falls back to a one-argument StandardOption. So this parser
        // answers null only when get(1) does, for example when no arguments remain.
        Option option = super.parseOption(argumentCursor);
        if (option == null) {
            option = StandardOption.OPTION_PARSER.parseOption(argumentCursor);
        }
        return option;
    }
}
