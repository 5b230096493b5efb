package com.sydalia.api.sharedutil.configuration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds ini data as sections of key/value pairs, keeping both sections and keys in insertion order
 * so a dump writes them back in the order they were read or added.
 */
public class IniManager {


  LinkedHashMap<String,LinkedHashMap<String,String>> lhmSections = null;

  // constructor
  public IniManager() {
      // lhmSections is a LinkedHashMap for a reason:
      // When a LinkedHashMap iterator, iterates over the mapped objects,
      // it traverses them in the order they were added to the LinkedHashMap.
      lhmSections = new LinkedHashMap<String,LinkedHashMap<String,String>>();
  }

  // add a section, replacing any existing section of the same name
  public void addSection(String sSection) {
      // A null section name is ignored rather than stored as a null map key.
      if (null == sSection) {
          return;
      }
      LinkedHashMap<String,String> lhmKeys = null;
      lhmKeys = new LinkedHashMap<String,String>();
      // Replaces any existing section of that name, so its earlier keys are discarded.
      lhmSections.put(sSection,lhmKeys);
  }

  public boolean hasSection(String sSectionName) {
    return lhmSections.containsKey(sSectionName);
  }


  // set a key name + value in a given section
  public void setKey(String sSection, String sKeyName, String sKeyValue) {
      // Null names or values are dropped silently; keys for a section that does not exist are also
      // dropped, so addSection must come first.
      if (null == sKeyName || null == sKeyValue)
          return;
      LinkedHashMap<String, String> lhmSectionKeys = lhmSections.get(sSection);
      if (null != lhmSectionKeys)
          lhmSectionKeys.put(sKeyName, sKeyValue);
  }

  // remove a section
  public void deleteSection(String sSection) {
      lhmSections.remove(sSection);
  }

  // remove a key
  public void deleteKey(String sSection, String sKeyName) {
      LinkedHashMap<String,String> lhmSectionKeys = lhmSections.get(sSection);
      if (null != lhmSectionKeys) {
          lhmSectionKeys.remove(sKeyName);
      }
  }

  // get value for a given key in a given section
  public String getKeyValue(String sSection, String sKeyName) {
      LinkedHashMap<String,String> lhmSectionKeys = lhmSections.get(sSection);
      if (null == lhmSectionKeys) { // bad section name
          return null;
      }
      return lhmSectionKeys.get(sKeyName);
  }

  // get a String[] of sections
  public String[] getAllSections() {
      Set<String> set = lhmSections.keySet();
      // Returns a copy in insertion order; an empty map gives an empty array, not null.
      return set.toArray(new String[0]);
  }

  // get the keys for a given section
  public String[] getAllSectionKeys(String sSection) {
      LinkedHashMap<String,String> lhmSectionKeys = lhmSections.get(sSection);
      // An unknown section gives null here, unlike getAllSections, which never returns null.
      if (null == lhmSectionKeys) {
          return null;
      }
      Set<String> set = lhmSectionKeys.keySet();
      return set.toArray(new String[0]);
  }

  // read an ini file into the sections map
  public void loadFromFile(String filename) throws Exception {
      FileReader fileReader = new FileReader(filename);
      BufferedReader bufferedReader = new BufferedReader(fileReader);

      String buf;
      // An empty string marks that no section header has been seen yet.
      String sSection = "";

      while ((buf = bufferedReader.readLine()) != null) {
          buf = buf.trim();
          // check for section names
          if (buf.startsWith("[")) {
              // A line starting with "[" but lacking "]" makes indexOf return -1 and substring
              // throw, which aborts the load and leaves the reader open.
              sSection = buf.substring(1, buf.indexOf(']'));
              addSection(sSection);
          }
          else {
              // Reference comparison works only while sSection still holds the initial literal;
              // keys before any header go to "default", which is added when its first key is read.
              if (sSection == "")
                  sSection = "default";
              // check for key+value pair
              if (buf.indexOf('=') == -1) {
                  continue;
              }
              // Splits at the first "=", so "a=b=c" gives name "a" and value "b=c".
              String name = buf.substring(0, buf.indexOf('='));
              String value = buf.substring(buf.indexOf('=') + 1);
              if (!hasSection(sSection))
                  addSection(sSection);
              setKey(sSection, name.trim(), value.trim());
          }
      }
      bufferedReader.close();
  }

  // write out the sections map to a file
  public void writeToFile(String filename) throws Exception {
      FileWriter fileWriter = new FileWriter(filename);
      PrintWriter printWriter = new PrintWriter(fileWriter);
      this.dump(printWriter);
      printWriter.close();
  }

  // dump all the data to stdout
  public void dumpToStdout() throws Exception {
      // System.out is not closed here so stdout stays usable; dump flushes instead.
      PrintWriter printWriter = new PrintWriter(System.out);
      this.dump(printWriter);
  }

  public void dump(PrintWriter printWriter) {
      Iterator<Map.Entry<String, LinkedHashMap<String, String>>> itSecs = lhmSections.entrySet().iterator();

      while (itSecs.hasNext()) {
          Map.Entry<String,LinkedHashMap<String,String>> entSec = itSecs.next();
          printWriter.println("[" + entSec.getKey() + "]");
          Iterator<Map.Entry<String, String>> itKeys = entSec.getValue().entrySet().iterator();

          while (itKeys.hasNext()) {
              Map.Entry<String,String> entKey = itKeys.next();
              printWriter.println(entKey.getKey()+"="+entKey.getValue());
          }
          // A blank line follows each section, matching what loadFromFile skips.
          printWriter.println("");
      }
      printWriter.flush();
  }


}
