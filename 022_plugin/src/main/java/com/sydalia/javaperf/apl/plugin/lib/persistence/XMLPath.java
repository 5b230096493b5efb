/*
 * Immutable pair of a file and an element path within it. Child paths copy the parent's file and
 * append "/name" or "/name[index]" to the parent's element path.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

import java.io.File;

public final class XMLPath {
   
   private final File file ;
   private final String elementPath ;
   
   public XMLPath(File file, String elementPath) {
      this.file = file ;
      this.elementPath = elementPath ;
   }
   
   public XMLPath(XMLPath parentXMLPath, String elementName) {
      file = parentXMLPath.getFile() ;
      StringBuffer elementPathBuffer = new StringBuffer(parentXMLPath.elementPath) ;
      elementPathBuffer.append("/") ;
      elementPathBuffer.append(elementName) ;
      elementPath = String.valueOf(elementPathBuffer) ;
   }
   
   /**
    * Example: a parent path /config with name rule and index 2 gives /config/rule[2].
    */
   public XMLPath(XMLPath parentXMLPath, String elementName, int index) {
      file = parentXMLPath.getFile() ;
      StringBuffer elementPathBuffer = new StringBuffer(parentXMLPath.elementPath) ;
      elementPathBuffer.append("/") ;
      elementPathBuffer.append(elementName) ;
      elementPathBuffer.append("[") ;
      elementPathBuffer.append(index) ;
      elementPathBuffer.append("]") ;
      elementPath = String.valueOf(elementPathBuffer) ;
   }
   
   public File getFile() {
      return file ;
   }
   
   public String getElementPath() {
      return elementPath ;
   }
   
   public String toString() {
      // Without a file only the element path is returned; otherwise the result looks like "/config
      // in " followed by the file.
      if(file == null) {
         return elementPath ;
      }
      return new StringBuffer().append(elementPath).append(" in ").append(file).toString() ;
   }
}
