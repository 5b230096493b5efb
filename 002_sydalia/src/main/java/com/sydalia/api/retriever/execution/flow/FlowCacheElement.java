/*
 * Holds one product's flow configuration: the request entry handler, the request exit handler and
 * the flow managers in position order. The flow cache loader fills it in, and callers read it back
 * through the getters.
 */
package com.sydalia.api.retriever.execution.flow;

import com.sydalia.api.retriever.RequestEntryInterface;
import com.sydalia.api.retriever.RequestExitInterface;
import com.sydalia.api.retriever.manager.ManagerInterface;

import java.util.ArrayList;

public class FlowCacheElement 
{
    private RequestEntryInterface m_requestEntry = null;
    private RequestExitInterface m_requestExit = null;
    ArrayList<ManagerInterface> flowManagers = new ArrayList<ManagerInterface>();
    
    public FlowCacheElement() { }

    public RequestEntryInterface getRequestEntry()
    {
        return(m_requestEntry);
    }

    public RequestExitInterface getRequestExit()
    {
        return(m_requestExit);
    }

    /**
     * Throws IndexOutOfBoundsException when position is negative or not below the list size.
     */
    public ManagerInterface getFlowManagers(int position) 
    {
        return(flowManagers.get(position));
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by a caller alter the cached
     * element.
     */
    public ArrayList<ManagerInterface> getFlowManagers()
    {
        return(flowManagers);
    }

    

    public void setRequestEntry(RequestEntryInterface requestEntry)
    {
        m_requestEntry = requestEntry;
    }

    public void setRequestExit(RequestExitInterface requestExit)
    {
        m_requestExit = requestExit;
    }


    /**
     * Inserts at position, which must be between 0 and the current size; managers already at or
     * after that position shift up by one.
     */
    public void addFlowManagers(int position, ManagerInterface manager)
    {
    	flowManagers.add(position, manager);
    }

    /**
     * Shows the entry handler by its toString, the exit handler only by class name, and each
     * manager with its index.
     */
    public String toString()
    {
        String returnString = null;
        if (m_requestEntry != null)
            returnString = "entry class = " + m_requestEntry.toString() + " ";
        else
            returnString = "entry class = null ";
        if (m_requestExit != null) 
            returnString += "exit class = " + m_requestExit.getClass().getName() + " ";
        else
            returnString += "exit class = null ";
        if (flowManagers != null) 
        {
        	for (int i=0;i<flowManagers.size();i++)
        	{
        		returnString += "position " + i + ": " + flowManagers.get(i).toString() + " ";
        	}
        }            
        else
        	returnString += "no flow managers defined";

        return(returnString);
    }

}
