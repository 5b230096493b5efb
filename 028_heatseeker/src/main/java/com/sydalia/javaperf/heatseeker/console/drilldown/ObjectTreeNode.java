package com.sydalia.javaperf.heatseeker.console.drilldown;

import java.io.Serializable;
import java.util.List;

/**
 * A Class derived from Object based TreeNode,
   which combines with ObjectTreeModel to give 
   a viewable tree model of Objects.
   
   Based on the adapter pattern, it merely adapts the Object's
   getChildren() or its semantic equivalent.
*/
public abstract class ObjectTreeNode implements Serializable {
	
    /**
     * Kept for the node's owner; nothing in this class reads it.
     */
    private ObjectTreeNode parent;
    private Object value;

    public ObjectTreeNode(){
    	this(null);
    }
    
    public ObjectTreeNode(Object value){
    	this(value, null);
    }
    
    /**
     * Parent is set before value so a subclass overriding setValue can already see the parent.
     */
    public ObjectTreeNode(Object value, ObjectTreeNode parent){
    	setParent(parent);
    	setValue(value);
    }
    
    public void setParent(ObjectTreeNode parent){
    	this.parent = parent;
    }

    public void setValue(Object value){
    	this.value = value;
    }
    
    public Object getValue(){
    	return value;
    }
    
    /**
     * Null and empty child lists both count as a leaf; getChildren may be called twice, so it
     * should be cheap.
     */
    public boolean isLeaf(){
    	return getChildren() == null || getChildren().size() == 0;
    }
    
    public abstract List getChildren();
    
    public String getTooltipText(){
		return null;
	}
}
