package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.registry.ReqParameters;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Comment;
import org.jdom.Element;


/**
 * Sets a node inside an existing registry file. The path locates the target file and the node
 * within it. Nodes already in the file take priority: given data only fills in what is missing or
 * overwrites non-empty text.
 */
public class RegistrySetPartialBranch extends RegistrySetOperation
{
	public RegistrySetPartialBranch(RegistryRequest regReq)
		{
		super(regReq);
		}
	
	/**
	 * Rejects an empty path, then normalises backslashes to forward slashes so tokenising on "/"
	 * works on either separator.
	 */
	protected void prepareRegistryProccess() throws PssInternalException
		{
		
		if(m_registryReq.getPath().equals(""))
                {
                InfraException e = new InfraException(
                        11165,
                        "Registry set request parameter path is empty !");
                e.setLogData("1000308", null);
                throw e;
                }
                m_registryReq.setPath(m_registryReq.getPath().replace('\\','/'));

		}
	
	/**
	 * Errors raised while preparing, locating or writing are turned into an error response element
	 * and returned rather than thrown.
	 */
	public synchronized Element execute() throws PssInternalException
		{
		Element res = null;
		try 
			{
			prepareRegistryProccess();
			
			m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
			
			// The same tokenizer is shared. RequestChecker consumes tokens up to the registry
			// file, and addpartualBranch walks the rest inside that file.
			StringTokenizer strToken = new StringTokenizer (m_registryReq.getPath(),"/",false);
			
			RequestChecker rch = new RequestChecker(CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH),strToken,((RegistryBranchType)m_registryReq).getBranchData());
			
			res = addpartualBranch(rch,strToken,((RegistryBranchType)m_registryReq).getBranchData());
			
			}
		catch (PssInternalException ex)
			{
			//creating error log response element
			res = ReqParameters.getErrorElement(ex, m_logger);
			
			}
		return res;
		}
	
	/**
	 * path builder-each partual branch is function by branch build's rules-old branch is
	 * top priority.
	 * @return an element with the status for the set-partual-branch request.
	 */
	private Element addpartualBranch(RequestChecker rch, StringTokenizer path,Element partualBranchElement) throws PssInternalException
		{
		String currentElementToken="";
		Element NextElement = null;
		Element rootElement = null;
		Element currentElement = rootElement;
		
		try
			{ 
			// The file found by RequestChecker is read here. A read failure is rethrown as error
			// 11155 carrying the file path.
			rootElement = getRootElement(rch.getFile());
			currentElement = rootElement;//we have the root in file
			}
		catch (PssInternalException e)
			{
			InfraException ex =	 new InfraException(e,"Unable to set the registry "+rch.getFile().getPath());
			ex.setErrorNumber(11155);
			ex.setParameter("path",rch.getFile().getPath());
			ex.setLogData("1000315", null);
			throw ex;
			}
		
		m_logger.fine("The branch is :"+new XmlPrinter(partualBranchElement).toString());
		
		while(path.hasMoreTokens())
			{
			
			currentElementToken = path.nextToken();
			// Each path token must be a valid name. An invalid one aborts before anything is
			// changed or written.
			if (!isValid(currentElementToken, true))
				{
				m_logger.fine("Illegal name: cant set registry !! !!");
				InfraException ex = 
					new InfraException(11152,"Illegal name: " + currentElementToken + " cant set registry " + rch.getFile().getPath());
				ex.setParameter("path",rch.getFile().getPath());
				ex.setParameter("name",currentElementToken);
				throw ex;
				}
			else
				{
				NextElement = currentElement.getChild(currentElementToken);
				if (NextElement  == null)
					{//we are not point to leaf yet and the path didnt found
					// From the first missing token on, every remaining token becomes a new empty
					// node. This also drains the tokenizer, so the loop ends after this call.
					currentElement = buildEmptyNodes(currentElement, currentElementToken,path);
					if (currentElement == null)
						{
						InfraException e = new InfraException(Integer.valueOf("11180").intValue(),
								"set partial branch failed "+rch.getFile().getPath());
						e.setParameter("path",rch.getFile().getPath());
						throw e;
						}
					}
				else
					{
					currentElement = NextElement;
					}		
				}			
			}
		// When the path ended on a directory, the file's name came from the branch element. The
		// branch's own node is then looked up under the current node before choosing between
		// attaching and merging.
		if(rch.isPathComplited() )
			{
			String requiredName =partualBranchElement.getName();
			// RegistryElement names are mapped to their XML-valid form so the lookup uses the same
			// name the file was chosen by.
			if(partualBranchElement instanceof RegistryElement)
                        {
                        RegistryElement element = (RegistryElement)partualBranchElement;
                        requiredName = element.getNameValidForXml();
                        }
			NextElement = currentElement.getChild(requiredName);
			
			if ( (NextElement == null) )
				{
				//add this branch in the current path in empty phlase
				return setBranch(currentElement, partualBranchElement, rch.getFile(), rootElement);
				}
			else
				{
				
				currentElement = NextElement;
				}
			}
			
		// Also reached when the path ended inside a file. In that case the branch content is
		// merged into the node the path points to.
		return updateBranch(currentElement, partualBranchElement, rch.getFile(),rootElement);
		}
	
	/**
	 * fill the branch the empty path is the start path and end path and the new nodes were added
	 * @return the last node added, or null if a node could not be added
	 */
	private Element buildEmptyNodes(Element currentElement, String currentElementToken, StringTokenizer path) throws PssInternalException
		{
		currentElement = pushNewElement(currentElement, currentElementToken);
			
		while (currentElement != null && path.hasMoreTokens()) 
			{
			if (currentElement != null) 
				{
				currentElement = pushNewElement(currentElement, path.nextToken());	
				}			
			}
		return currentElement;
	
		}
	
	/**
	 * we add the hole branch we dont need to iterate it.
	 * @return
	 */
	protected Element setBranch(Element currentElement, Element partualBranchElement, SafeFile file, Element rootElement) throws PssInternalException
		{
		
		// The whole branch is added as one new child, since nothing under this name exists yet.
		if(pushNewElement(currentElement, partualBranchElement) == null)
			{
			InfraException e = new InfraException(Integer.valueOf("11180").intValue(),
					"set partial branch failed "+file.getPath());
			e.setParameter("path",file.getPath());
			throw e;
			}
		return saveToFile(file, rootElement);
		}
	
	/**
	 * Iterates over the nodes in the partial branch, if the node exists in the current registry
	 * it makes sure its text matches; otherwise, it is added.
	 *
	 * @param currentElement the node to be updated
	 * @param partualBranchElement the new node
	 * @param file the safe file
	 * @param rootElement the root element in the file
	 * @return the element returned by saving the file
	 * @throws PssInternalException If the update fails
	 */
	protected Element updateBranch(Element currentElement, Element partualBranchElement, SafeFile file,Element rootElement) throws PssInternalException
		{
		
		if (!iterateStep(currentElement, partualBranchElement))
			{
			InfraException e = new InfraException(Integer.valueOf("11180").intValue(),
					"set partial branch failed "+file.getPath());
			e.setParameter("path",file.getPath());
			throw e;
			}
			
		m_logger.fine(new XmlPrinter(rootElement).toString());
		return saveToFile(file, rootElement);
		}
		
	/**
	 * Recursive merge. Non-empty trimmed text from the branch replaces the node's text; empty text
	 * leaves the existing text unchanged. Children are matched by name, and only the first child
	 * with that name is used.
	 */
	private boolean iterateStep(Element currentElement, Element partualBranchElement)
		{
		// Returns false only for a null branch element; nested mismatches never fail the merge.
		Element elTmp = null;
		Element partualBranchChild = null;
		Comment partualBranchComment = null;
		Object objTmp = null;
		if (partualBranchElement != null)
			{
			String text = partualBranchElement.getTextTrim();
			if(text != null && !text.equals(""))
				{
				currentElement.setText(text);
				}
				
			List<?> lst = partualBranchElement.getContent();
			if (lst != null)
				{
				Iterator<?> i = lst.iterator();
				while (i.hasNext())
					{
					objTmp = i.next();
					if (objTmp instanceof Element)
						{
						partualBranchChild = (Element)objTmp;
							
						elTmp = currentElement.getChild(partualBranchChild.getName());
						if (elTmp != null)
							{
							iterateStep(elTmp, partualBranchChild);
							}
						else
							{
							// The child is moved rather than copied. It is removed through the
							// iterator first, so it is detached from the branch and can be added
							// to the registry node without a parent conflict. This also changes
							// the caller's branch element.
							i.remove();
							currentElement.addContent(partualBranchChild);
							}
						}
					else if (objTmp instanceof Comment)
						{
						partualBranchComment = (Comment)objTmp;
						// A comment is added only if no comment with identical text already exists
						// under the node, so repeated requests do not duplicate comments.
						if(!commentFound(currentElement, partualBranchComment))
							{
							i.remove();
							currentElement.addContent(partualBranchComment);
							}
						}
					}
				}
			return true;
			}
		return false;
		}
	
	/**
	 * Matches by exact text, including whitespace, and looks only at direct content of the
	 * element.
	 */
	private boolean commentFound(Element e, Comment c)
		{
		Iterator<?> content = e.getContent().iterator();
		Comment existing = null;
		while (content.hasNext())
			{
			Object o = content.next();
			if (o instanceof Comment)
				{
				existing = (Comment)o;
				if (existing.getText().equals(c.getText()))
					{
					return true;
					}
				}
			}
		return false;
		}
	
	/**
	 * Consumes path tokens against the file system until a registry XML file is reached. A token
	 * naming a directory descends into it. A token that is neither a directory nor a ".xml" file
	 * aborts the request.
	 */
	class RequestChecker
		{
		
		private SafeFile fileTmp = null;
		private int FileCondition = 0; // 0 if its in the tree middle - 1 is the last file
		
		RequestChecker(String currentPath, StringTokenizer strToken,Element elTmp) throws PssInternalException
			{
			fileTmp = null;
			
			
			while (strToken.hasMoreTokens()) 
				{
				// Each token is tried first as a directory, then as "<token>.xml". For example,
				// with a/b, "a" is a folder and "b.xml" is the file.
				currentPath = currentPath.concat(strToken.nextToken());
				fileTmp = LockingEngine.get(currentPath);
				
				if (fileTmp.isDirectory())
					{
					currentPath = currentPath.concat("/");
					}
				else
					{
					fileTmp = LockingEngine.get(currentPath.concat(".xml"));
					if (fileTmp.isFile())
						{
						// The file was found mid-path. FileCondition stays 0, and the remaining
						// tokens address nodes inside that file.
						return;
						}
				
					react(); // path is invalid, abort !!
					}
				
				}
			// Every token was a directory, so the file name comes from the branch element's
			// XML-valid name. That file must already exist.
			RegistryElement rele = new RegistryElement(elTmp);
			String name = rele.getNameValidForXml();
			fileTmp = LockingEngine.get(currentPath.concat(name+".xml"));
			fileTmp.lock();			
			boolean isFile = fileTmp.isFile();
			fileTmp.unLock();
			if (isFile)
				{
				FileCondition = 1; // means is the end of the path 
				}
			else
				{
				react ();
				}
			}
		
		private void react() throws PssInternalException
			{
			InfraException e = new InfraException(Integer
				.valueOf("11161").intValue(), "File "
				+ fileTmp.getPath() + "doesn't exist in registry");
			e.setParameter("path",fileTmp.getPath());
			e.setLogData("1000314",new Object[]{fileTmp.getPath()});
			throw e;
			}
		
		public SafeFile getFile()
			{
			return fileTmp;
			}
		
		/**
		 * True when the file was found along the path, in which case the branch may still be
		 * attached as a new child. False when the file was named by the branch itself.
		 */
		public boolean isPathComplited()
			{
			return (FileCondition == 0)? true:false;
			}
		}
	
	}
