/*
 * Models one network socket seen by discovery: its IP, port, owning process, whether it listens
 * and whether it points at the loopback host, plus links to a twin socket and to connection and
 * instance-socket sets. The server name is not passed in but derived by manipulateServerName from
 * the detection server, its name or the IP. That derivation runs at construction and again on
 * every getServerName call while the name is still null or the loopback address. Identity rests on
 * IP, port and the local flag, with the detection server name brought in for loopback and IP-less
 * sockets.
 */
package com.sydalia.autodiscovery.topology;

import java.util.Set;

import net.sourceforge.retroweaver.runtime.java.lang.Long_;

public class ADSocket extends AbstractTopologyBasicEntity implements Cloneable
{
	private static final long serialVersionUID = 9204705772555594577L;
	/**
	 * Marker for a process id or parent process id that was not reported; toString leaves out
	 * either id while it holds this value.
	 */
	public final static long UNKNOWN_PROCESS_ID = -1;
	private Long m_pid = new Long(UNKNOWN_PROCESS_ID);
	private Long m_ppid = new Long(UNKNOWN_PROCESS_ID);
	/**
	 * When set, this Server's main name wins over m_detectionServerName, both in server-name
	 * derivation and in getDetectionServerName.
	 */
	private Server m_detectionServer;
	private String m_detectionServerName;
	private String m_ip;
	private Long m_port;
	private String m_userName;
	private String m_processName;
	private Boolean m_isServerSocket;
	private String m_serverName;
	// Indicates if this socket connected to localhost
	private Boolean m_isLocalSocket;
	// Contains the other socket which is connected to this one.
	private ADSocket m_twinSocket;
	private Set<NetworkConnection> m_connectionsAsLocal;
	private Set<NetworkConnection> m_connectionsAsRemote;
	private Set<InstanceSocket> m_instanceSockets;

	public ADSocket(String detectionServerName, String ip, long port, boolean isServerSocket, boolean isLocalSocket,
			TopologyEntity.DiscoveryStatus discoveryStatus)
	{
		// Process ids, user name and process name are unknown.
		this(detectionServerName, ip, port, isServerSocket, isLocalSocket, UNKNOWN_PROCESS_ID, UNKNOWN_PROCESS_ID, null,
				null, discoveryStatus);
	}

	/**
	 * Boxes every primitive argument and derives the server name last, so manipulateServerName
	 * already sees the IP, the local flag and the detection server name.
	 */
	public ADSocket(String detectionServerName, String ipArg, long portArg, boolean isServerSocket, boolean isLocalSocket, long pid,
			long ppidArg, String userNameArg, String processNameArg, TopologyEntity.DiscoveryStatus discoveryStatus)
    {
		super(discoveryStatus);
		this.m_ip = ipArg;
		this.m_port = new Long(portArg);
		this.m_isServerSocket = new Boolean(isServerSocket);
		this.m_pid = Long_.valueOf(pid);
		this.m_ppid = new Long(ppidArg);
		this.m_userName = userNameArg;
		this.m_processName = processNameArg;
		this.m_isLocalSocket = new Boolean(isLocalSocket);
		this.m_detectionServerName = detectionServerName;
		manipulateServerName();
    }

	private void manipulateServerName() {
		// if there is no server name or it is the loopback address
	    if(m_serverName == null || m_serverName.equals("127.0.0.1")) {
	    	// Throws NullPointerException when the no-arg constructor left m_isLocalSocket null.
	    	if (m_isLocalSocket || m_ip == null || m_ip.equals("127.0.0.1")) {
	    		if (m_detectionServer != null) {
			    	// use server name from server
			    	this.m_serverName = m_detectionServer.getMainServerName();
	    		} else if (m_detectionServerName != null) {
	    			// Detection server may be null, fall back to its name
	    			this.m_serverName = m_detectionServerName;
	    		} else {
	    			this.m_serverName = m_ip;
	    		}
	    	} else {
	    		this.m_serverName = m_ip;
	    	}
	    }
	}

	/**
	 * Leaves every field except the two process ids null.
	 */
	public ADSocket() { }

	@Override
     public TopologyEntity.Type getType() {
		 return TopologyEntity.Type.SOCKET;
	}

	public String getIp() {
	    return m_ip;
    }

	public void setIp(String ip) {
		m_ip = ip;
    }

	public Long getPort() {
	    return m_port;
    }

	private void setPort(Long port) {
	    m_port = port;
    }

	public Long getPid() {
	    return m_pid;
    }

	private void setPid(Long pid) {
	    m_pid = pid;
    }

	public Long getPpid() {
	    return m_ppid;
    }

	private void setPpid(Long ppid) {
	    m_ppid = ppid;
    }

	/**
	 * Recomputes first, so a socket whose name is still null or loopback picks up a detection
	 * server set after construction.
	 */
	public String getServerName() {
		manipulateServerName();
		return m_serverName;
	}

	/**
	 * Falls back to an empty string rather than null when neither the Server nor its stored name
	 * is known.
	 */
	public String getDetectionServerName() {
	    String rc;
	    if (m_detectionServer != null) {
	    	rc = m_detectionServer.getMainServerName();
	    } else if (m_detectionServerName != null) {
	    	rc = m_detectionServerName;
	    } else {
	    	rc = "";
	    }
	    return rc;
    }

	public Boolean getIsServerSocket() {
	    return m_isServerSocket;
    }

	private void setIsServerSocket(Boolean isServerSckt) {
	    m_isServerSocket = isServerSckt;
    }

	@Override
	public int hashCode() {
		String socketKey = "";
		if (m_ip == null || m_ip.equals("127.0.0.1")) {
			socketKey += getDetectionServerName();
		}
		socketKey += "_" + (m_ip==null?"":m_ip);
		// String concatenation renders a null port or flag as "null", so this line runs even on a
		// socket built with the no-arg constructor.
		socketKey += "_" + m_port + "_" + m_isLocalSocket;
		return socketKey.hashCode();
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the twin socket, the detection server
	 * and the three sets with the original.
	 */
	@Override
	public Object clone() {
		Object rc = null;
		try {
			rc = super.clone();
		} catch (CloneNotSupportedException e) {
			rc = new RuntimeException("Clone not supported", e);
		}
		return rc;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("ADSocket: detection server name:" + getDetectionServerName() + " isServerSocket:" + m_isServerSocket);
		sb.append(" Port:" + m_port);
		// m_pid is unboxed for this comparison, so a stored value of -1 is omitted from the text.
		if (m_pid != UNKNOWN_PROCESS_ID) {
			sb.append(" Pid:" + m_pid);
		}
		if (m_ppid != UNKNOWN_PROCESS_ID) {
			sb.append(" PPid:" + m_ppid);
		}
		if (m_ip != null) {
			sb.append(" IP:" + m_ip);
		}
		if (m_userName != null) {
			sb.append(" User name:" + m_userName);
		}
		if (m_processName != null) {
			sb.append(" Process name:" + m_processName);
		}

		return sb.toString();
	}

    public String getProcessName() {
    	return m_processName;
    }

	private void setProcessName(String processName) {
		this.m_processName = processName;
    }

	private void setUserName(String userName) {
		this.m_userName = userName;
    }

	public String getUserName() {
		return m_userName;
    }

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		boolean rc;
		if (obj instanceof ADSocket) {
			ADSocket socket2 = (ADSocket)obj;
			// if the IP is not null then we can use the IP only for comparison,
			// without the ip we compare the detection server name with the other socket's server name.
			String ip2 = socket2.getIp();
			// With both IPs null, this socket's detection server name is matched against the other
			// socket's derived server name, which getServerName computes on the other object.
			rc = (m_ip==null && ip2==null && getDetectionServerName().equals(socket2.getServerName())) || (m_ip!=null && ip2!=null && m_ip.equals(ip2));
			rc = rc && m_port.equals(socket2.getPort());
			rc = rc && m_isLocalSocket.equals(socket2.getIsLocalSocket());
			// for loopback sockets the IP and port alone are not enough, so the detection server name is compared too
			if (rc && (m_ip != null && m_ip.equals("127.0.0.1"))) {
				rc = getDetectionServerName().equals(socket2.getDetectionServerName());
			}
		} else {
			rc = false;
		}
		return rc;
	}

	/**
	 * Formats as server name, colon, port, e.g. "hostA:80"; going through getServerName derives
	 * the name first.
	 */
	public static String createSocketDescription(ADSocket socket)
	{
		StringBuffer sb = new StringBuffer(socket.getServerName());
		sb.append(":");
		sb.append(socket.getPort());
		return sb.toString();
	}

	private Server getDetectionServer() {
		return m_detectionServer;
	}

	/**
	 * Only affects the server name on the next getServerName call, and only while the stored name
	 * is still null or loopback.
	 */
	public void setDetectionServer(Server detectionServer) {
		this.m_detectionServer = detectionServer;
	}

	public Boolean getIsLocalSocket() {
		return m_isLocalSocket;
	}

	private void setIsLocalSocket(Boolean isLocalSocket) {
		m_isLocalSocket = isLocalSocket;
	}

	public ADSocket getTwinSocket() {
		return m_twinSocket;
	}

	public void setTwinSocket(ADSocket twinSocket) {
		m_twinSocket = twinSocket;
	}

	private Set<NetworkConnection> getConnectionsAsLocal() {
		return m_connectionsAsLocal;
	}

	private void setConnectionsAsLocal(Set<NetworkConnection> connectionsAsLocal) {
		m_connectionsAsLocal = connectionsAsLocal;
	}

	private Set<NetworkConnection> getConnectionsAsRemote() {
		return m_connectionsAsRemote;
	}

	private void setConnectionsAsRemote(Set<NetworkConnection> connectionsAsRemote) {
		m_connectionsAsRemote = connectionsAsRemote;
	}

	private Set<InstanceSocket> getInstanceSockets() {
		return m_instanceSockets;
	}

	private void setInstanceSockets(Set<InstanceSocket> instanceSockets) {
		m_instanceSockets = instanceSockets;
	}

	private void setServerName(String serverName) {
	    m_serverName = serverName;
    }
}
