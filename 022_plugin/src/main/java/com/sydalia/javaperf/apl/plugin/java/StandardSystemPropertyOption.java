package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;

public class StandardSystemPropertyOption
    extends AbstractOption
    implements SystemPropertyOption {
    

    /**
     * The option parser.
     */
    public final static OptionParser OPTION_PARSER = new OptionParserImpl();
    
    
    /**
     * Creates a new StandardSystemPropertyOption.
     *
     * @param arguments
     *          the arguments; assumed not null.
     */
    public StandardSystemPropertyOption(String[] arguments) {
        super();
        String optionArgument = arguments[0];
        String name = null;
        String value = null;
        int equalityIndex = optionArgument.indexOf("=");
        if (equalityIndex < 0) {
            // Drops the leading "-D". For example, "-Dfoo" gives name "foo" and no value.
            name = optionArgument.substring(2);
        }
        else {
            // Splits at the first "=". For example, "-Da=b=c" gives name "a" and value "b=c", and
            // "-Da=" gives an empty value, not null.
            name = optionArgument.substring(2, equalityIndex);
            value = optionArgument.substring(equalityIndex + 1);
        }
        this.name = name;
        this.value = value;
    }
    
    
    /**
     * Creates a new StandardSystemPropertyOption.
     *
     * @param name
     *          the property name; assumed not null.
     * @param value
     *          the property value or null if there is none.
     */
    public StandardSystemPropertyOption(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }
    

    /**
     * Answer the property name.
     *
     * @return
     *          the property name; not null.
     */
    public String getName() {
        return name;
    }
    

    /**
     * Answers the property value.
     *
     * @return
     *          the property value or null if there is none.
     */
    public String getValue() {
        return value;
    }


    /**
     * Sets the property value.
     *
     * @param value
     *          the property value or null to clear it.
     */
    public void setValue(String value) {
        this.value = value;
    }


    /**
     * @inheritDoc
     */
    public String[] toArguments() {
        StringBuffer argument = new StringBuffer("-D");
        argument.append(name);
        // A null value gives "-Dname" with no "=", the same form the parser reads back as having
        // no value.
        if (value != null) {
            argument.append("=");
            argument.append(value);
        }
        return new String[] {String.valueOf(argument)};
    }
    
    
    private final String name;
    
    private String value;
    
    
    private final static class OptionParserImpl
        implements OptionParser {

        /**
         * Creates a new StandardSystemPropertyOption.OptionParserImpl.
         */
        OptionParserImpl() {
            super();
        }
        
        /**
         * @inheritDoc
         */
        public Option parseOption(ArgumentCursor argumentCursor) {
            Option option = null;
            String argument = argumentCursor.peek(0);
            // Only a single argument starting with "-D" is accepted. The property is written in
            // one argument, not split across two.
            if ((argument != null) && argument.startsWith("-D")) {
                String[] arguments = argumentCursor.get(1);
                if (arguments != null) {
                    option = new StandardSystemPropertyOption(arguments);
                }
            }
            return option;
        }
    }
}
