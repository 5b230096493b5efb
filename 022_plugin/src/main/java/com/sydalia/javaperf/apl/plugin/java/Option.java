package com.sydalia.javaperf.apl.plugin.java;

/**
 * One command-line option of a java launch, which can turn into one or more arguments.
 */
public interface Option
    extends Cloneable {


    /**
     * Answers a clone of this option.
     * 
     * @return
     *          a clone of this option; not null.
     */
    public Option cloneOption();

    
    /**
     * Answers the arguments corresponding to this option.
     *
     * @return
     *          the arguments corresponding to this option; not null.
     */
    public String[] toArguments();

}
