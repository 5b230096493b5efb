package com.sydalia.infra.communication.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.AliasTranslator;
import com.sydalia.shared.util.communication.TargetRouterData;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Translates incoming alias to outgoing alias.<br>
 * <br>
 * In case that a proxy is a relay, and relay to servers is true, the alias
 * is prefixed with the proxy id.<br>
 * <br>
 * current tactic: <br>
 * memory caches alias lookup. it is not expected to change since last install.<br>
 */
public class RelayAliasTranslator
{

    //
    // Member objects
    //

    /* we really don't care which request thread updates the hash table
     * synchronized access here might actually take longer to complete work.
     */
    private volatile static Hashtable<String, String> m_cache = new Hashtable<String, String>();

    private String m_alias;


    //
    // Methods
    //

    /**
     * Constructor
     * @param alias alias to translate
     */
    public RelayAliasTranslator(String alias)
    {
        m_alias = alias;
    }

    public String getTranslatedAlias() throws PssInternalException
    {
        // Translations are cached per alias until clearCache runs; concurrent misses may compute
        // the same value twice, and the last put wins.
        String translatedAlias = m_cache.get(m_alias);
        if (translatedAlias == null)
        {
            translatedAlias = translateAlias();
            m_cache.put(m_alias, translatedAlias);
        }
        return translatedAlias;
    }


    public static void clearCache() throws PssInternalException
    {
        m_cache = new Hashtable<String, String>();
    }


    private String translateAlias() throws PssInternalException
    {
        String translatedAlias = m_alias;

        // create a translator that parses the alias.
        AliasTranslator translator = new AliasTranslator(m_alias);

        // get routing data for this alias. use it to get the server data
        TargetRouterData targetRouterData = translator.getRoutingData();
        DbServer dbServer = DbServer.loadByFullNameAndPort(targetRouterData.getAddress(), targetRouterData.getMainPort(), false, true);

        // calculate relay
        if (isRelayToServersRequired(dbServer.getProxy()))
        {
            if(m_alias.startsWith("/install_id/"))
            {
                // Expects "/install_id/<number>/..."; the first token is the literal install_id
                // and the second is parsed as an integer installation id.
                StringTokenizer token = new StringTokenizer(m_alias, "/");

                token.nextToken(); // skip the "install_id" token

                String installationId = token.nextToken();
                DbInstallation dbInstallation = DbInstallation.loadById(Integer.parseInt(installationId), true);

                translatedAlias = "/install_id/" + dbInstallation.getTranslatedId();
            }

            // The proxy prefix is added after any install id translation, e.g. "/install_id/7"
            // becomes "/proxy/3/install_id/<translated id>".
            translatedAlias = "/proxy/" + dbServer.getProxy().getId() + translatedAlias;
        }

        return translatedAlias;
    }

    public static boolean isRelayToServersRequired(DbProxy dbProxy) throws PssInternalException
    {
        // ignore relay if main not installed.
        DbInstallation main = DbInstallation.loadByComponentInstallationTypeUnique
            (RegisteredProductInfrastructure.TYPE_MAIN, false, false);
        // Without an installed main component, no relay prefix is ever applied.
        if (main == null)
        {
            return false;
        }

        // already at main. no need for relay
        if (dbProxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy()))
        {
            return false;
        }

        // this proxy is not a relay.
        if (dbProxy.getRelayToServers() == false)
        {
            return false;
        }

        return true;
    }
}
