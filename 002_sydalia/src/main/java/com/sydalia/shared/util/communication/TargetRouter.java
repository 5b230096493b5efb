package com.sydalia.shared.util.communication;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.Hashtable;
import java.util.StringTokenizer;

/** 
 * Routes client calls to specific servers based on aliases
 * <br>receives a routing alias and translates it to the specific routing data
 * <br>(server, port and product), using a db lookup where needed.
 *
 * <br> Supported prefixes:
 *	* /install_id/<s>                    ==> used for specific installation id
 *	* /product_n_code/<s>/<s>            ==> first <s> is the product code, second is the installation code
 *	* /server_n_code/<s>/<s>             ==> first <s> is the name of the server, second is the code used as product
 *	* /server_id/<s>                     ==> the server id of the installation
 *	* /main                              ==> focal server
 *	* /server_n_port/<s>/<s>             ==> first <s> is the name of the server, second is the port
 *	* /application_name/<s>              ==> routing data by application name
 *	* /proxy/<s> optionally followed by one of the previous aliases  ==> for reaching an internal proxy server
 */
public class TargetRouter
{
	/**
	 * Cache keys differ per alias kind: the raw id for install_id, "name/code" for product_n_code
	 * and server_n_code, "id/<id>" for server_id, and the full alias for proxy and
	 * application_name. An install id written as "a/b" would share a key with a product_n_code
	 * entry.
	 */
	private static volatile Hashtable<String, TargetRouterData> m_cache = new Hashtable<String, TargetRouterData>();

	/**
	 * Loaded lazily once from the registry and reset by clearCache.
	 */
	private static volatile Boolean m_isRelayToMain = null;
	private static int m_relayToMainPort;

	private String m_product;
	private String m_serverFullName;
	private String m_serverAlias;
	private int m_baPort;
	private String m_alias;

	public TargetRouter(String code) throws PssInternalException
	{
		// The order of the checks matters: "/main" is a plain prefix test, so any alias starting
		// with "/main" is routed to main.
		m_alias = code;
		if (m_alias.startsWith("/install_id/"))
		{
			String id = m_alias.substring("/install_id/".length());
			getInstallation(id);
		}
		else if (m_alias.startsWith("/product_n_code/"))
		{
			String id = m_alias.substring("/product_n_code/".length());
			int pos = id.indexOf('/');
			if (pos == -1)
			{
				throw new CommunicationException(new StringBuffer().append("could not interpretate communication alias:").append(m_alias).toString());
			}
			String name = id.substring(0, pos);
			// Everything after the first slash becomes the code, e.g. "/product_n_code/AB/CD/E"
			// gives name AB and code "CD/E".
			String type = id.substring(pos + 1);

			getProductAndCode(name, type);
		}
		else if (m_alias.startsWith("/server_n_code/"))
		{
			String id = m_alias.substring("/server_n_code/".length());
			int pos = id.indexOf('/');
			if (pos == -1)
			{
				throw new CommunicationException(new StringBuffer().append("could not interpretate communication alias:").append(m_alias).toString());
			}
			String name = id.substring(0, pos);
			String type = id.substring(pos + 1);

			getServerAndCode(name, type);
		}
		else if (m_alias.startsWith("/server_id/"))
		{
			String id = m_alias.substring("/server_id/".length());
			getServerIdRoute(id);
		}
		else if (m_alias.startsWith("/main"))
		{
			getMainRoute();
		}
		else if (m_alias.startsWith("/server_n_port/"))
		{
			// Not cached. A non-numeric port throws NumberFormatException, and m_product is left
			// null.
			getServerAndPort();
		}
		else if (m_alias.startsWith("/proxy/"))
		{
			getProxyAdress();
		}
		else if (m_alias.startsWith("/application_name/"))
		{
			getProxyAdressByApplicationName();
		}
		else
		{
			throw new CommunicationException(new StringBuffer().append("unknown communication alias prefix:").append(m_alias).toString());
		}
	}

	private void getProxyAdressByApplicationName() throws PssInternalException
	{
		String key = m_alias;
		//check first if in the cache
		if (getFromCache(key))
		{
			return;
		}

		TargetRouterData routerData = TargetRouterData.getRouterDataByAliasApplicationName(m_alias);
		m_serverAlias = routerData.getServerAlias();
		m_serverFullName = routerData.getAddress();
		m_baPort = routerData.getMainPort();
		m_product = routerData.getProduct();

		saveToCache(key);

	}

	private void getProxyAdress() throws PssInternalException
	{
		String key = m_alias;
		//check first if in the cache
		if (getFromCache(key))
		{
			return;
		}
		// A proxy alias that contains another alias is resolved through that inner alias;
		// otherwise it is looked up as a plain proxy.
		TargetRouterData data = getComplexProxyAliasData();

		if (data == null)
		{
			data = TargetRouterData.getRouterDataByAliasProxy(m_alias);
		}

		m_serverAlias = data.getServerAlias();
		m_serverFullName = data.getAddress();
		m_baPort = data.getMainPort();
		m_product = data.getProduct();

		saveToCache(key);

	}

	/**
	 * strip the proxy alias part of the complex alias 
	 * @param alias
	 * @return proxy alias part
	 * @throws PssInternalException
	 */
	public static String getComplexProxyAlias(String alias) throws PssInternalException
	{
		// Only checks that another alias prefix appears somewhere after "/proxy/", not that it
		// starts right after the proxy name.
		if (!alias.startsWith("/proxy/"))
			return null;

		//contains one of the other aliases?
		if (!net.sourceforge.retroweaver.runtime.java.lang.String_.contains(alias, "/product_n_code/")
			&& !net.sourceforge.retroweaver.runtime.java.lang.String_.contains(alias, "/server_n_code/")
			&& !net.sourceforge.retroweaver.runtime.java.lang.String_.contains(alias, "/install_id/")
			&& !net.sourceforge.retroweaver.runtime.java.lang.String_.contains(alias, "/server_n_port/")
			&& !net.sourceforge.retroweaver.runtime.java.lang.String_.contains(alias, "/server_id/")
			&& !net.sourceforge.retroweaver.runtime.java.lang.String_.contains(alias, "/main"))
			return null;

		//get the proxy part of the alias ( the 1st 2 tokens)
		StringTokenizer token = new StringTokenizer(alias, "/");
		//skip the "proxy" token
		String proxyAlias = token.nextToken();

		//get the proxy prefix + the server alias
		proxyAlias = new StringBuffer().append("/proxy/").append(token.nextToken()).toString();

		return proxyAlias;
	}

	/**
	 * Is this complex alias data , i.e. for instance:
	 * <br>/proxy/PROXY1/server_n_code/SERVER1/IN   
	 * @return complex data
	 * @throws PssInternalException
	 */
	public TargetRouterData getComplexProxyAliasData() throws PssInternalException
	{
		String proxyAlias = getComplexProxyAlias(m_alias);
		if (proxyAlias == null)
		{
			return null;
		}

		//remove the proxy alias from this alias
		String otherAlias = m_alias.substring(proxyAlias.length());

		//load the data according to the other alias
		AliasTranslator aliasTranslator = new AliasTranslator(otherAlias, proxyAlias);
		TargetRouterData data = aliasTranslator.getRoutingData();

		return data;
	}

	private void getServerAndPort() throws CommunicationException
	{
		String id = m_alias.substring("/server_n_port/".length());
		int pos = id.indexOf('/');
		if (pos == -1)
		{
			throw new CommunicationException(new StringBuffer().append("could not interpretate communication alias:").append(m_alias).toString());
		}
		String name = id.substring(0, pos);
		String port = id.substring(pos + 1);

		m_serverFullName = name;
		m_serverAlias = m_serverFullName;
		m_baPort = Integer.parseInt(port);
	}

	private boolean isRelayToMain() throws PssInternalException
	{
		if (m_isRelayToMain == null)
		{
			// The port is read before the flag is set, so a thread that sees a non-null flag also
			// sees the port.
			m_relayToMainPort = QuickRegistry.getValueInt("/registry/products/infrastructure/relay/settings/port");
			m_isRelayToMain =
				Boolean.valueOf(QuickRegistry.getValueBoolean("/registry/products/infrastructure/relay/settings/active"));
		}
		return m_isRelayToMain.booleanValue();
	}

	private void getMainRoute() throws PssInternalException
	{
		// In relay mode, the server comes from the focal infrastructure installation but the port
		// is the relay port from the registry.
		if (isRelayToMain())
		{
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("product_code", RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
			hash.put("installation_code", InstallationCode.FOCAL.getCode());
			getParms("GetInstallationDetailsByProdAndInstallType", hash, null);
			m_baPort = m_relayToMainPort;
		}
		else
		{
			m_serverFullName = MainRegistryDetails.getInstance().getMainHost();
			m_serverAlias = m_serverFullName;
			// The exception is thrown without logging, and no route is set.
			if (m_serverFullName == null || m_serverFullName.length() == 0)
			{
				CommunicationException e = new CommunicationException("main initialize not done yet");
				e.setPerformLog(false);
				throw e;
			}
			m_baPort = MainRegistryDetails.getInstance().getMainPort();
		}

		m_product = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
	}

	private void getInstallation(String id) throws PssInternalException
	{
		if (getFromCache(id))
		{
			return;
		}

		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("installation_id", id);
		getParms("GetInstallationDetailsByInstallationId", hash, null);

		saveToCache(id);
	}

	private void getProductAndCode(String name, String code) throws PssInternalException
	{
		String key = new StringBuffer().append(name).append("/").append(code).toString();
		if (getFromCache(key))
		{
			return;
		}

		PmdbManager manager = PmdbManager.getInstance();
		// While PMDB is not ready, the route goes to the database server. That route is still
		// cached and will be used after PMDB becomes ready, until clearCache is called.
		if (manager.isReady())
		{
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("product_code", name);
			hash.put("installation_code", code);
			getParms("GetInstallationDetailsByProdAndInstallType", hash, null);
		}
		else
		{
			// pmdb not ready, route to its database server as infrastructure
			DbServer server = manager.getServer(null);
			m_serverAlias = server.getName();
			m_serverFullName = server.getFullName();
			m_baPort = server.getPort();
			m_product = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
		}

		saveToCache(key);
	}

	private void getServerAndCode(String name, String code) throws PssInternalException
	{
		String key = new StringBuffer().append(name).append("/").append(code).toString();
		if (getFromCache(key))
		{
			return;
		}

		//the installation is looked up under the infrastructure product, the code is used as the product
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("server_name", name);
		hash.put("product_code", "IN");
		// The server is looked up as the IN installation, and the product is then replaced by the
		// code part of the alias.
		getParms("GetInstallationDetailsByInstallTypeAndServerName", hash, code);

		saveToCache(key);
	}

	private void getServerIdRoute(String id) throws PssInternalException
	{
		String key = new StringBuffer().append("id/").append(id).toString();
		if (getFromCache(key))
		{
			return;
		}

		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("server_id", id);
		getParms("GetInstallationDetailsByServerId", hash, null);

		saveToCache(key);
	}

	private void getParms(String name, Hashtable<String, String> hash, String alternateProduct) throws PssInternalException
	{
		I3DbQuery query = new I3DbQuery(name, "in_communication.xml", hash);
		// Only the first matching row is used when more than one row matches.
		if (query.countAffectedRows() == 0)
		{
			throw new CommunicationException(new StringBuffer().append("alias not found (").append(m_alias).append(")").toString());
		}
		query.skipToNextRow();

		m_serverAlias = query.getCurrentRowColumnValue("SERVER_NAME");
		m_serverFullName = query.getCurrentRowColumnValue("SERVER_FULL_NAME");
		m_baPort = query.getCurrentRowColumnValueAsInteger("SERVER_PORT");
		m_product = query.getCurrentRowColumnValue("PRODUCT_CODE");

		if (alternateProduct != null)
		{
			m_product = alternateProduct;
		}
	}

	private void saveToCache(String key)
	{
		TargetRouterData data = new TargetRouterData(m_product, m_serverAlias, m_serverFullName, m_baPort);
		m_cache.put(key, data);
	}

	private boolean getFromCache(String key)
	{
		if (!m_cache.containsKey(key))
		{
			return false;
		}

		TargetRouterData data = m_cache.get(key);
		m_serverAlias = data.getServerAlias();
		m_serverFullName = data.getAddress();
		m_baPort = data.getMainPort();
		m_product = data.getProduct();

		return true;
	}

	/**
	 * @return the serverFullName
	 */
	public String getAddress()
	{
		return m_serverFullName;
	}

	/**
	 * @return the serverAlias
	 */
	public String getServerAlias()
	{
		return m_serverAlias;
	}

	/**
	 * @return the port
	 */
	public int getMainPort()
	{
		return m_baPort;
	}

	/**
	 * @return the product
	 */
	public String getProduct()
	{
		return m_product;
	}

	/**
	 * clear the static cache
	 */
	public static void clearCache()
	{
		// Replaces the map rather than clearing it, so readers already holding the old map are not
		// affected.
		m_cache = new Hashtable<String, TargetRouterData>();
		m_isRelayToMain = null;
	}

}
