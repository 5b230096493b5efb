package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;

/**
 * An option with no special handling, kept as its raw arguments.
 */
public class StandardOption
    extends AbstractOption {


    /**
     * The option parser.
     */
    public final static OptionParser OPTION_PARSER = new OptionParserImpl();


    /**
     * Creates a new StandardOption.
     *
     * @param arguments
     *          the arguments; or null for none.
     */
    public StandardOption(String[] arguments) {
        super();
        // The array is cloned, so changes the caller makes to its own array do not reach this
        // option.
        this.arguments = (arguments == null) ? null : arguments.clone();
    }


    /**
     * Creates a new StandardOption.
     *
     * @param argument
     *          the argument; assumed not null.
     */
    public StandardOption(String argument) {
        super();
        this.arguments = new String[] {argument};
    }


    /**
     * Answers the number of arguments.
     * 
     * @return
     *          the number of arguments.
     */
    public int getArgumentCount() {
        // A null argument array counts as zero arguments.
        return (arguments != null) ? arguments.length : 0;
    }
   
 
    /**
     * Answers the indexed argument.
     * 
     * @param index
     *          the index of the argument to get.
     * @return
     *          the indexed argument; not null.
     */
    public String getArgument(int index) {
        return arguments[index];
    }


    /**
     * Sets the indexed argument.
     * 
     * @param index
     *          the index of the argument to set.
     * @param argument
     *          the argument to set; assumed not null.
     */
    public void setArgument(int index, String argument) {
        arguments[index] = argument;
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.Option#toArguments() */
    public String[] toArguments() {
        // Returns the internal array itself, so changing it changes this option. It may also be
        // null.
        return arguments;
    }


    /**
     * The option arguments.
     */
    private final String[] arguments;


    private final static class OptionParserImpl
        implements OptionParser {

        /**
         * Creates a new StandardOption.OptionParserImpl.
         */
        OptionParserImpl() {
            super();
        }

        /* (non-Javadoc)
         * @see com.sydalia.javaperf.apl.plugin.java.OptionParser
         *      #parseOption(com.sydalia.javaperf.apl.plugin.command.ArgumentCursor) */
        public Option parseOption(ArgumentCursor argumentCursor) {
            Option option = null;
            // Accepts any single argument, so this parser is meant to be used last.
            String[] arguments = argumentCursor.get(1);
            if (arguments != null) {
                option = new StandardOption(arguments);
            }
            return option;
        }
    }
}
