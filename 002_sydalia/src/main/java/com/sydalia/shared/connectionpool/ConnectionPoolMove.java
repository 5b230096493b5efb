/*
 * Rewrites the signature-password and url registry entries of JDBC connection pools, either for
 * one named pool or for all of them. Each update first reloads every pool definition from the
 * registry into the three static maps. It then resolves aliases to the pool they point at and
 * derives a new url from host, port, database, type and any instance name. Both entries go out as
 * delete-then-set pairs in one registry request. From main, one argument picks a single pool;
 * otherwise every pool except hsql, events and main is updated.
 */
package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ConnectionPoolMove {

	private static ConnectionPoolMove cpd = null;
	/**
	 * Parameters of each real pool, keyed by pool name; each inner map holds child element name to
	 * its text.
	 */
	private static HashMap<String, HashMap<String, String>> poolsHm = null;
	/**
	 * For alias entries, the name of the entry the alias points at.
	 */
	private static HashMap<String, String> aliasProperties = null;
	/**
	 * Each pool name read from the registry, mapped to "alias" or "pool".
	 */
	private static HashMap<String, String> poolsType = null;

	// ////////////////////////////////
	// Constructors

	private ConnectionPoolMove()
	{
	}

	// ////////////////////////////////
	// Real Constructor
	public synchronized static ConnectionPoolMove getInstance()
	{
		if (cpd==null)
			cpd=new ConnectionPoolMove();
		return cpd;
	}

	private void initPools()
	{
		// The maps are replaced, not cleared, so each call starts from the current registry
		// contents; if the fetch fails they stay empty and only the +FAIL lines are printed.
		aliasProperties = new HashMap<String, String>();
		poolsHm = new HashMap<String, HashMap<String, String>>();
		poolsType = new HashMap<String, String>();

		RegistryResponseHandler rrh;
		try {
			RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);
			rrb.addGet(2, "registry/connection-pools/jdbc/pools");
			rrh = rrb.sendRequestToFocal();
			Element e = rrh.getResponse(2);
			Element pools = e.getChild("pools");
			handlePools(XmlUtility.getChildren(pools));
		} catch (PssInternalException re) {
			System.out.println("+FAIL");
			System.out.println("+17310:Unable to retrieve pool information from the registry because: %reason%");
			System.out.println("+PARAM reason=" + StringUtil.findAndReplace(re.getMessage(), "\n", " "));
		}
	}

	private void handlePools(List<Element> pools) {
		for (int counter = 0; counter < pools.size(); counter++){
			HashMap<String, String> hm = new HashMap<String, String>();
			Element e = pools.get(counter);
			String name = e.getName();
			List<Element> params = XmlUtility.getChildren(e);
			for (int paramCounter = 0; paramCounter < params.size(); paramCounter++){
				Element param = params.get(paramCounter); 
				hm.put(param.getName(), param.getText());
			}
			// An entry with an alias child is stored only as an alias, and its other children are
			// dropped.
			if (hm.containsKey("alias"))
			{
				poolsType.put(name, "alias");
				aliasProperties.put(name, hm.get("alias"));
			}
			else
			{
				poolsType.put(name, "pool");
				poolsHm.put(name, hm);
			}
		}

	}

	private synchronized void updateAllPools() throws Exception 
	{
		initPools();
		Iterator<String> itor = poolsType.keySet().iterator();
		while (itor.hasNext())
		{
			String poolName = itor.next();
			if (poolsType.get(poolName).equals("pool"))
			{
				if (!poolName.equals("hsql")
						&& !poolName.equals("events")
						&& !poolName.equals("main"))
					
					updatePool(poolName);
			}
		}
	}

	public synchronized void updatePool(String poolName) throws Exception 
	{
		initPools();
		// Follows alias links until it reaches a name not marked "alias", so the writes below
		// target the real pool.
		String origingalPoolName = getOriginalPool(poolName);
		HashMap<String, String> poolHm = poolsHm.get(origingalPoolName);
		String host = poolHm.get("host");
		String dbName = poolHm.get("db-name");

		String value;
		I3Encrypt i3e = new I3Encrypt();
		// The signature is the encrypted concatenation of pool name, host and database name, e.g.
		// "pool1"+"srv"+"sales" gives encrypt("pool1srvsales"); it is computed before the hsql
		// branch clears dbName.
		value = i3e.encrypt(origingalPoolName
								+ host
								+ dbName);

		String urlTag=poolHm.get("url");
		String instanceName=null;

		// For a url such as "...host\inst;database=x", this keeps "\inst" (up to the next ";" or
		// the end) and appends it to host as the instance name.
		if (urlTag.indexOf("\\")!=-1)
		{
			int end = urlTag.indexOf(";", urlTag.indexOf("\\"));
			instanceName=host+urlTag.substring(urlTag.indexOf("\\"), end == -1 ? urlTag.length() : end);
		}

		DBTypes type=DBTypes.getDBType(poolHm.get("type"));

		int port=0;
		// The port stays 0 when the pool has no port entry; a non-numeric entry throws
		// NumberFormatException out of updatePool.
		if (poolHm.get("port")!=null)
			port = Integer.parseInt(poolHm.get("port"));


		String hsqlLocation = "";
		if (poolHm.get("type").equals("hsql"))
		{
			String url = poolHm.get("url");
			// The hsql location is the url text after the last colon, e.g.
			// "jdbc:hsqldb:file:data/db" gives "data/db"; with no colon it stays empty.
			int pos = url.lastIndexOf(':');
			if (pos != -1)
				hsqlLocation = url.substring(pos+1,url.length());
			dbName="";
		}


		RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);

		// Each entry is deleted before it is set in the same request, so any existing value is
		// replaced.
		rrb.addDelete   (1, "registry/connection-pools/jdbc/pools/" + origingalPoolName + "/" + "signature-password");
		rrb.addSet      (2, "registry/connection-pools/jdbc/pools/" + origingalPoolName + "/" + "signature-password"	, value);
		
		rrb.addDelete   (1, "registry/connection-pools/jdbc/pools/" + origingalPoolName + "/" + "url");
		rrb.addSet      (2, "registry/connection-pools/jdbc/pools/" + origingalPoolName + "/" + "url"	, JdbcUrlBuilder.getJdbcUrl(type,host,port,dbName,hsqlLocation,origingalPoolName,instanceName,null,null,null));
	
		
		rrb.sendRequestToFocal();
	}


	private String getOriginalPool(String poolName) 
	{
		String type = poolsType.get(poolName);
		String name=poolName;
		while (type == "alias")
		{
			name = aliasProperties.get(name);
			type = poolsType.get(name);
		}
		return name;
	}
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		try {
			ConnectionPoolMove cpm = ConnectionPoolMove.getInstance();
			if (args.length == 1)
				cpm.updatePool(args[0]);
			else
				cpm.updateAllPools();
		} catch (Throwable th) {
			System.out.println("Received the following error "
					+ th.getMessage());
			th.printStackTrace();
		}
	}
}
