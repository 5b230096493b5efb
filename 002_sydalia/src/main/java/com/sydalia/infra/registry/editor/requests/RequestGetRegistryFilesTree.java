/*
 * Handles the get-files-tree request by keeping one GetRegistryFiles per session, creating it when
 * the session has none and storing it back, asking it to resolve the requested path, and then
 * appending its XML followed by a GetRegistryContent XML for the same path to the response.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.registry.editor.core.GetRegistryContent;
import com.sydalia.infra.registry.editor.core.GetRegistryFiles;
import com.sydalia.infra.registry.editor.core.RegistryChildPath;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestGetRegistryFilesTree extends GuiApi {
	public static final String	TYPE				= "get-files-tree";
	private static Class		registryFilesClass	= null;

	public void performRequest( final Element request, final Element response ) throws Throwable {
		// The Class key is taken once from an empty array's component type and cached in a static
		// field that all instances share.
		if( registryFilesClass == null ) {
			final GetRegistryFiles testRegistryFiles[] = new GetRegistryFiles[ 0 ];
			registryFilesClass = testRegistryFiles.getClass().getComponentType();
		}
		GetRegistryFiles files = ( GetRegistryFiles ) getSessionObject( registryFilesClass, false );
		if( files == null ) {
			files = new GetRegistryFiles();
		}
		setSessionObjectByClass( files );

		final String path = XmlUtility.getChildTextMandatory( request, "path" );
		final RegistryChildPath childPath = new RegistryChildPath( path );
		files.getFileForPath( childPath );

		Element root = files.toXml();
		response.addContent( root );

		final GetRegistryContent content = new GetRegistryContent( childPath );
		root = content.toXml();
		response.addContent( root );
	}
}
