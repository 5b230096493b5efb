package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.java.Option;
import com.sydalia.javaperf.apl.plugin.java.StandardOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Maintains the command-line arguments of an option for the Java builder.
 *
 */
public class OptionBuilder {
   /**
    * Constructs an OptionBuilder object
    */
   protected OptionBuilder() {
      // No argument array: get, set and a slot write would fail until a subclass supplies one.
      this((String[]) null);
   }

   /**
    * Constructs an OptionBuilder object for the given option
    * 
    * @param option The option to be modified
    */
   public OptionBuilder(Option option) {
      this(option.toArguments());
   }

   /**
    * Constructs an OptionBuilder object for the given option arguments
    * 
    * @param arguments The option arguments to be modified
    */
   public OptionBuilder(String[] arguments) {
      // The array is cloned so the caller's array is never changed by set().
      if (arguments != null) arguments = arguments.clone();
      this.arguments = arguments;
   }

   /**
    * Returns true if the option builder represents an option marked for removal
    * 
    * @return The result
    */
   public boolean isMarkedForRemoval() {
      return markedForRemoval;
   }

   /**
    * Sets the flag for option removal
    * 
    * @param markedForRemoval The value of the flag for option removal
    */
   public void setMarkedForRemoval(boolean markedForRemoval) {
      this.markedForRemoval = markedForRemoval;
   }

   /**
    * Returns the command-line argument count of the option
    */
   public int getArgumentCount() {
      return arguments != null ? arguments.length : 0;
   }

   /**
    * Returns the command-line argument at the given position
    * 
    * @param index The position of the line argument
    */
   public String get(int index) {
      // Throws if the index is out of range or the array is null.
      return arguments[index];
   }

   /**
    * Sets the command-line argument at the given position
    * 
    * @param index The position of the line argument
    * @param argument The line argument
    */
   public void set(int index, String argument) {
      arguments[index] = argument;
   }

   /**
    * Converts this option builder into values for the command-line arguments
    * 
    * @return The command-line arguments
    */
   public String[] toArguments() {
      // Flattens the arguments of every non-null option into one array, in order. No options gives
      // an empty array.
      List arguments = new LinkedList();
      List options = createOptions();
      if (null != options) {
         for (Iterator i = options.iterator(); i.hasNext();) {
            Option option = (Option) i.next();
            if (null != option) {
               arguments.addAll(Arrays.asList(option.toArguments()));
            }
         }
      }
      return (String[]) arguments.toArray(new String[0]);
   }

   /**
    * This method may be overridden to update the underlying String[] array
    */
   protected void updateOptionBuilder() {
      // to be overridden by subclasses
   }

   /**
    * Creates a list of Options for this OptionBuilder 
    * 
    * @return The list of Options
    */
   public List createOptions() {
      // Refreshes the argument array before it is wrapped in an option, so derived values are
      // current.
      updateOptionBuilder();      
      List options = new ArrayList(1);
      options.add(new StandardOption(arguments));      
      return options;
   }

   private String[] arguments;
   private boolean markedForRemoval;
}
