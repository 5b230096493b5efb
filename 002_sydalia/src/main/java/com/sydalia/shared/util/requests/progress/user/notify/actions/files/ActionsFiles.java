/*
 * Keeps a set of file entries keyed by file name, for one kind of action that subclasses fix
 * through an element name and an entry class. A collection is either filled by hand through
 * addFile or parsed from a request, where every child of the action's element becomes an entry
 * built reflectively from the subclass's Element constructor. Collections can be merged,
 * subtracted by name or drained into one another. All output and traversal (toXml, toString,
 * getFileAfter) walk the entries sorted by file name.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public abstract class ActionsFiles
{
	/**
	 * Keyed by file name, so adding an entry whose name already exists replaces the earlier one.
	 */
	private HashMap<String, ActionFile> m_files = new HashMap<String, ActionFile>();
	private UiMessage m_error;
	/**
	 * Set only while parsing a request: it ends up as the name of the last child in document
	 * order, and it stays null for collections built with the no-argument constructor or from a
	 * request without the action element.
	 */
	private String m_lastFileName;

	protected abstract String getActionName();

	protected abstract Class<? extends ActionFile> getFileClass();

	public abstract ActionsFiles getFromResponse( UserResponse response );

	public ActionsFiles()
	{

	}

	/**
	 * Calls the abstract getActionName before any subclass constructor body runs, so overrides
	 * must not depend on subclass fields. If the request has no child with the action name, the
	 * collection stays empty and the error stays null.
	 */
	public ActionsFiles( Element request ) throws PssInternalException
	{
		Element files = request.getChild( getActionName() );
		if ( files == null )
		{
			return;
		}
		m_error = UiMessageXml.getUiMessage( files, true, "error" );
		// Every child element, whatever its name, is handed to addFile(Element).
		Iterator<?> filesIterator = files.getChildren().iterator();
		while ( filesIterator.hasNext() )
		{
			Element fileElement = (Element)filesIterator.next();
			addFile( fileElement );
		}
	}

	private void addFile( Element fileElement ) throws PssInternalException
	{
		Class<? extends ActionFile> fileClass = getFileClass();

		Object fileObject;
		try
		{
			Class<?>[] constructorParameters = new Class[ 1 ];
			// The lookup uses the element's runtime class, so it finds the Element constructor of
			// the subclass only when that class is exactly the parameter type.
			constructorParameters[ 0 ] = fileElement.getClass();
			Constructor<? extends ActionFile> constructor = fileClass.getConstructor( constructorParameters );
			Object[] constructorsAgruments = new Object[ 1 ];
			constructorsAgruments[ 0 ] = fileElement;

			fileObject = constructor.newInstance( constructorsAgruments );
		}
		catch ( Throwable e )
		{
			// Covers a missing constructor as well as any exception thrown inside it.
			throw new InfraException( e, "error creating file object" ); //$NON-NLS-1$
		}
		ActionFile file = (ActionFile)fileObject;
		addFile( file );

		m_lastFileName = file.getFileName();
	}

	public void addFile( String name, String subFolderInSource, boolean getFromCdInsteadOfUpdate, String cdVersion, String clientCd ) throws PssInternalException
	{
		Class<? extends ActionFile> fileClass = getFileClass();

		Object fileObject;
		try
		{
			// Matches the subclass constructors that take (String, Boolean, String, String); a
			// primitive boolean parameter would not match.
			Class<?>[] constructorParameters = new Class[]
			{ String.class, Boolean.class, String.class, String.class };
			Constructor<? extends ActionFile> constructor = fileClass.getConstructor( constructorParameters );
			Object[] constructorsAgruments = new Object[]
			{ name, net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf( getFromCdInsteadOfUpdate ), cdVersion, clientCd };

			fileObject = constructor.newInstance( constructorsAgruments );
		}
		catch ( Throwable e )
		{
			throw new InfraException( e, "error creating file object" ); //$NON-NLS-1$
		}
		ActionFile file = (ActionFile)fileObject;
		addFile( file );
	}

	public void addFile( ActionFile file )
	{
		m_files.put( file.getFileName(), file );
	}

	public void addFiles( ActionsFiles files )
	{
		// Entries from the other collection overwrite same-named ones here. The same ActionFile
		// objects end up in both maps, so later changes to an entry show in both.
		m_files.putAll( files.m_files );
	}

	public void removeFiles( ActionsFiles files )
	{
		// Matching is by name only, so an entry here is removed even when it is a different object
		// with that name.
		Iterator<?> names = files.m_files.keySet().iterator();
		while ( names.hasNext() )
		{
			String name = (String)names.next();
			m_files.remove( name );
		}
	}

	/**
	 * Moves every entry into moveTo and leaves this collection empty. Removing through the
	 * iterator avoids a ConcurrentModificationException while the map is walked.
	 */
	public void moveSuccessActions( ActionsFiles moveTo )
	{
		Iterator<?> files = m_files.values().iterator();
		while ( files.hasNext() )
		{
			ActionFile file = (ActionFile)files.next();
			moveTo.addFile( file );
			files.remove();
		}
	}


	public void removeFileByName( String fileName )
	{
		m_files.remove( fileName );
	}

	/**
	 * Returns the live map, so callers that change it change this collection.
	 */
	public HashMap<String, ? extends ActionFile> getFiles()
	{
		return m_files;
	}

	public ActionFile getFile( String name )
	{
		return m_files.get( name );
	}

	/**
	 * Builds a new list on every call and sorts it with ActionFile.compareTo, so a null file name
	 * throws during sorting.
	 */
	private LinkedList<?> getSortedList()
	{
		LinkedList<ActionFile> sorted = new LinkedList<ActionFile>();
		sorted.addAll( m_files.values() );
		Collections.sort( sorted );
		return sorted;
	}

	/**
	 * The entries are written in name order: with entries c, a and b the output holds a, b, then
	 * c.
	 */
	public Element toXml() throws PssInternalException
	{
		Element result = new Element( getActionName() );
		Iterator<?> files = getSortedList().iterator();
		while ( files.hasNext() )
		{
			ActionFile file = (ActionFile)files.next();
			result.addContent( file.toXml() );
		}
		return result;
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		Iterator<?> files = getSortedList().iterator();
		while ( files.hasNext() )
		{
			ActionFile file = (ActionFile)files.next();
			result.append( file.toString() + "\n" ); //$NON-NLS-1$
		}
		return result.toString();
	}

	public UiMessage getResult()
	{
		return m_error;
	}

	public String getLastFile()
	{
		return m_lastFileName;
	}

	// returns null if no more files left after or there is no such file
	public ActionFile getFileAfter( String fileName ) throws PssInternalException
	{
		// A null name returns the first entry in name order. With entries a, b and c, "a" gives b,
		// "c" gives null and the unknown "x" gives null.
		boolean returnNext = false;
		if ( fileName == null )
		{
			returnNext = true;
		}

		Iterator<?> files = getSortedList().iterator();
		while ( files.hasNext() )
		{
			ActionFile file = (ActionFile)files.next();
			if ( returnNext )
			{
				return file;
			}
			if ( file.getFileName().equals( fileName ) )
			{
				returnNext = true;
			}
		}
		return null;
	}
}
