/*
 * Searches the registry for a text pattern and returns the editor paths of the elements whose name
 * or text contains it. The editor path is turned into a registry path, and a section ending in "
 * (alias)" limits the search to that proxy's copy under /main/registry_proxies. Otherwise the
 * local tree is searched, and when more than one proxy exists each proxy's copy is searched as
 * well. The recursive search rebuilds editor-style paths, numbers repeated sibling names and tags
 * proxy-specific files with the proxy alias. Results go into a set, so a path found twice is
 * listed once.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.StringListFieldGetter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.HashSet;

import org.jdom.Element;

public class RequestSearch extends GuiApi {
	public static final String	TYPE	= "search";

	private HashSet<String>		m_paths;
	/**
	 * Set by getPath from the first " (alias)" section, and when it stays null the search starts
	 * from the local tree.
	 */
	private DbProxy				m_proxy;
	private String				m_pattern;

	@Override
	public void performRequest( final Element request, final Element response ) throws Throwable {
		m_pattern = XmlUtility.getChildTextMandatory( request, "search" );
		String editorPath = XmlUtility.getChildTextMandatory( request, "path" );
		m_paths = new HashSet<String>();
		editorPath = editorPath.trim();

		final String path = getPath( editorPath );

		if( m_proxy == null )// searching on local tree, and maybe trees of all nodes
		{
			final Element data = QuickRegistry.getTree( path );
			final DbProxies proxies = DbProxies.loadAll( true );
			// With exactly one proxy, the local pass includes proxy-specific files and no proxy
			// pass runs. With more proxies, the local pass skips them and each proxy's own tree
			// supplies them under its alias.
			if( proxies.size() == 1 ) {
				search( editorPath, path, data, null, true );
			}
			else {
				search( editorPath, path, data, null, false );
				for( final DbProxy proxy : DbProxies.loadAll( true ) ) {
					searchProxy( proxy, editorPath, path );
				}
			}
		}
		else { // searching a specific proxy, NOT local tree
			searchProxy( m_proxy, editorPath, path );
		}

		final EnhancedList<String> list = new EnhancedList<String>( new StringListFieldGetter() );
		list.addAll( m_paths );
		list.printList( response, "path", UiLanguage.DEFAULT, true, false );
	}

	private void searchProxy( final DbProxy proxy, final String editorPath, final String path ) throws PssInternalException {
		String proxyPath = "/main/registry_proxies/proxy" + proxy.getId();
		proxyPath += "/" + path;

		final Element data = QuickRegistry.getTree( proxyPath, false );
		if( data == null ) {
			return;
		}

		search( editorPath, path, data, proxy, true );
	}

	/**
	 * Rebuilds a slash-terminated registry path from the editor path, dropping empty sections and
	 * any " (...)" suffix. For example, "/a/b (p1)/c" becomes "/a/b/c/", and the proxy with alias
	 * p1 is loaded when none was set yet.
	 */
	private String getPath( final String editorPath ) throws PssInternalException {
		String path = "/";
		final String[] sections = editorPath.split( "/" );
		for( String section : sections ) {
			if( section.length() == 0 ) {
				continue;
			}

			if( section.endsWith( ")" ) ) {
				final int pos = section.indexOf( " (" );

				if( m_proxy == null ) {
					final String proxyAlias = section.substring( pos + " (".length(), section.length() - 1 );
					m_proxy = DbProxy.loadByAlias( proxyAlias, false );
				}

				section = section.substring( 0, pos );
			}

			path = path + section + "/";
		}

		return path;
	}

	private void search( String editorPath, final String path, Element data, final DbProxy dbProxy, final boolean getAlsoSpecific ) throws PssInternalException {
		final boolean specific = RegistryProxySpecificFiles.isSpecificRegistry( path, true );
		if( specific ) // registry is specific for this proxy. There may be multiple proxies with this file
		{
			if( !getAlsoSpecific ) {
				return;
			}
			if( dbProxy != null ) {
				editorPath = editorPath + " (" + dbProxy.getAlias() + ")";
			}
		}

		final String name = data.getName();
		// The match is case-sensitive and checks only the element's name and its own text;
		// children are matched in their own recursive calls.
		if( name.contains( m_pattern ) || data.getText().contains( m_pattern ) ) {
			m_paths.add( editorPath );
		}

		final HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for( final Element child : XmlUtility.getChildren( data ) ) {
			searchChild( editorPath, path, child, dbProxy, getAlsoSpecific, specific, counts );
		}
	}

	private void searchChild( final String editorPath, final String path, final Element child, final DbProxy dbProxy, final boolean getAlsoSpecific, final boolean specific, final HashMap<String, Integer> counts ) throws PssInternalException {
		String editorPathChild = editorPath + "/" + child.getName();

		// Counts are kept per parent, so the first "item" child keeps its plain path, the second
		// becomes "item (1)" and the third "item (2)".
		Integer count = counts.get( child.getName() );
		if( count == null ) {
			count = 0;
		}
		else {
			editorPathChild = editorPathChild + " (" + count + ")";
		}
		count = count + 1;
		counts.put( child.getName(), count );

		// The registry path uses the bare child name without the index suffix, because specificity
		// is checked against registry names.
		String pathChild = path + "/" + child.getName();

		search( editorPathChild, pathChild, child, dbProxy, getAlsoSpecific );
	}
}
