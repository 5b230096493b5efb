package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks which files were already copied to each host and working directory, so repeated requests
 * skip the copy and, for zips, the extraction.
 */
public class InjectorMgr
{
    /**machine injection key -> injected file names
     * 
     */
    private static Map<String, List<String>> m_filesInjectedToMachines =
            new HashMap<String, List<String>>();
    
    
    /**clean agent resources on machine
     * 
     * @param session
     * @throws ADException 
     */
    public static void cleanupMachine(ADTransportSession session) throws ADException
    {
        //cleanup from cache
        if (ADConfig.getADConfig().getInfraSessionCleanupInjectionFolder())
        {
            // The cache entry is dropped before the remote delete, so if the delete fails, later
            // injections still copy files again.
            m_filesInjectedToMachines.remove(generateInjectionKey(session));
            Machine machine = MachineFactory.createMachine((InfraSessionWrapper)session);
            machine.deleteADWorkingFolder();
        }
    }
    
    /** inject file to target machine into relative folder. the method is aware
     * to injected files.
     * 
     * @param transportSession machine session info
     * @param session remote session
     * @param sourceFile
     * @param isAscii if true, the file transfer will be translated 
     * (dependlng on session protocol)
     * @throws ADException 
     * @throws CopyFileException 
     */
    public static void injectFile(ADTransportSession transportSession,
                                  Session session, 
                                  String sourceFile,
                                  boolean isAscii) throws ADException, 
                                                               CopyFileException 
    {
        // The target directory comes from the source file's own relative folder.
        String targetDir = FileUtils.getRelativeFolderFromFile(sourceFile);
        injectFile(transportSession,
                   session, 
                   sourceFile, 
                   targetDir,
                   isAscii);
    }
    
    
    /**inject file into specific directory if needed. 
     * 
     * @param transportSession machine session info
     * @param session remote session
     * @param sourceFile
     * @param isAscii if true, the file transfer will be translated 
     * @param targetDir
     * @throws ADException 
     * @throws CopyFileException 
     */
    public static void injectFile(ADTransportSession transportSession, 
                                  Session session, 
                                  String sourceFile,
                                  String targetDir, 
                                  boolean isAscii) throws ADException, 
                                                          CopyFileException
    {
        String injectionKey = generateInjectionKey(transportSession);
        
        // Files are matched by source path only, so a file already recorded is skipped even if
        // targetDir is different this time.
        if (!wasInjected(injectionKey, sourceFile))
        {
            //inject file
            try
            {
                session.copyFile(sourceFile, 
                                 targetDir, 
                                 isAscii);
                
                // Zips are unpacked into the session's current directory ".", not into targetDir.
                if (sourceFile.endsWith(".zip"))
                {
                    Machine machine = MachineFactory.createMachine((InfraSessionWrapper)transportSession);
                    machine.extractFiles(new String[]{sourceFile}, ".");
                }
                
                // Recorded only after the copy and any extraction succeed, so a failed attempt is
                // retried next time.
                setFileInjected(injectionKey, sourceFile);
            }
            catch (SessionException e)
            {
                // Only SessionException is wrapped; an ADException from extraction passes through
                // unchanged, and the file stays unrecorded.
                throw new ADException("Unable to inject file",
                                      1, e);
            }
        }
    }

    
    /** generate key that represents specific machine
     * @param transportSession
     * @return
     */
    private static String generateInjectionKey(ADTransportSession transportSession)
    {
        String key = transportSession.getHostName();
        String workingDir = transportSession.getWorkingDir();
        // Example: host "h1" with working dir "/tmp/x" gives "h1_/tmp/x"; with no working dir the
        // key is just "h1".
        if (workingDir != null)
        {
            key = key + "_" + workingDir;
        }
        return key;
    }
    
    
    /** update cache that file was injected to machine. if this is first file injected
     * to machine, create cache entry.
     * @param injectionKey 
     * @param fileName
     */
    private static void setFileInjected(String injectionKey,
                                String fileName) 
    {
        List<String> injectedFiles = m_filesInjectedToMachines.get(injectionKey);
        if (injectedFiles == null)
        {
            // Created on first use and then changed in place, so later adds need no second put.
            injectedFiles = new ArrayList<String>();
            m_filesInjectedToMachines.put(injectionKey, 
                                          injectedFiles);
        }
         
        injectedFiles.add(fileName);
    }
    
    
    /**return true if file was already injected to machine, FALSE otherwise
     * @param injectionKey 
     * @param fileName
     * @return
     */
    private static boolean wasInjected(String injectionKey, 
                                String fileName) 
    {
        boolean rc = false;
        List<String> injectedFiles = m_filesInjectedToMachines.get(injectionKey);
        if (injectedFiles != null)
        {
            rc = injectedFiles.contains(fileName);
        }
        
        return rc;
    }
}
