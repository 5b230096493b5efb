/*
 * Decides whether a collector node is licensed by mapping its product and technology onto product
 * and installation-type pairs, which it passes to Util.isNodeLicensed. It then logs the outcome at
 * finer level. The result starts as true, so a product or technology not matched below counts as
 * licensed.
 */
package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

//
// Collector node: license is checked per product and technology
//
public class JKMNodeVICOL extends JKMNode
{

static private LogServices rLogger = LogWizard.getLogger ( "com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT" , true );

// constructor
public JKMNodeVICOL (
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

	boolean rc = true;

	// This equals is case-sensitive, unlike the equalsIgnoreCase test in JKMNodeRegular, so a
	// product of "is" falls through to the default of true.
	if ( nodeProduct.equals ("IS" ) )
		{
		// For IS the technology id, not the product, picks the license that is queried. For
		// example, technology OR checks product OR with type ORCOL, and any other technology keeps
		// rc true.
		if ( nodeTechnologyId.equals ( "OR" ) )
			{
			rc = Util.isNodeLicensed ( "OR" ,"ORCOL" ,nodeServer ,nodeId );
			}

		else if ( nodeTechnologyId.equals ( "SQ" ) )
			{
			rc = Util.isNodeLicensed ( "SQ" ,"SQCOL" ,nodeServer ,nodeId );
			}
		} //endif

	else if ( nodeProduct.equals ("WW" ) )
		{
		// check for Inspector collector
		rc = Util.isNodeLicensed ( nodeProduct ,"WWINS" ,nodeServer ,nodeId );

		// WW counts as licensed if either collector type is licensed; the Web check runs only when
		// the Inspector check returned false.
		if ( !rc )
			{
			// check for Web collector
			rc = Util.isNodeLicensed ( nodeProduct ,"WWWEB" ,nodeServer ,nodeId );
			}
		} //endelseif

	if ( rLogger.finerActive() )
		{
		// The logged type is the node's own nodeType, not the ORCOL, SQCOL, WWINS or WWWEB type
		// that was actually checked.
		String logmsg = "3520109: License for product-(" + nodeProduct
				+ ") with installation type-(" + nodeType
				+ ") on server-(" + nodeServer
				+ ") and node id-(" + nodeId
				+ ") is: " + rc;
		rLogger.finer ( logmsg );
		}

	return rc;

	} //endmethod

} //endclass
