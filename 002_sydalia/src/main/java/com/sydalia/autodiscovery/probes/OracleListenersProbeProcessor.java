/*
 * Turns the text printed by an Oracle listener probe into one summary record per distinct Sid and
 * wraps it as the RESULT of a request section. processProbeResult first logs a hung-listener
 * marker if one is present. It then collects the distinct Sids matched by SID_PATTERN and, for
 * each, runs three regex searches over the same input for its services, ports and version. Each
 * search goes through parseByRegexPattern and getPropertyByRegex, which drop repeated matches and
 * join the rest with spaces. addParamsToResult then splices the records into the text of
 * probeParams.toString().
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleListenersProbeProcessor implements ProbeProcessor
{
   public final static Pattern SID_PATTERN = Pattern.compile("Sid = ([\\w]*),");

   public String processProbeResult(String probeResult, ProbeParams probeParams)
   {
      String result = prepareInstancesAndProperties(probeResult) ;

      return (addParamsToResult(result, probeParams)) ;
   }


   private List<ArrayList<String>> parseByRegexPattern(String str, Pattern regexPattern)
   {
      List<ArrayList<String>> matchingGroups = new ArrayList<ArrayList<String>>();
      Matcher matcher ;
      List<String> temp;
      if ((regexPattern == null) || (str == null))
      {
         return (matchingGroups);
      }
      matcher = regexPattern.matcher(str);
      // One list per capture group is created up front, so list i-1 collects group i across all
      // matches. A pattern with no groups yields an empty list, and callers here read index 0, so
      // every pattern they pass has exactly one group.
      for (int i = 0; i < matcher.groupCount(); i++)
      {
         matchingGroups.add(i, new ArrayList<String>());
      }
      while (matcher.find())
      {
         //iterate through the group
         for (int i = 1; i <= matcher.groupCount(); i++)
         {
            // Groups that took no part in a match are skipped rather than stored as null.
            if (matcher.group(i) != null)
            {
               // returned List represents the matchers list that is taken from the matcher
               temp = matchingGroups.get(i-1);
               temp.add(matcher.group(i));
            }

         }
      }
      return (matchingGroups);
   }

   private HashMap<String,String> extractInstances(String input)
   {
      HashMap<String,String> instances = new HashMap<String, String>();
      // parse by regex pattern. 0th element contains all the SID's found
      List<ArrayList<String>> result = parseByRegexPattern(input, SID_PATTERN);
      List<String> instancesDraft = result.get(0);
      for (int i = 0; i < instancesDraft.size(); i++)
      {
         String instance = instancesDraft.get(i);
         if (!instances.containsKey(instance))
         {
            // keep each instance only once
            instances.put(instance, instance);
         }
      }
      return (instances);
   }

   private String getServices(String instance, String input)
   {
      String servicesRegex = "Sid = "+instance+", Service = ([\\w\\.-]*),";
      return(getPropertyByRegex(input,servicesRegex));
   }

   private String getPorts(String instance, String input)
   {
      String servicesRegex = "Sid = "+instance+", Service = [\\w\\.-]*, Port = ([\\w]*),";
      return(getPropertyByRegex(input,servicesRegex));
   }

   private String getversions(String instance, String input)
   {
      // The trailing || adds empty alternatives. Where they match, group 1 is null and gets
      // skipped, so only full version matches are collected.
      String servicesRegex = "Sid = "+instance+", Service = [\\w\\.-]*, Port = [\\w]*, version = ([\\d\\.]*),||";
      String version = getPropertyByRegex(input,servicesRegex);
      return(version);
   }

   private String getPropertyByRegex(String input, String regex)
   {
      Pattern portsPattern = Pattern.compile(regex);
      StringBuffer property;
      String finalServices = null;
      HashMap<String,String> items = new HashMap<String, String>();
      // parse by regular ports pattern
      List<ArrayList<String>> result = parseByRegexPattern(input, portsPattern);
      property = new StringBuffer();

      // Keeps first-seen order and drops repeats: matches 1521, 1522, 1521 give "1521 1522". No
      // match gives null, which is printed as "null" in the record.
      List<String> group = result.get(0);
      for (int i = 0; i < group.size(); i++)
      {
         String item = group.get(i);
         if (!items.containsKey(item))
         {
            property.append(item);
            property.append(" ");
         }
         items.put(item,item);
      }

      if (property.length() != 0)
      {
         finalServices = property.substring(0, property.length() - 1);
      }
      return(finalServices);
   }
   
   private String prepareInstancesAndProperties(String input)
   {
      HashMap<String,String> instances;
      Map.Entry<String,String> currentInstanceEntry;
      String currentInstance ;

      StringBuffer output = new StringBuffer();

      handleHungListeners(input);

      // getting the instance(s)
      instances = extractInstances(input);

      // for a single instance:
      Set<Map.Entry<String, String>> entrySet = instances.entrySet();
      Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
      // HashMap iteration order is unspecified, so the order of Sid records in the output can
      // vary.
      while (itr.hasNext())
      {
         currentInstanceEntry = itr.next();
         currentInstance = currentInstanceEntry.getValue();
         output.append("Sid = "+EnhancedString.lower(currentInstance)+
                 ", Services = "+getServices(currentInstance,input)+
                 ", Ports = "+getPorts(currentInstance,input)+
                 ", version = "+getversions(currentInstance,input)+
                 ",||");
      }

      return output.toString();
   }

   private void handleHungListeners(String input)
   {
      if (input.contains("lsnrctl status is hung"))
      {
         ADLogger.focalLogger.log(Level.CONFIG, "1005227", new Object[]{input});
      }
   }

   private String addParamsToResult(String probeResult, ProbeParams probeParams)
   {
      String paramsStr = probeParams.toString() ;
      // probeParams.toString() must contain END_SECTION, or substring(0, -1) throws. Everything
      // from END_SECTION on is dropped and replaced by RESULT, the records and a new END_SECTION.
      int endSectionIndx = paramsStr.indexOf("END_SECTION") ;
      String paramsNoEndSection = paramsStr.substring(0,endSectionIndx) ;
      String result = paramsNoEndSection +
      "RESULT" + "\n" +
      probeResult + "\n" +
      "END_SECTION" ;
      return (result) ;
   }
}
