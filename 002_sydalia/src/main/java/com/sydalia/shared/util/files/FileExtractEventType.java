/*
 * Fixed set of extract event kinds as I3Enum constants, each registered under its value string.
 * getEnumByName maps a value back to its constant, for example 'patch' gives UPDATE, so lookups go
 * by these values and not by the field names.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.enums.base.I3Enum;
import com.sydalia.shared.util.exception.PssInternalException;

public class FileExtractEventType extends I3Enum {
    
    private FileExtractEventType(String value) {
       super(getEnumClass(), value);
    }
    
   /**
    * Cached Class used for I3Enum registration, filled lazily because the constant initialisers
    * below call getEnumClass during class initialisation; it is declared above them, so its null
    * initialiser runs first and does not clear the cached value.
    */
   private static Class enumClass = null;
   private static Class getEnumClass() {
       Class c = enumClass;
       if (c == null) {
           c = (new FileExtractEventType[0]).getClass().getComponentType();
           enumClass = c;
       } 
       return c;
   }
   
   public static FileExtractEventType getEnumByName(String value) throws PssInternalException {
       return (FileExtractEventType) I3Enum.getEnumByValue(getEnumClass(), value);
   }
   
   public static final FileExtractEventType INSTALL = new FileExtractEventType("install");
   public static final FileExtractEventType UPGRADE = new FileExtractEventType("upgrade");
   public static final FileExtractEventType UPDATE  = new FileExtractEventType("patch");    
   public static final FileExtractEventType RENAME_MOVE = new FileExtractEventType("rename-move");    
}
