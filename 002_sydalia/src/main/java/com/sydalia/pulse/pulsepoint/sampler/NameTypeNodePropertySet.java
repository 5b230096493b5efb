/*
 * Key that identifies a node by instance name, server and agent type. equals and hashCode both use
 * all three fields, so equal keys find the same entry in hash-based collections.
 */
package com.sydalia.pulse.pulsepoint.sampler;

/**
* Name type based node key
*/
public class NameTypeNodePropertySet implements NodeKey
	{
	private String instanceName ;
	private String instanceServer ;
	private String agentType ;

  public NameTypeNodePropertySet(String newInstanceName, String newInstanceServer, String newAgentType)
		{
		instanceName = newInstanceName ;
		instanceServer = newInstanceServer ;
		agentType = newAgentType ;
		}

	public boolean equals(Object other)
		{
    boolean rc = false ;

    if(other instanceof NameTypeNodePropertySet)
			{
			NameTypeNodePropertySet nodeKey = (NameTypeNodePropertySet)(other) ;

      // A null field in this key throws NullPointerException here and in hashCode. Null fields in
      // the other key just make equals return false.
      if((instanceName.equals(nodeKey.instanceName)) &&
         (agentType.equals(nodeKey.agentType)) &&
         (instanceServer.equals(nodeKey.instanceServer)))
        {
				rc = true ;
        }
			}

		return rc ;
		}

	public int hashCode()
		{
		// The weighted sum may overflow and wrap, but equal keys still produce equal hashes.
		return instanceServer.hashCode() * 10000 + agentType.hashCode() * 1000 + instanceName.hashCode() ;

		}

  public String toString()
		{
    return "[instanceName=" + instanceName + " ,server=" + instanceServer + ", agent type=" + agentType + "]" ;

		}
	}
