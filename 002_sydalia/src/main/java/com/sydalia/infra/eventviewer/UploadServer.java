/*
 * Runs one event collection round for a single DB server, normally as a TaskPool task. perform
 * first asks the Controller whether the EventsViewer task may run for this server, then sends an
 * eventviewer request to the server, harvests .evt files from its logs/events/upload folder into a
 * per-server local folder, and finally has DirectoryUpdater process the server's data folder. run
 * wraps perform so a failure is logged with the server's name or id instead of propagating.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.harvester.core.HarvesterManager;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public class UploadServer implements Runnable
{
	private DbServer m_server;
	
	private static final String UPLOAD_FOLDER = "logs/events/upload";
	private static final String CACHE_PREFIX = "EventViewer_";
	
	public UploadServer( DbServer dbServer ) throws PssInternalException
	{
		m_server = dbServer;
	}
	
	public void perform() throws PssInternalException
	{
		// A refusal from the Controller ends the round with no log entry.
		if( !canRun() )
			return;
		
		EventsLogger.getLogger().fine( "runing script on server " + m_server.getName() );
		// runScript swallows its own failures, so harvesting and the directory update still happen
		// when the request fails.
		runScript();
		
		EventsLogger.getLogger().fine( "runing harvester on server " + m_server.getName() );
		harvest();
		
		new DirectoryUpdater().update( CommunicationRootFolder.getRootFolder() + DirectoryUpdater.EVT_DATA_FILES_RELATIVE_PATH + File.separatorChar +m_server.getId() );	
	}
	
	private boolean canRun() throws PssInternalException
	{
		TaskParameters taskParameters = new TaskParameters();
		
		taskParameters.addServer( m_server.getName() );
		taskParameters.addProduct( "PW/FP" );
		
		return Controller.getInstance().canRun( "EventsViewer", taskParameters );
	}
	
	private void harvest() throws PssInternalException
	{
		File f = new File( DirectoryUpdater.EVT_DATA_FILES_RELATIVE_PATH + File.separatorChar + m_server.getId() );
		if(!f.isDirectory())
		{
			// mkdirs also returns false when the folder was created meanwhile by someone else, so
			// the directory is checked again before warning; a real failure is logged and
			// harvesting still goes on.
			if(!f.mkdirs())
			{
				if( !f.isDirectory() )
				{
					EventsLogger.getLogger().warning( "1000606", "cannot create folder", new Object[]{ f.getAbsolutePath() } );
				}
			}
		}
		HarvesterManager harvester = new HarvesterManager( CACHE_PREFIX + m_server.getId() ,m_server );
		try
		{
			// Copies files with the .evt extension from the server's upload folder into the
			// per-server folder prepared above.
			harvester.addFolderTransfer( UPLOAD_FOLDER,
			    ParsEventFile.EVENT_FILE_EXT,
			    DirectoryUpdater.EVT_DATA_FILES_RELATIVE_PATH + File.separatorChar + m_server.getId() );
			harvester.harvest();
		}
		catch( Exception ex )
		{
			EventsLogger.getLogger().warning( "1000602", "harvest failed", new Object[]{m_server.getName()}, ex  );
		}
	}

	public void run()
	{
		try
		{
			perform();
		}
		catch( PssInternalException ex )
		{
			String serverName;
			try
			{
				serverName = m_server.getName();
			}
			catch( Exception e )
			{
				// Falls back to the numeric id when getName itself throws, so the warning still
				// identifies the server.
				serverName = Integer.toString( m_server.getId() );
			}
			EventsLogger.getLogger().log( Level.WARNING, "1000605", null, new Object[]{serverName, ex }, ex );
		}
	}

	private void runScript() throws PssInternalException
	{
		ClientRequestor requestor = new ClientRequestor( "in-eventviewer" ,
				"/server_id/" + m_server.getId() );
		requestor.setTimeout( 100000 );
		try
		{
			Document doc = new Document( new Element("eventviewer") );
			ClientData data = new ClientData( doc );
			data = requestor.sendAndReceive( data );
			// The whole response is read into a string first so it can be logged if parsing fails.
			String strTmp = new EnhancedInputStream( data.getReturnedInputStream() ).loadToString();
			try
			{
				// only checks that the response parses
				XmlBuilderTraced.loadString( strTmp ).getRoot();
			}
			catch( Exception ex )
			{
				EventsLogger.getLogger().fine( "parse response failed:" + strTmp , ex );
			}
		} catch( Exception ex )
		{
			EventsLogger.getLogger().log( Level.FINE, "-1", "run screept failed.", null, ex );
		}
	}
}
