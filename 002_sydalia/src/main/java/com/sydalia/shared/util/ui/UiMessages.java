/*
 * Holds an ordered list of UiMessage objects and converts it to and from an XML list, plain or
 * HTML text, and a print stream. Each entry is parsed and written through UiMessageXml, and
 * rendered as text through the message's own getText or print, with UiMessage.getSeparator between
 * entries.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class UiMessages {

	private static final String ELEMENT_NAME = "resources";
	
	private LinkedList<UiMessage> m_messages=new LinkedList<UiMessage>();
	
	public UiMessages(){
		
	}

	public UiMessages(Element xml, boolean isContainer, String listTitle, String lineTitle)	throws PssInternalException {
		this(xml,isContainer, listTitle, lineTitle,false);
	}
	
	public UiMessages(Element xml, boolean isContainer, String listTitle, String lineTitle, boolean compact) throws PssInternalException {
		
		Element data;
		// As a container, the list is the child named listTitle, or "resources" if listTitle is
		// null; otherwise xml itself is the list.
		if (isContainer){
			if (listTitle!=null){
				data=xml.getChild(listTitle);
			}
			else{
				data=xml.getChild(ELEMENT_NAME);
			}
		}
		else{
			data=xml;
		}
		
		if (lineTitle==null){
			lineTitle="resource";
		}
		
		// Only children named lineTitle, which defaults to "resource", are read; any other
		// children are ignored.
		for (Iterator<?> messages=data.getChildren(lineTitle).iterator();messages.hasNext();){
			Element parameter=(Element)messages.next();
			add(UiMessageXml.getUiMessage(parameter, false,lineTitle,compact));
		}
		
	}

	public void add(UiMessage message) throws PssInternalException {
		
		// Rejecting null means every stored entry can be dereferenced by getText, print and the
		// code checks.
		if (message==null){
			throw new InfraException(null, "message is null");
		}
		
		m_messages.add(message);
	}

	public void add(UiMessages messages) throws PssInternalException {
		
		// A null list is a no-op, unlike a null single message, which throws.
		if (messages==null){
			return;
		}
		
		for (UiMessage message:messages.m_messages){
			add(message);
		}
	}
	
	public int size(){
		return m_messages.size();
	}

	public Element toXml() throws PssInternalException {
		return toXml(ELEMENT_NAME,null);
	}
	
	public Element toXml(String listTitle,String lineTitle) throws PssInternalException {
		return toXml(listTitle,lineTitle,false);
	}
	
	public Element toXml(String listTitle,String lineTitle, boolean compact) throws PssInternalException {

		if (listTitle==null){
			// Defaults to "resources", the same child name the constructor reads when listTitle is
			// null.
			listTitle=ELEMENT_NAME;
		}
		Element main=new Element(listTitle);
		
		for (UiMessage message:m_messages){
			Element messageXml=UiMessageXml.toXml(message, lineTitle,compact);
			main.addContent(messageXml);
		}

		return main;
	}


	public String getText(UiLanguage uiLanguage, boolean isHtml) throws PssInternalException {

		String result="";
		for (UiMessage message:m_messages){
			// Every message is followed by the separator, the last one included, so two messages
			// give "A<sep>B<sep>".
			result=result+message.getText(uiLanguage,isHtml)+UiMessage.getSeparator(isHtml);
		}
		return result;
	}

	public void print(PrintStream out) {
		for (UiMessage message:m_messages){
			message.print(out);
			out.print(UiMessage.getSeparator(false));
		}
	}

	public String toString(){
		String result="";
		for (UiMessage message:m_messages){
			// Messages are joined with newlines, with no trailing newline.
			if (result.length()>0){
				result+="\n";
			}
			result+=message.toString(); 
		}
		return result;
	}

	public LinkedList<UiMessage> getMessages() {
		// Returns the live list, so changes the caller makes affect this object.
		return m_messages;
	}

	public void addIfNotExist(UiMessage message) throws PssInternalException {
		// Duplicates are detected through UiMessage.equals.
		if(m_messages.contains(message)){
			return;
		}
		add(message);
	}

	public void addIfNotExist(UiMessages messages) throws PssInternalException {		
		for (UiMessage message:messages.getMessages()){
			addIfNotExist(message);		
		}
	}

	public boolean containCode(int resource) {
		
		for (UiMessage message:m_messages){
			if (message.getCode()==resource){
				return true;
			}
		}
		
		return false;
	}

	public boolean removeByCode(int resource) {

		boolean removed=false;
		// Removes every message with the code, not just the first, and reports whether any were
		// removed.
		for (Iterator<UiMessage> iterator=m_messages.iterator();iterator.hasNext();){
			UiMessage message=iterator.next();
			if (message.getCode()==resource){
				iterator.remove();
				removed=true;
			}
		}
		return removed;
	}

	public UiMessages deepClone() throws PssInternalException {
		UiMessages cloned = new UiMessages();
		for (UiMessage message : m_messages) {
			cloned.add(message.deepClone());
		}
		return cloned;
	}

	public UiMessage removeLast() {
		// On an empty list, LinkedList.removeLast throws NoSuchElementException.
		return m_messages.removeLast();
	}

}
