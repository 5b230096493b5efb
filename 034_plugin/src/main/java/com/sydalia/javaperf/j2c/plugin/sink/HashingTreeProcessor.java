/*
 * Computes identifying hashes for elements of a processing stack and attaches them to DB handles
 * created by the stack's loader. Each hashed element stores its name hash, context hash and
 * invocation path as properties, and deeper elements read their parent's properties. A parent must
 * therefore be hashed before its children. A node's context hash and invocation path chain from
 * its parent's path. Exit points and SQL nodes additionally get a destination hash. Exceptions get
 * a hash built from the exception details and the caller's context hash.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.ExceptionDBHandle;
import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.j2c.plugin.loader.InvocationDBHandle;
import com.sydalia.javaperf.lib.aggregator.ExceptionObject;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifier;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A {@link TreeProcessor} implementation responsible for hashing.
 */
public class HashingTreeProcessor extends AbstractTreeProcessor{

	/**
	 * These are property keys on stack elements. The invocation methods write them on each
	 * element, and children, the root lookup and processException read them back.
	 */
	private static final String NODE_DESTINATION_HASH_PROPERTY = "NODE_DESTINATION_HASH_PROPERTY";
	private static final String NODE_NAME_HASH_PROPERTY = "NODE_NAME_HASH_PROPERTY";
	private static final String NODE_CONTEXT_HASH_PROPERTY = "NODE_CONTEXT_HASH_PROPERTY";
	private static final String NODE_INVOCATION_PATH_PROPERTY = "NODE_INVOCATION_PATH_PROPERTY";

	/**
	 * Caller hashes given to the first hashed element, which has no hashed parent.
	 */
	private static final String NO_CALLER_HASH = "0";
	/**
	 * Separates context hashes inside an invocation path.
	 */
	private static final char CONTEXT_SEPARATOR = '|';
	/**
	 * Separates fields in destination strings and exception identifier strings.
	 */
	private static final char HASH_DELIM = '|';
	
	private static final Trace trace = Trace.getInstance(HashingTreeProcessor.class);
	
	/**
	 * Same as the two-argument form with no JVM name.
	 */
	public void processSQL(ProcessingStack stack) throws InvalidSubtreeException {
	  this.processSQL(null, stack);	
	}
	
	public void processSQL(String jvmName, ProcessingStack stack) throws InvalidSubtreeException{
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		SQLContributor sqlContributor = (SQLContributor) topElement.getPerformanceTreeNode();
		
		//If there is no sqlContributor do NOT try to calculate hashes, only log a warning
		if(sqlContributor != null){

			// This connection-string-plus-statement text is used only in trace messages.
			StringBuffer sb = new StringBuffer();
			sb.append(sqlContributor.getConnectionString()).append(sqlContributor.getStatement());
			String nodeName = sb.toString();
			
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, "Going to calculateInvocationHashes  for nodeName:" + nodeName);
			}
			// Passing true treats the SQL node as an exit point, so its handle comes from
			// createExitPointDBHandle, keyed by name hash.
			InvocationDBHandle invocationHandle = calculateInvocationHashes(jvmName, stack, sqlContributor.getSqlStatement(),true);
			
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, "Going to calculate SQL Destination Hashe  for nodeName:" + nodeName);
			}
			// The destination hash is computed from the contributor's own destination string on
			// the handle just created.
			calculateSQLDestinationHashes(invocationHandle, stack, sqlContributor.buildSQLDestinationHashString());
		}else{
			if(trace.isTraceLevelEnabled(TraceLevel.WARNING)){
				trace.log(TraceLevel.WARNING, this, "SQLContributor was not found for StackElement:" + topElement);
			}	
		}
		
	}
	
	/**
	 * Same as the two-argument form with no JVM name.
	 */
	public void preProcessNode(ProcessingStack stack) throws InvalidSubtreeException{
		preProcessNode(null, stack);
	}
	
	public void preProcessNode(String jvmName, ProcessingStack stack) throws InvalidSubtreeException{
		
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();	
	
		// Element 0 gets a handle but no hash properties. Hashing starts at index 1, which
		// calculateInvocationHashes treats as the root.
		if(stack.size() == 1){//root processor
			InvocationDBHandle rootHandle = stack.getLoader().createInvocationDBHandle(jvmName,
					                                                                   topElement.getPerformanceTreeNode());
			topElement.setInvocationDBHandle(rootHandle);
		} else {	
			PerformanceTreeNode ptn =  (PerformanceTreeNode) topElement.getPerformanceTreeNode();
			
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			  trace.log(TraceLevel.DEBUG, "Starting calculate Invocation Hashes for:" + ptn);
			}
			// Exit points take the exit-point handle branch inside calculateInvocationHashes.
			InvocationDBHandle handle = calculateInvocationHashes(jvmName, stack, ptn.getInvocationIdentifier(), ptn.isExitPoint());
			
			if(ptn.isExitPoint()){			
				String destination = null;
				String attr1 = null;
				String attr2 = null;
				String attr3 = null;
				String attr4 = null;
				String attr5 = null;
				
				// With no destination, getNodeDestination supplies one, and all five attributes
				// stay null.
				if(ptn.getDestination() == null){//There is no destination.
					destination = getNodeDestination(ptn);
				}
				else{
					destination = ptn.getDestination();
					
					try {
						// If the destination parses as a URL, attr1 gets the host and attr2 gets
						// the explicit port, or else the protocol's default port. attr3 keeps the
						// full URL, and destination shrinks to host[:port]. For example, an http
						// URL without a port gives a destination of host:80.
						URL url = new URL(destination);
						attr1 = url.getHost();
						if (url.getPort() != -1)
							attr2 = Integer.toString(url.getPort());
						else if (url.getDefaultPort() != -1)
							attr2 = Integer.toString(url.getDefaultPort());
						attr3 = destination;
						// For a URL the destination becomes host[:port]
						destination=attr1;
						if((attr2 != null) && (!attr2.equals(""))){
							destination =  destination + ":" + attr2;
						}
					} catch (MalformedURLException ex) {
						// value is not a URL
					};
				}
				// Build the destination string in the format destination|host|port|url|
				StringBuffer sb = new StringBuffer(destination);
				// StringBuffer appends null attributes as the text "null". A non-URL destination D
				// therefore yields "D|null|null|nullnull|null|".
				sb.append(HASH_DELIM);
				sb.append(attr1);
				sb.append(HASH_DELIM);
				sb.append(attr2);
				sb.append(HASH_DELIM);
				sb.append(attr3);
				sb.append(attr4);
				sb.append(HASH_DELIM);
				sb.append(attr5);
				sb.append(HASH_DELIM);				
				String ed = sb.toString();
				
				if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
					  trace.log(TraceLevel.DEBUG, "Starting calculate Node Destination Hashes for:" + ptn);
				}
				// The same string is passed as both hash input and node name. The element's
				// destination property and the handle's destination hash are therefore hashes of
				// one string.
				calculateNodeDestinationHashes(handle, stack, ed, ed);
			}
		}	
	}
	
	/**
	 * Same as the four-argument form with no JVM name.
	 */
	private InvocationDBHandle calculateInvocationHashes(ProcessingStack stack, 
			                                                        InvocationIdentifier invocationIdentifier, boolean isEP) throws InvalidSubtreeException{
		return this.calculateInvocationHashes(null, stack, invocationIdentifier, isEP);
	}
	/**
	 * Calculates the Hash for a performanceTreeNode
	 * 
	 * @param stack the stack the tree processor
	 * @param invocationIdentifier the invocation identifier to calculate hash
	 * @return the {@link InvocationDBHandle} containing the calculated hashes
	 */
	private InvocationDBHandle calculateInvocationHashes(String jvmName, 
			                                             ProcessingStack stack, 
			                                             InvocationIdentifier invocationIdentifier,
			                                             boolean isEP) throws InvalidSubtreeException{

		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		
		// The name hash is the identifier's own hash written as a decimal string.
		String nameHash = Long.toString(invocationIdentifier.getHash());
		topElement.addProperty(NODE_NAME_HASH_PROPERTY, nameHash);
		
		String callerNameHash;
		String callerContextHash;
		String prevInvocationPath;
		String contextHash;
		
		// With more than two elements, the parent is a hashed node. The context hash is the hash
		// of the parent's path, then '|', then this name hash. For example, parent path "11" and
		// name hash "22" hash the string "11|22".
		if (stack.size() > 2) {
			PerformanceTreeStackElement parent = (PerformanceTreeStackElement) stack.get(stack.size() - 2);
			
			callerNameHash = (String) parent.getProperty(NODE_NAME_HASH_PROPERTY);
			callerContextHash = (String) parent.getProperty(NODE_CONTEXT_HASH_PROPERTY);
			
			prevInvocationPath = new StringBuffer()
								.append((String) parent.getProperty(NODE_INVOCATION_PATH_PROPERTY))
								.append(CONTEXT_SEPARATOR).toString();
			
			StringBuffer sb = new StringBuffer();
			sb.append(prevInvocationPath)
									 .append(nameHash);
			long ctxhash = ConsistentHashValue.getHashValue(sb.toString());
			contextHash = Long.toString(ctxhash);
			

		} else {
			// At stack size two, this is the root of the hashed tree: caller hashes are "0", the
			// path prefix is empty, and the context hash equals the name hash.
			callerNameHash = NO_CALLER_HASH;
			callerContextHash = NO_CALLER_HASH;
			
			prevInvocationPath = "";
			
			contextHash = nameHash;
		}
		
		InvocationDBHandle invocationHandle = null;
		// Exit-point handles are created with the name hash, while other nodes are created with
		// the context hash and the JVM name.
		if (isEP)
		{
			invocationHandle = stack.getLoader().createExitPointDBHandle(topElement.getPerformanceTreeNode(), nameHash);
		}
		else
		{
			invocationHandle = stack.getLoader().createInvocationDBHandle(jvmName,
                                                                                  topElement.getPerformanceTreeNode(), contextHash);
		}
		
		topElement.setInvocationDBHandle(invocationHandle);
		invocationHandle.setNameHash(nameHash);

		topElement.addProperty(NODE_CONTEXT_HASH_PROPERTY, contextHash);
		invocationHandle.setContextHash(contextHash);

		// The path extends the parent's path with this context hash, so it lists the context
		// hashes from index 1 down to this node, separated by '|'.
		String invocationPath = new StringBuffer().append(prevInvocationPath)
												   .append(contextHash)
												   .toString();
		
		topElement.addProperty(NODE_INVOCATION_PATH_PROPERTY, invocationPath);
		invocationHandle.setInvocationPath(invocationPath);
		invocationHandle.setCallerNameHash(callerNameHash);
		invocationHandle.setCallerContextHash(callerContextHash);

		// Index 1 is the root for hashing. When the top element is itself at index 1, root is the
		// top, whose properties were set just above.
		PerformanceTreeStackElement root = (PerformanceTreeStackElement) stack.get(1);
		invocationHandle.setRootNameHash((String) root.getProperty(NODE_NAME_HASH_PROPERTY));
		invocationHandle.setRootContextHash((String) root.getProperty(NODE_CONTEXT_HASH_PROPERTY));
		
		debugHashes(stack, root, nameHash, contextHash, callerNameHash, invocationPath);
		

		return invocationHandle;
	}		
	/**
	 * Calculates the node destination hash on the given InvocationDBHandle and on the specified stack element.
	 * This method will calculate the nameHash as well.
	 * 
	 * @param epHandle the handle to calculate and update hashes values
	 * @param stack the processing stack
	 * @param hashString the destination string to hash
	 * @param nodeName the node name, which is either exitPoint destination if defined or exitPoint name
	 */
	private void calculateNodeDestinationHashes(InvocationDBHandle epHandle, ProcessingStack stack, 
			                                   String hashString, String nodeName) {
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		
		
		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			trace.log(TraceLevel.DEBUG, "\nCalculating destination hash for destination String:" + hashString);
		}
		
		// The name hash of nodeName goes into the element's destination property, while the hash
		// of hashString goes on the handle.
		String nameHash = Long.toString(ConsistentHashValue.getHashValue(nodeName));
		
		long hash = ConsistentHashValue.getHashValue(hashString.toString());
		String destinationHash = Long.toString(hash);
		
		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			trace.log(TraceLevel.DEBUG, "Calculated destinationHash:" + destinationHash);
		}
		
		// The element keeps a reference to the same handle as its exit-point handle.
		topElement.setExitPointInvocationDBHandle(epHandle);
		topElement.addProperty(NODE_DESTINATION_HASH_PROPERTY, nameHash);
		epHandle.setDestinationHash(destinationHash);	
	}
	
	private void debugHashes(ProcessingStack stack, PerformanceTreeStackElement root, String nameHash, String contextHash, 
			                 String callerNameHash, String invocationPath){
		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			int pad = stack.size() - 1;
			
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			{
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Hashing Node Info:").toString());
		
			
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Name Hash\t:" + nameHash).toString());
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Context Hash\t:" + contextHash).toString());
	
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Root Name Hash\t:" 
						                                                     + root.getProperty(NODE_NAME_HASH_PROPERTY)).toString());
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Root Context Hash\t:" 
						                                                     + root.getProperty(NODE_CONTEXT_HASH_PROPERTY)).toString());
	
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Caller Name Hash\t:" + callerNameHash).toString());
				trace.log(TraceLevel.DEBUG, StringUtilities.pad(pad).append("Invocation Path\t: " + invocationPath).toString());
			}
		}
	}

	/**
	 * Calculates the sql destination hash and sets it on the {@link InvocationDBHandle} and the stacElement
	 *  
	 * @param handle the handle to set the hash on
	 * @param stack the stack containing the sqlContributor
	 * @param hashString the hash string 
	 */
	private void calculateSQLDestinationHashes(InvocationDBHandle handle, ProcessingStack stack, 
	                                           String hashString) {
		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			trace.log(TraceLevel.DEBUG, "Calculating SQLDestinationHashes with handle:" + handle);
		}
		
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		
		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			trace.log(TraceLevel.DEBUG, "\nCalculating destination hash for destination String:" + hashString);
		}
		// Unlike the node case, one hash of hashString is used for both the element property and
		// the handle.
		String destinationHash = Long.toString(ConsistentHashValue.getHashValue(hashString.toString()));
		
		topElement.setExitPointInvocationDBHandle(handle);
		topElement.addProperty(NODE_DESTINATION_HASH_PROPERTY, destinationHash);
		handle.setDestinationHash(destinationHash);
		
		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			trace.log(TraceLevel.DEBUG, "Calculated and set destinationHash:" + destinationHash);
		}
	}
	
	public void processException(ProcessingStack stack) throws InvalidSubtreeException{
		// get the exception object
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		ExceptionObject exceptionObject = (ExceptionObject) topElement.getPerformanceTreeNode();
		String exceptionStackTrace = exceptionObject.getStackTraceString();
		
		String callerNameHash = null;
		String callerContextHash = null;
		
		// With no hashed parent, both caller hashes stay null, and the null context hash is
		// appended to the identifier as "null".
		if (stack.size() > 2) {
			PerformanceTreeStackElement parent = (PerformanceTreeStackElement) stack.get(stack.size() - 2);
			
			callerNameHash = (String) parent.getProperty(NODE_NAME_HASH_PROPERTY);
			callerContextHash = (String) parent.getProperty(NODE_CONTEXT_HASH_PROPERTY);
		}
		 // The identifier is class|cause|stackTrace|callerContextHash. The same exception thrown
		 // under different caller contexts therefore gets different hashes.
		 StringBuffer buff = new StringBuffer();
		 buff.append(exceptionObject.getExceptionClass()).append(HASH_DELIM)
		 .append(exceptionObject.getExceptionCause()).append(HASH_DELIM)
		 .append(exceptionStackTrace).append(HASH_DELIM)
		 .append(callerContextHash);
		 
		String identifierString = buff.toString();
		
		String hash = Long.toString(ConsistentHashValue.getHashValue(identifierString));
		
		// The handle is created by the loader with this hash, and the same hash is then also set
		// on it.
		ExceptionDBHandle invocationHandle = stack.getLoader().createInvocationDBHandle(exceptionObject, hash);
		
		((PerformanceTreeStackElement) stack.peek()).setInvocationDBHandle(invocationHandle);
		
		invocationHandle.setStackTrace(exceptionStackTrace);
		invocationHandle.setHash(hash);
		invocationHandle.setCallerNameHash(callerNameHash);
		invocationHandle.setCallerContextHash(callerContextHash);			
			
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
			int pad = stack.size() - 1;

			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Hashing Node Info\t: ").toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Name Hash\t:" + hash).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Caller Hash\t:" + callerNameHash).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Caller Context\t:" + callerContextHash).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Stack Trace\t:" +  exceptionStackTrace).toString());
		}
	}
}
