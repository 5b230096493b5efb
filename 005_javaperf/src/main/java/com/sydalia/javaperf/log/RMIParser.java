package com.sydalia.javaperf.log;

import java.util.StringTokenizer;

/* Derives the RMI information from a jvmid string.
The basic information required for RMI - ip address 
							 - port			
							- oid <- "tmcRegistry:<clusterid>" 
								<- "tmcRegistry"
								<- objectname
							- CluserId */

public class RMIParser {
	private String _ip;
	private String _port;
	private String _oid; 
	private String _clusterId;
	

	public RMIParser() {
	}

	public String getClusterId() {
		return _clusterId;
	}

	public String getIPAddress() {
		return _ip;
	}

	public String getObjectId() {
		return _oid;
	}

	public String getPort() {
		return _port;
	}

	
	/**
	 * Each field is parsed on its own, and a part that cannot be found is stored as "-1" instead
	 * of throwing.
	 */
	public String parse(String jvmid) {
		StringBuffer results = new StringBuffer();
		jvmid = trimToIPAddress(jvmid);
		_ip = parseIPAddress(jvmid);
		_port = parsePort(jvmid);
		_oid = parseOid(jvmid);
		_clusterId = parseCluster(jvmid);
		return toString();
		
	}
	
	/**
	 * Tries the id after the slash-tag colon first, then falls back to the first field of a
	 * three-part name after "]:".
	 */
	protected String parseCluster(String jvmid) {
		String clusterId = parseClusterAfterOid(jvmid);
		if (clusterId.equals("-1"))
			clusterId = parseClusterAfterPort(jvmid);
		return clusterId;
	}
	
	
	protected String parseClusterAfterOid(String jvmid) {
		try {
			// find slash after host
			int oidStart = jvmid.indexOf("/");
			// Without a slash there is no oid tag and so no cluster id to find.
			if (oidStart < 0) 
				return "-1";
			else
				oidStart++; // go past slash
			// get everything after the slash
			String oid = jvmid.substring(oidStart);
			// find colon between oid tag and clusterid
			int clusterStart = oid.indexOf(":");
			if (clusterStart < 0) 
				return "-1";
			else
				clusterStart++;
			// get everything after the colon
			return  oid.substring(clusterStart);
		} catch (Exception e) {
			return "-1";
		}
	}
	
	protected String parseClusterAfterPort(String jvmid) {
		try {
			// Expects a form like "...]:cell:node:server'"; the text between "]:" and the next
			// quote is examined.
			int clusterStart = jvmid.indexOf("]:");
			if (clusterStart < 0) 
				return "-1";
			String temp = jvmid.substring(clusterStart + 2);
			// If no quote follows, substring throws and the catch returns "-1".
			int jmvidEnd = temp.indexOf("'");
			temp = temp.substring(0,jmvidEnd);
			// temp should now look somethig like
			// cell_name:node_name:server_name
			// tokenize and check if there are two ":"
			StringTokenizer lexer = new StringTokenizer(temp,":");
			// if there are less or more that two colons
			// then it is not a format we are expecting
			int colonCount = 0;
			while(lexer.hasMoreTokens()) {
				colonCount++;
				lexer.nextToken();
			}
			// The variable counts tokens, not colons: exactly three tokens, that is two colons,
			// are required.
			if (colonCount != 3) 
				return "-1";
			// Example: "c1:n1:s1" gives "c1", the first token, as the cluster id.
			int clusterEnd = temp.indexOf(":");
			return  temp.substring(0,clusterEnd);
		} catch (Exception e) {
			return "-1";
		}
	}
	
	
	
	/**
	 * The address starts after the first "S", or "C" if there is none; a colon right after that
	 * letter is skipped, and the address runs to the next colon.
	 */
	protected String parseIPAddress(String jmvid) {
		try {
		// look for the S or C
			int ipStart = jmvid.indexOf("S");
			if (ipStart == -1)
				ipStart = jmvid.indexOf("C");
			// If neither letter is present, ipStart is -1 and the whole string is scanned from
			// index 0.
			jmvid = jmvid.substring(ipStart+1);
			if (jmvid.charAt(0) == (':'))
				jmvid = jmvid.substring(1);
			int ipEnd = jmvid.indexOf(":");
			return jmvid.substring(0,ipEnd);
		} catch (Exception e) {
			return "-1";
		}
	}
	
	/**
	 * get the oid tag of the jmvid
	 * @param jmvid
	 * @return the oid
	 */
	protected String parseOid(String jmvid) {
		String oid = parseOidAfterSlash(jmvid);
		if (oid.equals("-1")) {
			oid = parseOidAfterOidKeyword(jmvid);
		}
		return oid;

	}
	
	/*
	 * this method will try to find oid after the keyword "oid"
	 */
	protected String parseOidAfterOidKeyword(String jvmid) {
		
		try {
			String oidToken = "oid: '";
			int oidStart = jvmid.indexOf(oidToken);
			// A match at index 0 is rejected along with no match, which also makes the method fall
			// through to "-1".
			if (oidStart <= 0)
				return "-1";
			String temp = jvmid.substring(oidStart + oidToken.length());
			int lastQuote = temp.indexOf("'");
			return temp.substring(0,lastQuote);
		} catch (Exception e) {
			return "-1";
		}
		
	}
	
	/*
	 * this method will try and find oid after the slash. 
	 * If this method fails trying again after the keyword oid
	 * is the best approach.
	 */
	
	protected String parseOidAfterSlash(String jvmid) {

		try {
			// find slash after host
			int oidStart = jvmid.indexOf("/");
			if (oidStart < 0) 
				return "-1";
			else
				oidStart++; // go past slash
			// get everything after the slash
			String oid = jvmid.substring(oidStart);
			// look for the colon that ends the oid
			// the oid should go from after the slash
			// to the colon
			int oidEnd = oid.indexOf(":");
			// Without a colon, the rest of the string after the slash is the oid.
			if (oidEnd < 0) {
				// this handles the case where there is no colon
				return oid;
			} else {
				return oid.substring(0,oidEnd); // this would be oid
			}
		} catch (Exception e) {
			return "-1";
		}
	}
	
	/**
	 * get the port. Look for the open square bracket then load everything
	 * before the first comma
	 * 
	 * @param jvmid
	 * @return the port string
	 */
	protected String parsePort(String jvmid) {
		try {
			// Port is the text between the first "[" and the first ","; if that comma comes before
			// the bracket, substring throws and the result is "-1".
			int portStart = jvmid.indexOf("[");
			int portEnd = jvmid.indexOf(",");
			return jvmid.substring(portStart + 1, portEnd);
		} catch (Exception e) {
			return "-1";
		}
	}

	
	/**
	 * return a string with all of the variales contatentated together
	 */
	public String toString() {
		return new StringBuffer().append("[ip=").append(_ip)
		.append(" port=").append(_port)
		.append(" oid=").append(_oid)
		.append(" clusterId=").append(_clusterId).append("]").toString();
	}

	protected String trimToIPAddress(String jvmid) {
		try {
			int jvmidStart = jvmid.indexOf("jvmid");
			int firstQuote = jvmid.indexOf("'");
			// Drops everything up to the first quote only when "jvmid" comes before that quote;
			// otherwise the input is returned unchanged.
			if ((jvmidStart > 0) && (firstQuote > jvmidStart)) {
				return jvmid.substring(firstQuote + 1);
			} else {
				return jvmid;
			}
		} catch (Exception e) {
			return jvmid;
		}

	}
	

}
