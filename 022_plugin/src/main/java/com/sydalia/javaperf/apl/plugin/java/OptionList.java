package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An ordered list of java command-line options. Its order is the order the arguments are produced
 * in.
 */
public class OptionList {


    /**
     * Creates a new OptionList.
     */
    public OptionList() {
        super();
    }


    /**
     * Creates a new OptionList.
     * 
     * @param argumentCursor
     *          the argument cursor; assumed not null.
     * @param optionParser
     *          the option parser; assumed not null.
     */
    public OptionList(ArgumentCursor argumentCursor, OptionParser optionParser) {
        super();
        String argument;
        // Parsing stops at the first argument that is null, does not start with "-", or is "-jar".
        // This leaves the main class or jar for the caller to handle.
        while (((null != (argument = argumentCursor.peek(0))) && (!"-jar".equals(argument))) && argument.startsWith("-")) {
            Option option = optionParser.parseOption(argumentCursor);
            // If the parser cannot handle the argument, the list ends there and the cursor stays
            // where it was.
            if (option == null) {
                break;
            }
            options.add(option);
        }
    }
    
    
    /**
     * Creates a new OptionList.
     * 
     * @param that
     *          the option list to copy; assumed not null.
     */
    public OptionList(OptionList that) {
        super();
        Iterator optionIterator = that.iterator();
        while (optionIterator.hasNext()) {
            Option option = (Option)optionIterator.next();
            // Each option is cloned, so the new list does not share option objects with that.
            options.add(option.cloneOption());
        }
    }


    /**
     * Answers the number of options.
     * 
     * @return
     *          the number of options.
     */
    public int getOptionCount() {
        return options.size();
    }


    /**
     *  Answers an iterator over the options.
     *  
     *  @return
     *          an iterator over the options; not null.
     */
    public Iterator iterator() {
        return options.iterator();
    }


    /**
     * Answers the indexed option.
     * 
     * @param index
     *          the index of the option to get.
     * @return
     *          the indexed option.
     */
    public Option get(int index) {
        return (Option)options.get(index);
    }


    /**
     * Answers the first option of the given type.
     * 
     * @param type
     *          the type of option to get; assumed not null.
     * @return
     *          the first option of the given type or null if there is none.
     */
   public Option get(Class type) {
        Option found = null;
        Iterator optionIterator = options.iterator();
        while ((found == null) && optionIterator.hasNext()) {
            Option option = (Option)optionIterator.next();
            if (type.isAssignableFrom(option.getClass())) {
                found = option;
            }
        }
        return found;
    }


   /**
    * Sets the indexed option.
    * 
    * @param index
    *          the index of the option to set.
    * @param option
    *          the option to set; assumed not null.
    */
    public void set(int index, Option option) {
        options.set(index, option);
    }


    /**
     * Removes the indexed option.
     *
     * @param index
     *          the index of the option to remove.
     * @return
     *          the indexed option.
     */
    public Option remove(int index) {
        return (Option)options.remove(index);
    }


    /**
     * Clears all options.
     */
    public void clear() {
        options.clear();
    }


    /**
     * Adds the given option.
     * 
     * @param option
     *          the option to add; assumed not null.
     */
    public void add(Option option) {
        options.add(option);
    }


    /**
     * Adds the given options.
     * 
     * @param optionList
     *          the option list to add; assumed not null.
     */
    public void add(OptionList optionList) {
        // Unlike the copy constructor, this adds the same option objects without cloning them, so
        // both lists then share them.
        options.addAll(optionList.options);
    }


    /**
     * Adds the given option at the specified index.
     * 
     * @param index
     *          the index at which to add the given option.
     * @param option
     *          the option to add; assumed not null.
     */
    public void add(int index, Option option) {
        options.add(index, option);
    }


    /**
     * Adds the given options at the specified index.
     * 
     * @param index
     *          the index at which to add the given option list.
     * @param optionList
     *          the option list to add; assumed not null.
     */
    public void add(int index, OptionList optionList) {
        options.addAll(index, optionList.options);
    }


    /**
     * Answers the arguments corresponding to this option list.
     *
     * @return
     *          the arguments corresponding to this option list; not null.
     */
    public String[] toArguments() {
        // Flattens every option into its arguments, one after another in list order.
        return (String[])toList().toArray(new String[0]);
    }
    
    
    /**
     * Converts the option list to a list of strings.
     * 
     * @return
     *          the option list as a list of strings; not null.
     */
    public List toList() {
        List arguments = new LinkedList();
        Iterator optionIterator = options.iterator();
        while (optionIterator.hasNext()) {
            Option option = (Option)optionIterator.next();
            arguments.addAll(Arrays.asList(option.toArguments()));
        }
        return arguments;
    }
    

    /* (non-Javadoc)
     * @see java.lang.Object#toString() */
    public String toString() {
        return toList().toString();
    }


    private final List options = new LinkedList();   
}
