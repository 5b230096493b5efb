/*
 * Node variant whose license check never looks at the node's data: isNodeLicensed returns a fixed
 * true. When finer logging is active it first logs the product, installation type, server and node
 * id with that result. The constructor only forwards its twelve arguments to JKMNode.
 */
package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

//
// Symetrix node: always reported as licensed
//
public class JKMNodeSymetrix extends JKMNode
{

static private LogServices rLogger = LogWizard.getLogger ( "com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT" , true );

// constructor
public JKMNodeSymetrix (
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

	// rc is never reassigned, so the result does not depend on nodeProduct, nodeType or any other
	// field.
	boolean rc = true;

		//
		// for Symetrix license checking is disabled
		//

	if ( rLogger.finerActive() )
		{
		// The message is built only inside the finerActive guard, so no strings are concatenated
		// when finer logging is off.
		String logmsg = "3520108: License for product-(" + nodeProduct
				+ ") with installation type-(" + nodeType
				+ ") on server-(" + nodeServer
				+ ") and node id-(" + nodeId
				+ ") is: " + rc;
		rLogger.finer ( logmsg );
		}

	return rc;

	} //endmethod

} //endclass
