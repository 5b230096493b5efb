package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * Base class for TAC plug ins.
 * 
 */
public abstract class TACPlugIn extends AbstractPlugIn {

   /**
    * Get a reference to a TACPlugIn object.
    * 
    * @return A TACPlugIn object.
    */
   public static TACPlugIn getInstance() {
      PlugInManager mgr = PlugInManager.getInstance();

      // The cast fails with ClassCastException if another plug-in type is registered under this
      // key. The result is null if the manager returns null.
      return (TACPlugIn) mgr.getPlugIn("com.sydalia.javaperf.tac");
   }

   /**
    * Constructor for defining abstract class.
    */
   TACPlugIn() {
      // Package-private constructor for subclasses.
   }

}
