/*
 * Saves an edited registry file sent by the editor. The content arrives encrypted and is decrypted
 * and parsed into an XML tree. The tree's root must be named like the last path segment and must
 * pass RegistryEditorPermissions. After an audit entry, the registry is backed up, the tree is
 * written, the file is synced to all proxies, and the session's GetRegistryFiles drops its entries
 * under the saved path.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.registry.editor.core.GetRegistryFiles;
import com.sydalia.infra.registry.editor.core.RegistryChildPath;
import com.sydalia.infra.registry.editor.core.RegistryEditorPermissions;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

public class RequestSetRegistryFileContent extends GuiApi {
	public static final String	TYPE				= "set-file-content";
	private static Class		registryFilesClass	= null;

	public void performRequest(final Element request, final Element response) throws Throwable
	{
		String path = XmlUtility.getChildTextMandatory( request, "path" );
		final String client = XmlUtility.getChildTextMandatory( request, "setup-client-machine" );
		final int loginUserId = XmlUtility.getChildTextMandatoryAsInt( request, "login-user-id" );

		final RegistryChildPath rcPath = new RegistryChildPath( path );
		final int childIndex = rcPath.getChildIndex();
		path = rcPath.getSavePath();

		final Element content = request.getChild( "content" );
		final Element tree = getTreeFromContent( content );
		validityChecks( path, tree );
		
		Auditing.log( loginUserId, "registry editor updated " + path + " from client machine " + client );
		setData( path, tree, childIndex );
	}

	private Element getTreeFromContent( final Element content ) throws PssInternalException {
		final I3Encrypt encryptor = new I3Encrypt();
		final String contentText = encryptor.decrypt( content.getText() );
		try {
			final XmlBuilder builder = XmlBuilder.loadString( contentText );
			return builder.getRoot();
		}
		catch( final Exception e ) {
			// Any decrypt-to-XML parse failure becomes error 11186 unless a number is already set,
			// and the parser message is kept as the "internal" parameter.
			final InfraException ie = new InfraException( e, "Invalid xml" );
			ie.setParameter( "internal", e.getMessage() );
			ie.setErrorNumberIfNotSet( 11186 );
			throw ie;
		}
	}

	private void setData(String path, final Element tree, final int childIndex) throws PssInternalException
	{
		( new BackupService() ).backupRegistry();

		// The backup runs before the save and the sync, so it holds the registry as it was before
		// this edit.
		saveRegistry( path, tree, childIndex );

		syncRegistry( path );

		if( registryFilesClass == null ) {
			final GetRegistryFiles testRegistryFiles[] = new GetRegistryFiles[ 0 ];
			registryFilesClass = testRegistryFiles.getClass().getComponentType();
		}
		final GetRegistryFiles files = ( GetRegistryFiles ) getSessionObject( registryFilesClass, true );
		files.removeFileByParent( RegistryUtils.convertToRealXMLElementName( path ) );
	}

	private void syncRegistry(String path) throws PssInternalException {
		path = QuickRegistryFileSync.getRegistryFileFromPath( path );
		QuickRegistryFileSync.syncFileToAllProxies( path, false, true );
	}

	/**
	 * When the path is itself a registry file, or the parent has no more than childIndex children
	 * with the tree's name, the whole tree is set at the parent directory. Otherwise the
	 * childIndex-th same-named child is replaced in place and the modified parent is written one
	 * level higher. For example, childIndex 1 with two <item> children replaces the second one.
	 */
	private void saveRegistry(String path, final Element tree, final int childIndex) throws PssInternalException {
		final EnhancedFile ef = new EnhancedFile( path );
		String setPath = ef.getDirectory();
		final Element currentTree = QuickRegistry.getTree( setPath );
		String refPath = QuickRegistryFileSync.getRegistryFileFromPath( path );
		
		if( refPath.equals(path) || currentTree.getChildren( tree.getName() ).size() <= childIndex) {
			QuickRegistry.setTree(setPath, tree);
		}
		else {
			@SuppressWarnings( "unchecked" )
			final Element child = (Element)currentTree.getChildren( tree.getName() ).get( childIndex );
			// The new tree is inserted at the old child's index before the old child is detached,
			// so it takes exactly that position.
			currentTree.addContent(currentTree.indexOf( child ), tree);
			child.detach();
			setPath = new EnhancedFile( setPath ).getDirectory();
			QuickRegistry.setTree( setPath, currentTree );
		}
	}

	private void validityChecks( String path, final Element tree ) throws PssInternalException {
		final File pathFolder = new File( path );
		// For example, a path ending in "settings" requires a <settings> root, and a mismatch
		// raises error 11184 with both names as parameters.
		if( !pathFolder.getName().equals( tree.getName() ) ) {
			final InfraException ie = new InfraException( 11184, "root element must be the same as the path" );
			ie.setParameter( "root-should-be", pathFolder.getName() );
			ie.setParameter( "root-is", tree.getName() );
			throw ie;
		}
		
		RegistryEditorPermissions validator = new RegistryEditorPermissions(path, tree);
		validator.validate();		
	}
}
