/*
 * Reads an XML crypt configuration, picks one encryption type from it and wraps message streams to
 * match: none passes streams through, simple applies a single-byte XOR keyed by the message code,
 * and aes uses a key file. Instances are cached per install-mode and folder pair. A cached
 * instance is rebuilt once its reload period or an entry's expiry passes, and the whole cache is
 * dropped when the shared expiration file reports expiry. Callers get an instance through
 * getInstance and then call produceInputStream or produceOutputStream on it.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.ExpirationFile;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * factory for creation of encrypted streams
 *
 */
public class CryptStreamFactory
{
    public static final String CONFIG_FILE_NAME = "crypt.xml";
    public static final String CONFIG_FILE = CommunicationRootFolder
            .getFullPath("./infra/listener/etc/crypt/crypt.xml");

    public static final String CRYPT_TYPE_NONE = "none";
    public static final String CRYPT_TYPE_SIMPLE = "simple";
    public static final String CRYPT_TYPE_AES = "aes";

    private static final String KEY_FILE = "key-file";

    /**
     * Maps the key built in getInstance to its loaded factory; it is only read or replaced inside
     * synchronized static methods.
     */
    private static volatile HashMap<String, CryptStreamFactory> m_instances = new HashMap<String, CryptStreamFactory>();

    // clears the cached instances when expired
    private static volatile ExpirationFile m_expirationFile = new ExpirationFile(
            CommunicationRootFolder.getFullPath("./infra/listener/etc/crypt_expires.txt"));

    private String m_type = null;
    private Element m_configuration = null;

    /**
     * Absolute time, in I3Time units, after which getInstance discards this instance; it is set in
     * loadCrypt and may be lowered by useCryptOK.
     */
    private long m_expiresTime;
    private long m_reloadPeriod = 0;

    /**
     * Set only when the chosen type is aes; stays null for other types.
     */
    private AESKey m_aesKey;

    private CryptStreamFactory(String folder, boolean installMode)
            throws CommunicationException
    {
        try
        {
            loadCrypt(folder, installMode);
        }
        catch (Exception e)
        {
            throw new CommunicationException("cannot load crypt config file (" +
                    folder + ")", e);
        }
    }

    public static synchronized CryptStreamFactory getInstance()
            throws CommunicationException
    {
        try
        {
            // The two-argument overload repeats this expiry check, so the cache is cleared before
            // the default instance is looked up.
            if (m_expirationFile.isExpired())
            {
                clearCacheMemory();
            }

            return getInstance(null, false);
        }
        catch (Exception e)
        {
            throw new CommunicationException("error getting instance", e);
        }
    }

    public static synchronized CryptStreamFactory getInstance(String folder,
            boolean installMode)
            throws CommunicationException
    {
        try
        {
            if (m_expirationFile.isExpired())
            {
                clearCacheMemory();
            }
        }
        catch (Exception e)
        {
            throw new CommunicationException("error getting instance", e);
        }

        // The cache key joins both arguments: installMode false and folder null give "false -
        // null", so the default configuration has its own entry.
        String key = installMode + " - " + folder;

        CryptStreamFactory instance = m_instances.get(key);

        // A stale instance is replaced by a fresh load, which rereads the XML and any key file.
        if ((instance != null) && (instance.isExpired()))
        {
            instance = null;
        }

        if (instance == null)
        {
            instance = new CryptStreamFactory(folder, installMode);
            m_instances.put(key, instance);
        }

        return instance;
    }

    private boolean isExpired()
    {
        // The comparison is strictly later, so at exactly m_expiresTime the instance is still
        // used.
        if (I3Time.getTime() > m_expiresTime)
            return true;

        return false;
    }

    public long getReloadTime()
            throws CommunicationException
    {
        return m_reloadPeriod;
    }

    private void loadCrypt(String folder, boolean installMode)
            throws PssInternalException
    {
        String file;

        // A null folder means the default configuration path; otherwise crypt.xml is read directly
        // from the given folder, e.g. "/tmp/x" gives "/tmp/x/crypt.xml".
        if (folder == null)
        {
            file = CryptStreamFactory.CONFIG_FILE;
        }
        else
        {
            StringBuffer fileBuf = new StringBuffer();
            fileBuf.append(folder);
            fileBuf.append("/");
            fileBuf.append(CONFIG_FILE_NAME);
            file = fileBuf.toString();
        }

        XmlBuilder builder = new XmlBuilder(file);

        Element main = builder.getRoot();

        // reload period, after which this instance expires
        m_reloadPeriod = XmlUtility.getAttributeMandatoryAsLong(main, "reload");

        // This must be set before a crypt is chosen, because useCryptOK compares entry expiry
        // against it. Example: reload 60000 loaded at time 1000 gives 61000.
        m_expiresTime = m_reloadPeriod + I3Time.getTime();

        if (installMode)
        {
            chooseCryptInstall(folder, main);
        }
        else
        {
            chooseCryptRegular(folder, main);
        }
    }

    private void chooseCryptInstall(String folder, Element main)
            throws PssInternalException
    {
        // Install mode ignores the crypt entries and their expiry dates and uses the single
        // install-crypt child.
        Element crypt = main.getChild("install-crypt");

        if (crypt == null)
        {
            throw new CommunicationException(new StringBuffer(
                    "cannot find install-crypt element in folder")
                    .append(folder)
                    .toString());
        }

        loadCryptElement(folder, crypt);
    }

    private void chooseCryptRegular(String folder, Element main)
            throws PssInternalException
    {
        Element crypt = null;

        Iterator<?> crypts = main.getChildren("crypt").iterator();

        // Every valid entry is visited, and each one's expiry may shorten m_expiresTime even when
        // a later entry is the one finally used.
        while (crypts.hasNext())
        {
            Element xml = (Element) crypts.next();

            if (useCryptOK(xml))
            {
                crypt = (Element) xml.clone();
            }
        }

        // note : expired crypts are skipped, not cleared; the last valid one is used

        if (crypt == null)
        {
            throw new CommunicationException(
                    new StringBuffer("no valid crypt found in folder ")
                            .append(folder).toString());
        }

        loadCryptElement(folder, crypt);
    }

    private boolean useCryptOK(Element crypt)
    {
        String expires = crypt.getAttributeValue("expires");

        // no expiration on this entry
        if (expires == null)
            return true;

        // The attribute must parse as a long; non-numeric text throws NumberFormatException, which
        // the constructor wraps in a CommunicationException.
        long expiresLong = new Long(expires).longValue();

        // still valid now
        if (I3Time.getTime() < expiresLong)
        {
            // instance expires no later than this entry
            if (expiresLong < m_expiresTime)
            {
                // Example: with m_expiresTime 61000 and an entry expiring at 30000, the instance
                // now expires at 30000.
                m_expiresTime = expiresLong;
            }

            return true;
        }

        return false;
    }

    private void loadCryptElement(String folder, Element main)
            throws PssInternalException
    {
        String cryptType = main.getAttributeValue("type");

        if (cryptType == null)
        {
            throw new CommunicationException(
                    new StringBuffer("missing crypt type in folder ")
                            .append(folder).toString());
        }

        // The type's settings sit in a child element named after the type, so type aes reads the
        // aes child; that child may be absent, which leaves m_configuration null.
        Element cryptConf = main.getChild(cryptType);

        if (cryptConf != null)
        {
            cryptConf = (Element) cryptConf.clone();
        }

        m_type = cryptType;
        m_configuration = cryptConf;

        // Only aes needs further loading; for none and simple, the type string alone drives the
        // produce methods.
        if (m_type.equals(CRYPT_TYPE_AES))
        {
            loadAesKey(folder);
        }
    }

    private void loadAesKey(String folder)
            throws PssInternalException
    {
        String fileName = m_configuration.getChildText(KEY_FILE);

        if (fileName == null)
        {
            throw new CommunicationException("missing (" + KEY_FILE +
                    ") in crypt config file");
        }

        // With a folder, the directory part of key-file is dropped and the folder is used instead,
        // e.g. "etc/crypt/k1.key" with folder "/tmp/x" gives "/tmp/x/k1.key".
        if (folder == null)
        {
            fileName = CommunicationRootFolder.getFullPath(fileName);
        }
        else
        {
            int start = fileName.lastIndexOf("/");
            fileName = fileName.substring(start + 1);
            fileName = new StringBuffer().append(folder).append("/").append(
                    fileName).toString();
        }

        m_aesKey = new AESKey(fileName);
    }

    public InputStream produceInputStream(InputStream in, String msgCode)
            throws CommunicationException
    {
        // The message code is used only by the simple type, as the seed of its XOR key.
        if (m_type.equals(CRYPT_TYPE_NONE))
        {
            return in;
        }

        if (m_type.equals(CRYPT_TYPE_SIMPLE))
        {
            return new SimpleCryptInputStream(in, msgCode);
        }

        if (m_type.equals(CRYPT_TYPE_AES))
        {
            return new AESInputStream(in, m_aesKey);
        }

        // Any other type read from the XML fails here, at stream creation, not when the
        // configuration is loaded.
        throw new CommunicationException("uknown crypt type (" + m_type + ")");
    }

    public OutputStream produceOutputStream(OutputStream out, String msgCode)
            throws CommunicationException
    {
        if (m_type.equals(CRYPT_TYPE_NONE))
        {
            return out;
        }

        if (m_type.equals(CRYPT_TYPE_SIMPLE))
        {
            return new SimpleCryptOutputStream(out, msgCode);
        }

        if (m_type.equals(CRYPT_TYPE_AES))
        {
            return new AESOutputStream(out, m_aesKey);
        }

        throw new CommunicationException("uknown crypt type (" + m_type + ")");
    }

    private static synchronized void clearCacheMemory()
    {
        // Swaps in a new empty map; instances already returned to callers are not touched.
        m_instances = new HashMap<String, CryptStreamFactory>();
    }

    public static synchronized void clearCache()
            throws PssInternalException
    {
        clearCacheMemory();
        m_expirationFile.clearCache();
    }

    public String getCryptId()
            throws CommunicationException
    {
        if (m_type.equals(CRYPT_TYPE_AES))
        {
            String id = m_configuration.getChildText(KEY_FILE);
            int start = id.lastIndexOf("/");
            // Strips the directory and the last four characters, e.g. "etc/crypt/k1.key" gives
            // "k1".
            id = id.substring(start + 1, id.length() - 4);

            return id;
        }

        // Every type other than aes, including none, reports "simple".
        return CRYPT_TYPE_SIMPLE;
    }

    public Element getCryptConfiguration()
            throws CommunicationException
    {
        return m_configuration;
    }

    public String getType()
    {
        return m_type;
    }
}
