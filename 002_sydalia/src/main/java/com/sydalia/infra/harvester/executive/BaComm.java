package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class is responsible for the communication with the remote
 * servers.
 * 
*/
public class BaComm implements CommInterface 
{
	/**
	 * The time out value for the communication to a remote server.
	 */
	private int m_commTimeOut;
	/**
	 * Code the server returns when there is no error.
	 */
	private static final String NO_ERROR = "0";
	
	/**
	 * After any failure in the communication we need to know whether the state was changed from "communicating" to
	 * "not communicating", so that a persistent failure is logged as a warning only once.
	 */
	private boolean m_isCommunicating;	
	
	
	
	/**
	 * Constructor.
	 * 
	 * @param commTimeOut a time out value for a communication request.
	 */
	public BaComm(int commTimeOut) 
	{		
		m_commTimeOut = commTimeOut;
		m_isCommunicating = true;
	}

	


	/**
	 * 
	 * This operation sends a request to a remote server, asking it to provide a list of files it has,
	 * according to predefined criteria.
	 * 
	 * @param machineName the name of the remote server.
	 * @param sourceFoldersList a list of sub-folders in the IN folder of the server.<br>
	 *  Only files in these folders will be part of the response.
	 * @param rootAttributes a list of attributes that will be put inside the root element. 
	 * @return a list of files matching the criteria.
	 */
	public Document getFilesList(String machineName, List<String> sourceFoldersList, 
			ArrayList<Attribute> rootAttributes) 
			throws PssInternalException {

		Element responseElm = null;
		
		try 
		{					
			// create the request
			Element fileListElm = new Element("file-list");
			for(int i=0; i<rootAttributes.size(); i++)
			{
				Attribute attribute = rootAttributes.get(i);
				// A JDOM attribute can have only one parent, so it is detached from its previous
				// element before it is attached here.
				attribute.detach();
				fileListElm.setAttribute(attribute);
			}
			for(int i=0; i<sourceFoldersList.size(); i++)
			{
				fileListElm.addContent(new Element("file-name").setText(sourceFoldersList.get(i)));
			}
			Document xmlInput = new Document(fileListElm);
			
			// perform communication
			ClientData data = new ClientData(xmlInput);
			ClientRequestor cr = new ClientRequestor("in-restrict-file-list", 
					"/server_n_code/" + machineName + "/IN");
			cr.setTimeout(m_commTimeOut);
			data = cr.sendAndReceive(data);			
						
			// The first success after a failure logs the recovery once and resets the state.
			if( ! m_isCommunicating){
				HarvesterLogger.logConfig("1000930", new String[] { machineName });
				m_isCommunicating = true;
			}
			
			responseElm = new XmlBuilder(data.getReturnedInputStream()).getRoot();

			// check for error
			Element errorElm = responseElm.getChild("file-list").getChild("error");
			// A non-zero server error is only logged as a warning. The response is still returned
			// to the caller.
			if( ! errorElm.getChild("code").getText().equals(NO_ERROR))
			{
				HarvesterLogger.logWarning("1000928", new String[] { machineName, 
						errorElm.getChild("description").getText() }, null);
			}

		} catch (CommunicationException e) {	
			
			// The warning is logged only on the change from communicating to not communicating.
			// Repeated failures go to the fine log only.
			if(m_isCommunicating){
				HarvesterLogger.logWarning("1000929", new String[] { machineName }, e);				
			}
			
			HarvesterLogger.logFine("1000929", new String[] { machineName }, e);
			
			m_isCommunicating = false;
			throw new InfraException(null, "");
			
		
		} catch (Exception e) {
				
			HarvesterLogger.logWarning("1000928", new String[] { machineName }, e);
			
			throw new InfraException(null, "");
		}

		HarvesterLogger.logFine("File list from server " + machineName + ": ",
				responseElm);

		// The root must be detached from its parsed document before a JDOM element can be put into
		// a new Document.
		responseElm.detach();

		return new Document(responseElm); 
		
	}
	

	/**
	 * 
	 * This operation sends a request to the server to delete an array<br> of files from the server disk.
	 * 
	 * @param fileNames the name of the files as given to the server.
	 * @param filesPath the folder that contains the files to delete. 
	 * @param machineName the name of the machine that hosts the remote server. 
	 * @param isLocalHost an indication that the remote server is running on the local machine. < br >
	 * If so, we can perform the deletion without sending the request to the server.
	 * 
	 */
	public void deleteFile(String[] fileNames, String filesPath,
			String machineName, boolean isLocalHost) 
			throws PssInternalException 
	{
		
		try
		{
			// local file deletions
			if(isLocalHost)
			{
				// Local deletion stops at the first file that cannot be deleted. Files before it
				// stay deleted, and the failure is wrapped by the catch below.
				for(int i=0; i<fileNames.length; i++)
				{
					File fileToDelete = new File(filesPath + "/" + fileNames[i]);
					if( ! fileToDelete.delete())
					{
						throw new InfraException(null, "");
						
					}
				}
				
				return;
			}
			
			// build the delete file request
			Element deleteRequestElm = new Element("request");
			for(int i=0; i<fileNames.length; i++)
			{
				// Each name is sent as a full path built from the folder and the file name.
				deleteRequestElm.addContent(new Element("file-name").setText(filesPath + "/" + fileNames[i]));
			}
			
			Document xmlInput = new Document(deleteRequestElm);
			// perform communication
			ClientData data = new ClientData(xmlInput);
			ClientRequestor cr = new ClientRequestor("in-delete-files", 
					"/server_n_code/" + machineName + "/IN");
			cr.setTimeout(m_commTimeOut);
			data = cr.sendAndReceive(data);
			Element responseElm = new XmlBuilder(data.getReturnedInputStream()).getRoot();
			Element errorElm = responseElm.getChild("error");
			// The delete response carries its error element directly under the root, unlike the
			// file-list response.
			if( ! errorElm.getChild("code").getText().equals(NO_ERROR))
			{
				throw new InfraException(null, errorElm.getChild("description").getText());
			}
			else
				return;
			
		} catch(Exception e){
			
			// Every failure, including the server error thrown above, reaches the caller as this
			// single message with the cause attached.
			throw new InfraException(e, "The file transfer process has been unable to harvest files" +
									" from the server: " + machineName);
		}
	}
	
}
