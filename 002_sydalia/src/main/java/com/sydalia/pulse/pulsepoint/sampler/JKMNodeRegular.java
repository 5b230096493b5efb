package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

//
// Regular node: license is checked through Util unless the product is PW
//
public class JKMNodeRegular extends JKMNode
{

static private LogServices rLogger = LogWizard.getLogger ( "com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT" , true );

// constructor
public JKMNodeRegular (
	String node_Id
	,String node_Instance
	,String node_InstanceId
	,String node_Server
	,String node_Product
	,String node_Type
	,String nodeTechnologyName
	,String node_FocalPointId
	,String node_KmInstallationId
	,String node_Port
	,int node_ProductPort
	,String pulse_PointServer )
	{
	super ( node_Id
		    ,node_Instance
		    ,node_InstanceId
		    ,node_Server
		    ,node_Product
		    ,node_Type
		    ,nodeTechnologyName
		    ,node_FocalPointId
		    ,node_KmInstallationId
		    ,node_Port
		    ,node_ProductPort
		    ,pulse_PointServer );

	} //endconstructor

// this method implements the node specific license checking
public boolean isNodeLicensed ()
	{

	boolean rc = false;

	// The product match ignores case here, so "pw" and "Pw" also skip the Util lookup; a null
	// nodeProduct throws before any check.
	if ( nodeProduct.equalsIgnoreCase( "PW" ) )
		{
		//
		// PW nodes are always assumed to be licensed
		//
		rc = true;
		}
	else
		{
		// Passes the node's own product and installation type, unlike the collector node which
		// maps them to fixed collector types.
		rc = Util.isNodeLicensed ( nodeProduct ,nodeType ,nodeServer ,nodeId );
		}

	// The message is built only when finer logging is on, so the string concatenation costs
	// nothing otherwise.
	if ( rLogger.finerActive() )
		{
		String logmsg = "3520107: License for product-(" + nodeProduct
				+ ") with installation type-(" + nodeType
				+ ") on server-(" + nodeServer
				+ ") and node id-(" + nodeId
				+ ") is: " + rc;
		rLogger.finer ( logmsg );
		}

	return rc;

	} //endmethod

} //endclass
