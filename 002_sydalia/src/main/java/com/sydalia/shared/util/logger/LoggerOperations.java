package com.sydalia.shared.util.logger;

import com.javelin.util.logging.ConsoleHandler;
import com.javelin.util.logging.FileHandler;
import com.javelin.util.logging.Formatter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.SimpleFormatter;
import com.javelin.util.logging.XMLFormatter;
import com.sydalia.infra.logger.core.FileHandlerExt;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;

class LoggerOperations {

    public static final String LOG_FILE = "logs/precise.start.log";

    /**
     * 
     * Translate javelin logger file path.
     * Each "%x" token found in the path is replaced with its value
     * (only the first occurrence of each token is handled).
     *
     */
    public static String loggerNameTranslate(String loggerName, String filePath, String serverName,
            String productCode, String productName, String installationCode,
            String instanceName, String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias) {

    
        /*
         * %g - removed; without it the logger name is taken from the current log context
         */
        if (filePath.indexOf("%g") >= 0) {
            // When %g is present it is removed and the caller's loggerName is kept; only when it
            // is absent is loggerName replaced by the current context's handler file name.
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%g")));
            nameBuf.append(filePath.substring(filePath.indexOf("%g") + 2));
            filePath = nameBuf.toString();
        } else {
            LogContext thrGrp = LogContext.getLogContext();
            if (thrGrp != null) {
                loggerName = thrGrp.getHandlerFileName();
            }
        }
    
        /*
         * %l - we change string to logger name, or to the logger alias if given
         */
        if (filePath.indexOf("%l") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%l")));
            // The alias, when non-null, takes precedence over the logger name.
            if (loggerAlias == null) {
    	        nameBuf.append(loggerName); 
            } else {
            	nameBuf.append(loggerAlias); 
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%l") + 2));
            filePath = nameBuf.toString();
        }

        /*
         * %r - i3 root folder
         */
        if (filePath.indexOf("%r") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%r")));
            String i3Root = CommunicationRootFolder.getRootFolder();
            // One trailing slash or backslash is dropped from the root so "%r/logs" does not
            // produce a doubled separator.
            if( i3Root.endsWith("/") || i3Root.endsWith("\\") ) {
              i3Root = i3Root.substring(0, i3Root.length()-1);
            }
            nameBuf.append(i3Root);
            nameBuf.append(filePath.substring(filePath.indexOf("%r") + 2));
            filePath = nameBuf.toString();
        }
    
        /*
         * %i - we change string to instance name
         */
        if (filePath.indexOf("%i") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%i")));
            // A null value removes the token instead of inserting "null"; the same holds for the
            // tokens below.
            if (instanceName != null) {
                nameBuf.append(instanceName);
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%i") + 2));
            filePath = nameBuf.toString();
        }
    
        /*
         * %p - we change string to lower case product code
         */
        if (filePath.indexOf("%p") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%p")));
            if (productCode != null) {
                // Product, installation and technology codes are lowercased; instance, product
                // name and server name keep their case.
                nameBuf.append(EnhancedString.lower(productCode));
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%p") + 2));
            filePath = nameBuf.toString();
        }
    
        /*
         * %a - we change string to lower case installation code
         */
        if (filePath.indexOf("%a") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%a")));
            if (installationCode != null) {
                nameBuf.append(EnhancedString.lower(installationCode));
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%a") + 2));
            filePath = nameBuf.toString();
        }
    
        /*
         * %t - we change string to lower case technology code
         */
        if (filePath.indexOf("%t") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%t")));
            if (technologyCode != null) {
                nameBuf.append(EnhancedString.lower(technologyCode));
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%t") + 2));
            filePath = nameBuf.toString();
        }
    
        /*
         * %n - we change string to product name
         */
        if (filePath.indexOf("%n") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%n")));
            if (productName != null) {
                nameBuf.append(productName);
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%n") + 2));
            filePath = nameBuf.toString();
        }
    
        /*
         * %s - we change the string to server name.
         * If serverName is null, the string is removed, not replaced with another value
         */
        if (filePath.indexOf("%s") >= 0) {
            StringBuffer nameBuf = new StringBuffer(filePath.substring(0, filePath.indexOf("%s")));
            if (serverName != null) {
                nameBuf.append(serverName);
            }
            nameBuf.append(filePath.substring(filePath.indexOf("%s") + 2));
            filePath = nameBuf.toString();
        }
        
        /*
         * %q - instance sub folder. Include sub folders product/node/instance
         */
        if (filePath.indexOf("%q") >= 0) {
          // With sub folders on, e.g. product "P", server "s1", instance "i1" and "%q/x.log"
          // yields "P/s1/i1/x.log"; with them off it yields "x.log".
          StringBuffer nameBuilder = new StringBuffer(filePath.substring(0, filePath.indexOf("%q")));
          if(useSubFoldersPerInstance) {
            //Avoid nulls when merging paths
            if (productName != null) {
              nameBuilder.append(productName);
              nameBuilder.append('/');
            }            
            
            // The server folder also depends on the global LogService flag, not just on the
            // per-call argument.
            if (LogService.getUseServerSubFolder() && (serverName != null)) {
                nameBuilder.append(serverName);
                nameBuilder.append('/');
            }            
            if (instanceName != null) {            
              nameBuilder.append(instanceName);
              nameBuilder.append('/');
            }            
          }
          //Drop a leading separator so it is not doubled after the sub folders
          String name = filePath.substring(filePath.indexOf("%q") + 2);
          if( name.startsWith("/") || name.startsWith("\\") ) {
            name = name.substring(1);
          }
          nameBuilder.append(name);
          filePath = nameBuilder.toString();
        }
    
        return filePath;
    }
    
    /**
     * Creates the FileHandler - will be used in javelin logger construction.
     */
    public static Handler createFileHandler(String fileName, com.javelin.util.logging.Level level, int limit, int count) 
        throws  IOException {
        // A null file name falls back to LOG_FILE and a null level to ALL.
        if (fileName == null) {
            fileName = LOG_FILE;
        }
        if (level == null) {
            level = Level.ALL;
        }
        FileHandler fh;
        fh = new FileHandlerExt(fileName, limit, count);
        fh.setLevel(level);
        return fh;
    }
    
    public static Formatter getFormatter(boolean simpleFormater) {
        if (simpleFormater) {
            return new SimpleFormatter();
        } else {
            return new XMLFormatter();
        }
    }
    
    /**
     * Creates the FileHandler - will be used in javelin logger construction.
     */
    public static Handler createFileHandler(String fileName, com.javelin.util.logging.Level level) 
        throws  IOException {
        // Passes 0 for limit and count, which are forwarded to FileHandlerExt unchanged.
        return createFileHandler(fileName, level, 0, 0);
    }

    /**
     * A null level defaults to ALL, the same as for file handlers.
     */
    public static Handler createConsolHandler(com.javelin.util.logging.Level level) {
        if (level == null) {
            level = Level.ALL;
        }
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(level);
        return ch;
    }
    
    
}
