package com.sydalia.infra.update.core.install;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.jre.EnhancedJar;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/**
 * implementation of UpdateInstaller for loading class from the update's jar
 */
public class UpdateInstallerAttached extends UpdateInstaller
{
    public static final String UPDATE_JAR = "update.jar";

    /**
     * Cache key folder; a new temp folder drops all cached classes.
     */
    private static volatile String m_lastFolder = null;

    private static volatile HashMap<UpdateId, Class<?>> m_updatesClasses;

    /**
     * @see UpdateInstaller#loadClass(String, UpdateId, String)
     */
    protected Class<?> loadClass(String name, UpdateId updateId, String tempFolderForClasses) throws Throwable
    {
        return loadClassLocal(name, updateId, tempFolderForClasses);
    }

    /**
     * @param updateId
     * @return installation class for the update
     * @throws Throwable
     */
    private synchronized static Class<?> loadClassLocal(String name, UpdateId updateId, String tempFolderForClasses) throws Throwable
    {
        // reset the cache when the temp folder for updates' java classes changes
        if ((m_lastFolder == null) || (!m_lastFolder.equals(tempFolderForClasses)))
        {
            // The old map is replaced, not cleared, so classes loaded from the previous folder are
            // dropped.
            m_updatesClasses = new HashMap<UpdateId, Class<?>>();
            m_lastFolder = tempFolderForClasses;
        }

        // try get from cache
        Class<?> cachedClass = m_updatesClasses.get(updateId);
        // Keyed by update id only, so a second request for the same update returns the first class
        // even if the name differs.
        if (cachedClass != null)
        {
            return cachedClass;
        }

        // location of the jar in the distribution folder
        String sourceJar = DistributionSource.getInstance().getFolderUpdate(updateId) + UPDATE_JAR;

        // target folder, to copy the jar to
        String targetFolder = tempFolderForClasses + "/" + updateId;
        // The jar is copied to <temp>/<updateId>/update.jar before loading, so each update gets
        // its own copy.
        new File(targetFolder).mkdirs();

        // target jar
        String targetJar = targetFolder + "/" + UPDATE_JAR;

        // copy jar to temp folder
        new EnhancedFile(sourceJar).copyToFile(targetJar);

        // load
        EnhancedJar jar = new EnhancedJar(targetJar);
        cachedClass = jar.loadClass(name);

        // add to cache
        m_updatesClasses.put(updateId, cachedClass);

        return cachedClass;
    }
    
    /**
     * @return xml representation of the installer
     * @throws PssInternalException
     */
    public Element toXml() throws PssInternalException
    {
       Element xml = super.toXml();
       xml.setAttribute("type", "attached");
       return xml;
    }

}
