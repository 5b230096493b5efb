/*
 * Loads the J2EE vendor definitions from the product registry's "application-types" tree once and
 * serves them by code. The first construction builds the shared static map, and every later
 * instance reads that same map. Lookups go produce → produceByType → getByName, which either
 * returns the vendor or throws with the list of valid codes.
 */
package com.sydalia.j2ee.setup.components.types.vendors;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

@SuppressWarnings({"unchecked"})
public class FactoryJ2eeVendor
{
	// Shared by all instances; it stays null until a constructor finishes reading the registry
	// tree.
	private static HashMap < String , J2eeVendor > m_vendors = null;
	
	
	public FactoryJ2eeVendor() throws PssInternalException
	{
		if ( m_vendors == null )
		{
			// The map is filled locally and published only at the end, so a registry or parse
			// failure leaves m_vendors null and the next construction tries again. If two entries
			// share a code, the later one replaces the earlier one.
			HashMap < String , J2eeVendor > vendors = new HashMap < String , J2eeVendor > ();
			
			Element applicationTypesXml = SetupRegistrySettings.getInstance().getProductTree( RegisteredProductJ2ee.PRODUCT_CODE , "application-types" );
			for ( Object application : applicationTypesXml.getChildren() )
			{
				Element applicationXml = ( Element ) application;
				J2eeVendor vendor = new J2eeVendor( applicationXml );
				
				vendors.put( vendor.getCode() , vendor );
			}
			
			m_vendors = vendors;
		}
	}
	
	
	public J2eeVendor produce( Parameters parameters ) throws PssInternalException
	{
		// The "j2ee-type" parameter is requested with the flag set to true.
		String type = parameters.getParameterValue( "j2ee-type" , true );
		
		return produceByType( type );
	}
	
	
	public J2eeVendor produceByType( String type ) throws PssInternalException
	{
		return getByName( type );
	}
	
	
	public J2eeVendor getByName( String name ) throws PssInternalException
	{
		J2eeVendor vendor = m_vendors.get( name );
		if ( vendor != null )
		{
			return vendor;
		}
		
		// The message lists every registered code, so a bad value such as "Jboss" reports the
		// codes that are accepted.
		InfraException e = new InfraException( null , name + " is " + 
				"invalid. allowed values are " + new EnhancedSet( m_vendors.keySet() ).toNiceString() );
		throw e;
	}
	
	
	public LinkedList < J2eeVendor > getAllTypes() throws PssInternalException
	{
		// Builds a new list on each call and sorts it by vendor code through J2eeVendor.compareTo,
		// so callers get a stable alphabetical order.
		LinkedList < J2eeVendor > list = new LinkedList < J2eeVendor > ();
		list.addAll( m_vendors.values() );
		Collections.sort( list );
		
		return list;
	}
}
