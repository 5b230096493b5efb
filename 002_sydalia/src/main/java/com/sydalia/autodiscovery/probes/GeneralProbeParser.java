/*
 * Splits a probe output string into START_SECTION … END_SECTION blocks and turns each block into a
 * GeneralProbeParam plus result text, all gathered into one GeneralProbeResult. parseProbeOutput
 * resets the per-call fields through init. It then alternates readNextSection, which cuts the next
 * block into m_currSectionStr and moves m_currIndexInResult, with parseSection, which reads that
 * block. Because the cursor and current section live in fields, one instance can run only one
 * parse at a time.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import java.util.HashMap;
import java.util.Map;

public class GeneralProbeParser implements ProbeParser
{
   private String m_probeResultStr;
   private GeneralProbeResult m_probeResult;

   private static final String RESULT = "RESULT" ;
   private static final String MSG_CODE = "MSG_CODE" ;

   /**
    * Search position for the next START_SECTION. After a match it is set just past the current
    * START_SECTION, and it becomes -1 once no complete section remains.
    */
   private int m_currIndexInResult;
   private String m_currSectionStr;

   public ProbeResult parseProbeOutput(final Object probeParams, final String probeResult)
   {
      init(probeResult) ;

      while (readNextSection())
      {
         parseSection() ;
      }

      return (m_probeResult) ;
   }

   private void init(final String probeResult)
   {
      m_probeResultStr = probeResult ;
      m_probeResult = new GeneralProbeResult() ;
      m_currIndexInResult = 0 ; // start at the very beginning...
      m_currSectionStr = null ;
   }

   // return true if a complete section was found
   private boolean readNextSection()
   {
      boolean sectionFound = false ;

      // The search starts at the cursor, so each call finds the START_SECTION after the previous
      // one, and END_SECTION is looked for only after that match.
      int startSectionIndex = m_probeResultStr.indexOf("START_SECTION", m_currIndexInResult) ;

      if (startSectionIndex >= 0) // found START_SECTION
      {
         int endSectionIndex = m_probeResultStr.indexOf("END_SECTION", startSectionIndex) ;

         if (endSectionIndex >= 0) // found END_SECTION
         {
            m_currIndexInResult = startSectionIndex + "START_SECTION".length();
            m_currSectionStr = m_probeResultStr.substring(startSectionIndex + "START_SECTION".length(), endSectionIndex).trim() ;
            sectionFound = true ;
         }
         else // END_SECTION not found after START_SECTION
         {
            // A START_SECTION with no END_SECTION after it ends the parse: the whole input is
            // logged, and sections already read stay in the result.
            ADLogger.focalLogger.log(Level.CONFIG, "1005107", new Object[]{m_probeResultStr}) ;

            m_currSectionStr = null;
            m_currIndexInResult = -1 ; // ends
         }
      }
      else
      {
         // no START_SECTION was found - do nothing
         m_currSectionStr = null;
         m_currIndexInResult = -1; // ends
      }

      return (sectionFound) ;
   }

   private void parseSection()
   {
      String[] lines = m_currSectionStr.split("\n");

      // find the MSG_CODE
      String msgCode = "" ;
      // find the RESULT
      StringBuffer result = new StringBuffer() ;
      boolean startReadingResult = false ;
      // find all the real parameters
      Map<String,String> params = new HashMap<String,String>() ;

      for (int i = 0; i < lines.length; i++)
      {
         String currLine = lines[i].trim() ;

         String paramName = null, paramValue = null ;
         // The MSG_CODE test comes first, so a MSG_CODE line is taken as the code even after
         // RESULT; every other line after RESULT is kept as result text, each followed by a
         // newline.
         if (currLine.startsWith(MSG_CODE)) // found the MSG_CODE
         {
            msgCode = currLine.substring(MSG_CODE.length()).trim() ;
         }
         else if (currLine.startsWith(RESULT)) // found the RESULT
         {
            startReadingResult = true ;
         }
         else if (startReadingResult)
         {
            result.append(new StringBuffer().append(currLine).append("\n").toString()) ;
         }
         else // found a regular parameter
         {
            // Lines are already trimmed, so the first space splits name from value: "DELIMITER ,"
            // gives DELIMITER -> ",". A bare word gets an empty value, blank lines are skipped,
            // and a repeated name keeps its last value.
            int paramDelimIndex = currLine.indexOf(" ") ;
            if (paramDelimIndex > 0)
            {
               paramName = currLine.substring(0,paramDelimIndex).trim() ;
               paramValue = currLine.substring(paramDelimIndex).trim() ;
               params.put(paramName, paramValue) ;
            }
            else if (currLine.length()>0)
            {
               paramName = currLine ;
               paramValue = "" ;
               params.put(paramName, paramValue) ;
            }
         }
      }

      GeneralProbeParam probeParams = new GeneralProbeParam(msgCode,params) ;
      m_probeResult.addGeneralProbeResult(probeParams, result.toString());
   }
}
