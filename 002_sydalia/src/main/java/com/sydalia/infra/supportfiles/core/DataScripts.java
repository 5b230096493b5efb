package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Encapsulate all scripts that need to run on a server; a script is held once by its name.
 */
public class DataScripts
{
   private Hashtable<String, DataScript> m_scripts = new Hashtable<String, DataScript>();

   /**
    * Append the scripts listed under the element of the configuration mode.
    * @param settings the settings, or null.
    * @param configurationMode the mode whose list is read.
    * @param realMode the mode that runs, handed to each script.
    * @param server the server to run on.
    * @param instanceName the instance the scripts collect for, or null.
    */
   public void append(Element settings, Mode configurationMode, Mode realMode, Server server, String instanceName) throws PssInternalException
   {
      if (settings == null)
      {
         return;
      }
      Element list = settings.getChild(configurationMode.toString());
      if (list == null)
      {
         return;
      }
      // Every child of the mode's element is read as a script, whatever its name.
      Iterator<?> iter = list.getChildren().iterator();
      while (iter.hasNext())
      {
         DataScript script = new DataScript((Element)iter.next(), server, instanceName, realMode);
         // Keyed by id, so a later script with the same id replaces the earlier one.
         m_scripts.put(script.getId(), script);
      }
   }

   public void append(DataScripts scripts)
   {
      SupportUtil.addHashtable(m_scripts, scripts.m_scripts);
   }

   /**
    * Run all scripts side by side, each writing its output into the folder, and wait for all.
    * A script that fails writes its failure file; it does not stop the others.
    */
   public void invoke(String outputFolder, ServerHandler handler) throws PssInternalException
   {
      LinkedList<Thread> threads = new LinkedList<Thread>();
      for (DataScript script : m_scripts.values())
      {
         // One thread per script, all started before any is joined, so they run side by side.
         Thread thread = new Thread(new DataScriptThread(script, outputFolder), "support script " + script.getId());
         thread.start();
         threads.add(thread);
      }
      for (Thread thread : threads)
      {
         try
         {
            thread.join();
         }
         catch (InterruptedException e)
         {
            SupportLogger.fine(e, "interrupted while waiting for " + thread.getName());
            // Restores the interrupt flag and stops waiting; scripts still running carry on.
            Thread.currentThread().interrupt();
            return;
         }
      }
   }
}
