/*
 * Serves as a base for tree-processing units: the five stage hooks are empty defaults, so a
 * subclass overrides only the stages it needs. The protected helpers derive destination strings
 * from nodes. getDomainPort splits a node's full name into domain and port, with one path for
 * names URLUtil treats as JAX-WS and one for exit points it recognises. getURL strips braces
 * before URLUtil builds the URL, and getNodeDestination maps the node type to a Destinations
 * constant. The helpers share no state beyond the static trace.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.InvalidInvocationException;
import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.sql.SQLDatabaseDefaults;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.URLUtil;

public abstract class AbstractTreeProcessor implements TreeProcessingUnit
{
	private static final Trace trace = Trace.getInstance(AbstractTreeProcessor.class);

	/**
	 * Method preProcessNode.
	 * 
	 * @param stack
	 * @throws InvalidInvocationException
	 */
	public void preProcessNode(ProcessingStack stack) throws InvalidInvocationException, InvalidSubtreeException
	{
	}

	/**
	 * Method postProcessNode.
	 * 
	 * @param stack
	 */
	public void postProcessNode(ProcessingStack stack)
	{
	}

	/**
	 * Method processSQL.
	 * 
	 * @param stack
	 */
	public void processSQL(ProcessingStack stack) throws InvalidSubtreeException
	{
	}

	/**
	 * Method processException.
	 * 
	 * @param stack
	 */
	public void processException(ProcessingStack stack) throws InvalidSubtreeException
	{
	}

	/**
	 * Method compensate.
	 * 
	 * @param stack
	 */
	public void compensate(ProcessingStack stack)
	{
	}

	/**
	 * Given a node get the destination for SQL 
	 * @param node
	 * @return
	 */
	protected String getSQLContributorDestination(SQLContributor node)
	{
		// This default is kept only when no contributor is given; for a non-null node, the node's
		// own value is returned whatever it is.
		String destination = SQLDatabaseDefaults.DB_NAME_SERVER.toString() ;
		
		if (node != null)
		{
			destination = node.getSQLContributorDestination() ;
		}
		else
		{
			// The level is checked first, so the message string is built only when DEBUG is on.
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, this, "node was null. Destination was defined as:" + destination) ;	
		}
		
		return destination ;
	}

    /**
     * let it do the job for both in & out
     * @param node
     */
    protected String[] getDomainPort(PerformanceTreeNode node)
    {
        // Both start empty and are returned as is when the name fits neither path, when URLUtil
        // yields no domainPort, or when any Throwable is caught, including one from a null node.
        String domain = "" ;
        String port = "" ;

        try
        {
            String type = node.getType() ;
            String fullName = node.getFullName() ;
            String domainPort = null ;

            if (URLUtil.isJAXWS(fullName))
            {
                int s = fullName.indexOf("{") ;
                int e = fullName.indexOf("}") ;

                if (s > -1 && e > -1)
                    domainPort = fullName.substring(s + 1, e - 1) ;
                else
                    domainPort = fullName ;

                s = domainPort.indexOf("//") ;

                if (s > -1 )
                    domainPort = domainPort.substring(s + 2) ;

               s = domainPort.indexOf("/") ;

                if (s > -1)
                {
                    domainPort = domainPort.substring(0, s) ;
                }
                // The scheme and path are cut away but any ":port" stays in the domain, so the
                // example above ends as domain "h:80" with an empty port.
                domain = domainPort ;
                port = "";
            }
            else
            {
                if (URLUtil.hasDomainAndPortForExitPoint(fullName, type))
                {
                    // Reached only when URLUtil reports a domain and port for this name and type;
                    // a null domainPort leaves both values empty.
                    domainPort = URLUtil.getDomainPortDestination(fullName) ;

                    if (domainPort != null)
                    {
                        int s =  domainPort.indexOf(":") ;

                        // The search for a second ':' starts three characters after the first,
                        // skipping a "://" that follows it.
                        if (s > -1)
                        {
                             // Considering SAP can have multiple ':' in it
                             int s1 = domainPort.indexOf(":", s+3);

                             // Single-colon case: for "host:8080/x" the port is "8080", and the
                             // domain is everything before the ':'.
                             if (s1 == -1) {
                                 // Suppose server can be host/port:QosCode/...
                                 int e =  domainPort.indexOf("/",s) ; // should be there later on

                                if (e == -1) // if defined would be at the end
                                    e = domainPort.length() ;

                                domain =  domainPort.substring(0, s) ;
                                port =  domainPort.substring(s + 1, e) ;
                             }
                             else {
                            	 // SAP is a special type which can have mutiple ':' in it
                                 int e =  domainPort.indexOf("/",s1+1) ; // should be there later on

                                if (e == -1) // if defined would be at the end
                                    e = domainPort.length() ;
                                domain =  domainPort.substring(s + 3, s1) ;
                                port =  domainPort.substring(s1 + 1, e) ;
                             }
                        }
                        else
                        {
                            domain = domainPort ;

                            // can be host/port only
                            port =  "" ;
                        }
                    }
                }
            }
        }
        catch (Throwable ex) 
        {
			// Every Throwable from the parsing above, such as bad substring bounds or an error
			// inside URLUtil, is logged at ERROR and not rethrown.
			trace.log(TraceLevel.ERROR, this, "Failed to obtain Domain "
											+ "and Port for PerformanceTreeNode:" + node,
											ex);
        }

        return new String[] {domain, port} ;
    }

    /**
     * Gets node URL
     * @param node
     * @return
     */
    protected String getURL(PerformanceTreeNode node)
    {
      String url = null ;
      StringBuffer sb = new StringBuffer() ;
      byte[] fullName = node.getFullName().getBytes() ;
      int z = fullName.length ;

      for (int i=0;i<z;i++)
      {
    	  char c = (char)fullName[i]; 
    	  if (c != '{' && c != '}')
    		  sb.append(c) ;
      }
      
      url = URLUtil.getURL(sb.toString()) ;

      return url ;
    }

    /**
     * get the node destination  
     * @param node
     * @return
     */
    protected String getNodeDestination(PerformanceTreeNode node)
    {
    	String destination = null ;
    	String type = node.getType();
    	
    	// Types are compared ignoring case; since equalsIgnoreCase returns false for null, a null
    	// or unknown type falls through to ExternalCall.
    	if ("RMI".equalsIgnoreCase(type))
    	{
    		destination = Destinations.RMI.toString() ; 
    	}
    	else
    	if ("JDBC".equalsIgnoreCase(type))
    	{
    		destination = Destinations.JDBC.toString() ; 
    	}
    	else
    	if ("JMS".equalsIgnoreCase(type))
    	{
    		destination = Destinations.JMS.toString() ; 
        }
        else
        if ("Tuxedo".equalsIgnoreCase(type))
        {
            destination = Destinations.Tuxedo.toString() ; 
        }
        else
        if ("SAP".equalsIgnoreCase(type) ||
            "SAP RFC".equalsIgnoreCase(type)    )
        {
            destination = Destinations.SAP.toString() ;
        }
    	else
    	if ("Web Service".equalsIgnoreCase(type))
    	{
    		destination = Destinations.WebService.toString() ; 
    	}
    	else
    	if ("Remoting".equalsIgnoreCase(type))
    	{
    		destination = Destinations.Remoting.toString() ; 
    	}
    	else
    	{
    		destination = Destinations.ExternalCall.toString() ; 
    	}
    	
    	return destination ;
    }
}
