/*
 * Represents one file pattern from the support configuration and selects matching paths from a set
 * of known file names. The pattern is normalised to start with ./ and has %server%, %hostname% and
 * %instance% replaced. An optional target attribute names a product/installation whose server
 * should collect the file instead. collect matches in one of three ways depending on the asterisks
 * and then drops .bat and .exe files, while handleCrossServers moves the entry to another server's
 * handler when the target server differs.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

public class DataFile
   {
   /**
    * Server named by the target attribute; it is null when there is no target or the installation
    * is not found, which keeps the file on the current server.
    */
   private DbServer m_server;
   private String m_fileWildCard;
   /**
    * Parts before the first and after the last asterisk, computed lazily by divideFilter.
    */
   private String m_fileWildCardPrefix = null;
   private String m_fileWildCardSuffix = null;
   
   public DataFile(Element settings, Server server, String instanceName) throws PssInternalException
      {
      m_fileWildCard = settings.getText();

      // Example: logs/a.txt becomes ./logs/a.txt, so matching assumes the known file names also
      // start with ./.
      if (m_fileWildCard.startsWith("./") == false)
         m_fileWildCard = new StringBuffer("./").append(m_fileWildCard).toString();
      
      m_fileWildCard = SupportUtil.replaceText(m_fileWildCard, "%server%", server.getDbServer().getName());
      m_fileWildCard = SupportUtil.replaceText(m_fileWildCard, "%hostname%", server.getHostName());
      m_fileWildCard = SupportUtil.replaceText(m_fileWildCard, "%instance%", instanceName);

      String target = settings.getAttributeValue("target");
      if (target == null)
         {
         m_server = null;
         }
      else
         {
         // target must contain a slash, because with none indexOf returns -1 and substring(0, -1)
         // throws. Example: A/B gives product A and installation B, and with several slashes the
         // product ends at the first one.
         String product = target.substring(0, target.indexOf('/'));
         String installation = target.substring(target.indexOf('/') + 1);
         ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(product, installation, true);
         DbInstallation dbInstallation = DbInstallation.loadByComponentInstallationType(server.getDbServer().getProxy(), type, false, false);
         
         // If no installation is found, m_server stays null, as in the no-target case.
         if (dbInstallation != null)
            m_server = dbInstallation.getServer();
         }
         
      }

   /**
    * The name is lowered before the check, so Run.BAT is omitted as well.
    */
   private boolean omitFile(String fileName)
      {
      String lower = EnhancedString.lower(fileName);
      
      if (lower.endsWith(".bat") || lower.endsWith(".exe"))
         return true;
      
      return false;
      }
   
   /**
    * Matches first, then filters by extension, and returns a new set; allFiles itself is left
    * unchanged.
    */
   public HashSet<String> collect(HashSet<String> allFiles)
      {
      HashSet<String> filesSet = getFilesSet(allFiles);
      
      return omitBadFiles(filesSet);
      }      
   
   private HashSet<String> omitBadFiles(HashSet<String> filesSet)
      {
      Iterator<String> gotFiles = filesSet.iterator();
      HashSet<String> returnSet = new HashSet<String>();
      
      while (gotFiles.hasNext())
         {
         String file = gotFiles.next();
         
         if (omitFile(file) == false)
            returnSet.add(file);
         }
         
      return returnSet;
      }
      
   private HashSet<String> getFilesSet(HashSet<String> allFiles)
      {
      SupportLogger.fine(new StringBuffer("searching files for (").append(m_fileWildCard).append(")").toString());
      
      // With no asterisk the pattern must equal a known name exactly, giving a set of zero or one
      // entries.
      if (m_fileWildCard.indexOf("*") == -1)
         {
         // no astrik - so we need to check the name
         HashSet<String> foundFiles = new HashSet<String>();
         
         if (allFiles.contains(m_fileWildCard))
            {
            SupportLogger.fine(new StringBuffer("file for (").append(m_fileWildCard).append(") found(").append(m_fileWildCard).append(")").toString());
            foundFiles.add(m_fileWildCard);
            }
            
         return foundFiles;
         }
         
      if (m_fileWildCard.indexOf("**") == -1)
         { // single astrik - word by word.
         return collectForAstrik(allFiles, false);
         }
         
      // double astrik - just by prefix + suffix
      return collectForAstrik(allFiles, true);
      }
      
   private HashSet<String> collectForAstrik(HashSet<String> allFiles, boolean doubleAstrik)
      {
      // checks every known file against the wildcard
      HashSet<String> foundFiles = new HashSet<String>();
      
      Iterator<String> files = allFiles.iterator();
      
      while (files.hasNext())
         {
         String file = files.next();
         
         if (checkFileForAstrik(file, doubleAstrik) == true)
            {
            SupportLogger.fine(new StringBuffer("file for (").append(m_fileWildCard).append(") found(").append(file).append(")").toString());
            foundFiles.add(file);
            }
         }
         
      return foundFiles;
      }      

   /**
    * Computed once, guarded by the suffix field; m_fileWildCard is only set in the constructor, so
    * the cached parts stay valid.
    */
   private void divideFilter()
      {
      if (m_fileWildCardSuffix != null)
         return;
         
      m_fileWildCardPrefix = m_fileWildCard.substring(0, m_fileWildCard.indexOf("*"));
      m_fileWildCardSuffix = m_fileWildCard.substring(m_fileWildCard.lastIndexOf("*") + 1);
      }
      
   private boolean checkFileForAstrik(String fileName, boolean doubleAstrik)
      {
      if (doubleAstrik)
         return checkForDoubleAstrik(fileName);
         
      return checkForOneAstrik(fileName);
      }
      
   private boolean checkForDoubleAstrik(String fileName)
      {
      divideFilter(); // make sure we divided to prefix and suffix
      
      if ((fileName.startsWith(m_fileWildCardPrefix) == true) && (fileName.endsWith(m_fileWildCardSuffix) == true))
         return true;
         
      return false;
      }

   private boolean checkForOneAstrik(String fileName)
      {
      StringTokenizer fileTok = new StringTokenizer(fileName, "/");
      StringTokenizer patternTok = new StringTokenizer(m_fileWildCard, "/");
      
      while ((fileTok.hasMoreTokens() == true) && (patternTok.hasMoreTokens() == true))
         {
         String currentFileWord = fileTok.nextToken();
         String currentPatternWord = patternTok.nextToken();
         
         if (wordMatch(currentFileWord, currentPatternWord) == false)
            return false;
         }
         
      // Non-short-circuit OR; a leftover segment on either side means the segment counts differ.
      if (fileTok.hasMoreTokens() | patternTok.hasMoreTokens())
         return false;
         
      return true;
      }
   
   private boolean wordMatch(String file, String pattern)
      {
      if (file.equals(pattern) == true)
         return true;
         
      // Only the first asterisk in a segment acts as a wildcard, and any later one is matched
      // literally as part of the suffix.
      int pos = pattern.indexOf("*");
      
      if (pos == -1)
         return false;
      
      String prefix = pattern.substring(0, pos);
      String suffix = pattern.substring(pos + 1);
      
      if (file.startsWith(prefix) == false)
         return false;
         
      // The suffix is checked only on what follows the prefix, so the two cannot overlap: pattern
      // ab*ba does not match aba.
      String fileEnd = file.substring(prefix.length());
      
      if (fileEnd.endsWith(suffix) == false)
         return false;
         
      return true;
      }
      
      
   /**
    * Returns true only when the entry was handed to another server's handler; it returns false for
    * no target, a target equal to this server, or a target with no handler in allServers.
    */
   public boolean handleCrossServers(Collection<ServerHandler> allServers, DbServer myServer) throws PssInternalException
      {
      if (m_server == null)
         return false;
         
      if (myServer.equals(m_server))
         return false;
         
      ServerHandler target = getServer(allServers, m_server);
      
      if (target == null)
         return false;
         
      // A fresh Data holding only this file, so the target handler receives nothing else from this
      // configuration.
      Data data = new Data();
      data.append(this);
      
      target.addCrossServerData(data);
      
      return true;
      }

   /**
    * Linear search by DbServer equality that returns the first matching handler, or null when none
    * matches.
    */
   private ServerHandler getServer(Collection<ServerHandler> allServers, DbServer myDbServer)
      {
      for (ServerHandler handler : allServers)
         {
         if (handler.getDbServer().equals(myDbServer))
            return handler;
         }
         
      return null;
      }
   }
