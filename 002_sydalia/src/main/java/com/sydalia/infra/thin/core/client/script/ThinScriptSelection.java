/*
 * Asks the user to pick among options or to give values, either interactively on the console or
 * from command-line arguments. When any argument is given, the class never prompts, and selections
 * and values come from the Arguments object instead. Each selection is set up with
 * prepareSelection, filled with add, then resolved with querySelection, which in interactive mode
 * shows a 1-based numbered menu and maps the typed number back to the option at that position.
 * Console input is read as UTF-8 from standard input.
 */
package com.sydalia.infra.thin.core.client.script;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;

public class ThinScriptSelection
 {
   private Arguments m_arguments;
   private LineNumberReader m_reader;
   private String m_argument;
   private String m_message;
   private LinkedList<String> m_options;
   private LinkedList<String> m_descriptions;
   
   public ThinScriptSelection(String[] args) throws PssInternalException
    {
     m_arguments = new Arguments(args);
     try
      {
       m_reader = new LineNumberReader(new InputStreamReader(System.in,"UTF-8"));
      }
     catch (Exception e)
      {
       throw new InfraException(e,"failed creating reader");
      }
    }
   
   /**
    * This must precede add and querySelection, which use the lists created here; calling it again
    * discards the previous options.
    */
   public void prepareSelection(String argument,String message)
    {
     m_argument = argument;
     m_message = message;
     m_options = new LinkedList<>();
     m_descriptions = new LinkedList<>();
    }
   
   /**
    * Options and descriptions are kept in parallel lists, so the same index links an option to its
    * description.
    */
   public void add(String option,String description)
    {
     m_options.add(option);
     m_descriptions.add(description);
    }
   
   public String querySelection() throws PssInternalException
    {
     if (!isInteractive())
      {
        String result =  m_arguments.getArgument(m_argument,true);
        // Only an exact match of a registered option is accepted; otherwise the error lists every
        // option.
        if (m_options.contains(result)) 
         {
           return result;
         }
        LinkedList temp = m_options;
        EnhancedList<String> options = new EnhancedList<>(temp); 
        String optionsString = options.toNiceString();
        InfraException e = new InfraException(null,m_argument + " should be one of " + optionsString);
        throw e;
      }
     for (int i=0;i<m_descriptions.size();i++)
      {
       String description = m_descriptions.get(i);
       System.out.println((i + 1) + ": " + description);
      }     
     return getUserResponse();
    }
   
   private String getUserResponse() throws PssInternalException
    {
     while (true)
      {          
       System.out.print(m_message + " ==> "); 
       String selection = readLine();
       // End of input throws instead of prompting forever.
       if (selection==null)
        {
         throw new InfraException(null,"end of input reached before a selection was made");
        }
       int selectionId;
       try
        {
         selectionId = Integer.parseInt(selection);
        }
       catch (Exception e)
        {
         System.out.println("invalid selection");
         continue;
        }       
       // Example: with three options, input 2 returns the second option, while 0, 4 or non-numeric
       // text prints a message and prompts again.
       if ((selectionId>=1) && (selectionId<=m_descriptions.size()))
        {
         selectionId--; // convert back to a 0-based index
         String description = m_descriptions.get(selectionId);
         System.out.println("You have selected: " + description);
         String value = m_options.get(selectionId);
         return value;
        }
       System.out.println("select option between 1 and " + m_descriptions.size());
       continue;
      }
    }
   
   private String readLine() throws InfraException
    {
     try
      {  
       String result = m_reader.readLine();
       if (result!=null)
        {
         result=result.trim();
        }       
       return result;
      }
     catch (Exception e)
      {
       throw new InfraException(e,"failed reading result");
      }
    }
   
   public String queryArgument(String argument,String description) throws PssInternalException
    {
     if (!isInteractive())
      {
        return m_arguments.getArgument(argument,false);
      }
     System.out.print(description + " ==> ");
     String result=readLine();
     if (result!=null)
      {
       result=result.trim();
      }       
     return result;
    }
   
   public boolean isInteractive()
    {
     // Any argument at all, even one unrelated to the current query, switches every query to
     // non-interactive mode.
     if (m_arguments.getSize() > 0)
      {
       return false;
      }     
     return true;
    }
 }
