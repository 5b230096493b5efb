package com.sydalia.javaperf.extensions.websphere;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to serialize the xml data for output.  It will ignore most of the tags
 * except for the tags that are in its internal HashMap tagsMap
 */
public class PartialSerializer {

	private Document doc;
	/**
	 * Keys are the tag names to keep; a value of "true" means that element's children are kept as
	 * they are, and "false" means its children are filtered in turn.
	 */
	private HashMap tagsMap = new HashMap();
	private Element appsvr = null;

	public PartialSerializer(String[] tags) {
		initTags(tags);
	}

	private void initTags(String[] tags) {

		for(int i=0; i<tags.length; i++) {
			tagsMap.put(tags[i], "true");
		}
	}

	/**
	 * Filters the direct children of the first application-server element against the tag map,
	 * then writes the whole document to docpath without indentation.
	 */
	public void serialize(Document document, String docpath) {

		try {
			doc = document;

    		NodeList appsvrs = doc.getElementsByTagName("application-server");
    		// Only the first application-server element is filtered; others in the document are
    		// written unchanged.
    		appsvr = (Element) appsvrs.item(0);

    		NodeList source = appsvr.getChildNodes();
    		removeUnRequiredNodes(source);


			FileOutputStream fos = new FileOutputStream(docpath);
			try {

			// Setup format settings
			OutputFormat format = new OutputFormat(doc);
			format.setIndenting(false);

			// Setup XMLSerializer
			XMLSerializer serial = new XMLSerializer(fos, format);
			serial.asDOMSerializer();

			// Serialize DOM
			serial.serialize(doc.getDocumentElement());
			}
			finally {
				fos.close();
			}
		}
		catch (FileNotFoundException ex) {
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println("I/O Exception in xml parsing of the doc: "+docpath);
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println(ex);
			System.out.println("ERROR: I/O Exception in xml parsing of the doc: "+docpath);
		}
		catch (IOException ex) {

			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println("I/O Exception in xml parsing of the doc: "+docpath);
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println(ex);
			System.out.println("ERROR: I/O Exception in xml parsing of the doc: "+docpath);
		}
	}

	/**
	 * Same as serialize but filters the first server-group element recursively.
	 */
	public void serializeCluster(Document document, String docpath) {

		try {
			// These tags stay on instances for later calls, since the map is never reset.
			tagsMap.put("clone", "false");
			tagsMap.put("parent-node", "false");
			tagsMap.put("clone-attributes", "false");
			tagsMap.put("server-group-attributes", "false");

			doc = document;
		    NodeList sgs = doc.getElementsByTagName("server-group");
		    Node sg = sgs.item(0);

		    removeUnRequiredNodesFromCluster(sg);


			FileOutputStream fos = new FileOutputStream(docpath);
			try {

			// Setup format settings
			OutputFormat format = new OutputFormat(doc);
			format.setIndenting(false);

			// Setup XMLSerializer
			XMLSerializer serial = new XMLSerializer(fos, format);
			serial.asDOMSerializer();

			// Serialize DOM
			serial.serialize(doc.getDocumentElement());
			}
			finally {
				fos.close();
			}
		}
		catch (FileNotFoundException ex) {
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println("I/O Exception in xml parsing of the doc: "+docpath);
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println(ex);
			System.out.println("ERROR: I/O Exception in xml parsing of the doc: "+docpath);
		}
		catch (IOException ex) {
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println("I/O Exception in xml parsing of the doc: "+docpath);
			com.sydalia.javaperf.trace.Trace.getPrintStream(this.getClass(), com.sydalia.javaperf.trace.TraceLevel.ERROR,false).println(ex);
			System.out.println("ERROR: I/O Exception in xml parsing of the doc: "+docpath);
		}

	}

	// This is the method that will remove the top level children (not all descendants) from the doc where applicable
	private void removeUnRequiredNodes(NodeList source) {

		Node subNode = null;

		if(source != null) {
			for (int i = 0; i < source.getLength(); i++) {

			   subNode = source.item(i);
			   String name = subNode.getNodeName();

			   if(doPreserveNode(name)) {

			   }
			   else {
			   		// Just need to remove each of the child nodes that dont actually match the
			   		// correct element types
			   		if(!name.equalsIgnoreCase("#text")) {
			        	// removeChild is called on appsvr, so this only works while the list being
			        	// walked is appsvr's own children.
			        	appsvr.removeChild(subNode);
			        	// the node list is live, so the next node now sits at the same index
			        	i--;

			   		}
			   		else {

			   			// Text nodes have no element children, so this recursion never removes
			   			// anything.
			   			removeUnRequiredNodes(subNode.getChildNodes());


			   		}
			   }
		   	}
		}
	}

	/**
	 * Walks the children of node depth first, removing elements whose names are not in the tag
	 * map; kept elements marked "false" are filtered recursively.
	 */
	private void removeUnRequiredNodesFromCluster(Node node) {

		NodeList source = node.getChildNodes();
		Node subNode = null;

		if(source != null) {
			for (int i = 0; i < source.getLength(); i++) {

			   subNode = source.item(i);
			   String name = subNode.getNodeName();

			   if(doPreserveNode(name)) {
			   		// Need to check the element and see if we should step into it
			   		if(preserveChildren(name)) {
			   			// Children of this element are kept as they are
			   		}
			   		else {
			   			removeUnRequiredNodesFromCluster(subNode);
			   		}
			   }
			   else {
			   		// Just need to remove each of the child nodes that dont actually match the
			   		// correct element types
			   		if(!name.equalsIgnoreCase("#text")) {
			        	node.removeChild(subNode);
			        	// the node list is live, so the next node now sits at the same index
			        	i--;
			   		}
			   		else {
			   			removeUnRequiredNodesFromCluster(subNode);
			   		}
			   }
		   	}
		}
	}

	public static void main(String[] args) {

	}

	private boolean doPreserveNode(String name) {

		// Matching is exact and case sensitive, unlike the "#text" check, which ignores case.
		if(tagsMap.containsKey(name)) {
			return true;
		}
		return false;
	}

	private boolean preserveChildren(String name) {

		if(tagsMap.containsKey(name)) {
			// Boolean parsing treats any value other than "true" (ignoring case) as false.
			return (new Boolean((String)tagsMap.get(name))).booleanValue();
		}
		return false;
	}


}
