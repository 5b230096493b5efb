package com.sydalia.shared.util.main;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.AliasTranslator;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.ExpirationFile;

/**
 * Used for obtaining the main FocalPoint Infrastructure information
 */

public class MainInformation {
/**
 * m_isMainMachine caches the isMain answer and is initialized by {@link #initialize()}.
 * When it is not set yet (initial value null) or m_expiration has expired, {@link #isMainServer()} calls {@link #initialize()}
 * which evaluates TYPE_MAIN.isInstalled() on the local server
 */
	
private static volatile ExpirationFile m_expiration =
    new ExpirationFile (
            CommunicationRootFolder.getFullPath ("./infra/listener/etc/main_expires.txt")
            );

/**
 * Null means "not evaluated yet"; Boolean rather than boolean so that unset is distinct from
 * false. Both fields are volatile, and the check-then-initialize in isMainServer is
 * synchronized, so only one thread at a time runs initialize.
 */
private static volatile Boolean m_isMainMachine = null;

/**
 * this function tells whether the executing code is running on the main server
 * @return the actual valued cached in m_isMainMachine or call {@link #initialize()}
 * for initialization and then return it
 * @throws PssInternalException
 */
public static synchronized boolean isMainServer () throws PssInternalException {
    // Expiry forces a re-evaluation on the next call even if a value is cached. Clearing to null
    // reuses the same path as the first call.
    if (m_expiration.isExpired()) {
        m_isMainMachine = null;
    }
    if (m_isMainMachine == null) {
        initialize();
    }
    // Auto-unboxing. If initialize threw before assigning, the exception propagates first, so this
    // line is reached only after a value was set.
    return m_isMainMachine;
}

/***
 * called when m_isMainMachine is accessed for the first time or after the expiration file has expired
 * does not allow retry when failed. only optimistic one.
 * @throws PssInternalException
 */
private static void initialize () throws PssInternalException {
    //evaluate main only after having the PMDB
    //if the PMDB is not there this machine is treated as the main machine
    if (!PmdbManager.getInstance().isReady()) {
        // Without a ready PMDB every machine answers true. Once the PMDB becomes ready, the cached
        // true stays until the expiration file expires.
        m_isMainMachine = Boolean.valueOf (true);
        return;
    }

    // clear the cached site configuration and aliases before reading the local DbServer
    SiteConfigParms.clearCache();
    
    // Both caches are cleared so the local DbServer lookup below reads fresh site configuration
    // and alias data rather than values cached before the PMDB was ready.
    AliasTranslator.clearCache();

    // The caller's flag is saved so the finally block can restore it whatever happens in between.
    boolean isMain = MainThread.isMainThread();

    try {
        // The lookup must run against the core db, not the main db, because the question is
        // whether the local server itself has the main installed.
        MainThread.setMainThread (false);
        //now do the validation call
        DbServer local = new SiteConfigParms().getLocalDbServerByPort();
        m_isMainMachine = Boolean.valueOf(RegisteredProductInfrastructure.TYPE_MAIN.isInstalled (local, false));
    }
    finally {
        // Restores the caller's thread mode even when the lookup throws. If it throws,
        // m_isMainMachine stays null and the next call retries.
        MainThread.setMainThread (isMain);
    }
}

/**
 * @return the main host name {@link MainRegistryDetails#getMainHost()}
 * @throws PssInternalException
 */
public static String getMainHost() throws PssInternalException {
    return MainRegistryDetails.getInstance().getMainHost();
}

/**
 * @return main port {@link MainRegistryDetails#getMainPort()}
 * @throws PssInternalException
 */
public static int getMainPort () throws PssInternalException {
    return MainRegistryDetails.getInstance().getMainPort();
}

/**
 * returns the main url - when desired - executes it on the main anyway
 * @return
 * @throws PssInternalException
 */
public static String getMainUrl() throws PssInternalException {

    PmdbManager local = PmdbManager.getInstance();
    
    //while no PMDB, we according to definition have no Db server, only the local stuff...
    if (!local.isReady()) {
        // With no PMDB the local proxy URL is returned, so the result is the local db URL, not the
        // main one.
        return local.getProxy().getUrl();
    }
    
    //obtain focalpointDB - from the main server
    boolean isMain = MainThread.isMainThread();
    try {
        // The flag is switched to the main db so TYPE_MAIN.getProxy resolves against it. The
        // previous value is restored in finally.
        MainThread.setMainThread (true);
        DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
        return dbProxy.getUrl();
    }
    finally {
        MainThread.setMainThread (isMain);
    }
}

/**
 * returns the main url, same as {@link #getMainUrl()}; the group name is not used
 * @param groupName - group name
 * @return the main url
 * @throws PssInternalException
 */
public static String getMainUrl(String groupName) throws PssInternalException {
    // groupName is ignored; this body matches getMainUrl().
    PmdbManager local = PmdbManager.getInstance();
    
    //while no PMDB, we according to definition have no Db server, only the local stuff...
    if (!local.isReady()) {
        return local.getProxy().getUrl();
    }
    
    boolean isMain = MainThread.isMainThread();
    try {
        // Same switch-and-restore pattern as getMainUrl().
        MainThread.setMainThread (true);
        DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
        return dbProxy.getUrl();
    }
    finally {
        MainThread.setMainThread (isMain);
    }
}

/**
 * for internal infra use only!
 * better before and after in try finally!
 * @param flag
 *      true - function apis refer to the main db
 *      false - function apis refer to the core db
 * @throws PssInternalException
 */
public static void setMainThread (boolean flag) throws PssInternalException {
    // Changes the flag for the calling thread's later calls. Callers should save the old value and
    // restore it in a finally block, as getMainUrl does.
    MainThread.setMainThread (flag);
}

/**
 * Clears the cache of the expiration file
 */
public static final void clearCache() throws PssInternalException {
    // Only the expiration file's cache is cleared. m_isMainMachine keeps its value until expiry is
    // detected.
    m_expiration.clearCache();
}

public static void verifyMainServer () throws PssInternalException {
    // May trigger initialize and so consult the PMDB and site configuration.
    if (isMainServer ()) {
        return;
    }
    throw new InfraException(null,  "this must be invoked on the main Precise FocalPoint server");
}
}
