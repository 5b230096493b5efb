package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.lib.aggregator.InfoObject;

import java.io.Serializable;

/**
 * Class that encapsulates a LeakSeeker memory leak "InfoObject".
 */
public class LeakInfoObject extends InfoObject implements Serializable {
    private static final long serialVersionUID = 1L;
	/**
	 * Number of references to the same Collection
	 */
	private int count;

	/**
	 * Object id for this instance.
	 */
	private int cid = -1;

	/**
	 * Type of collection this object represents.
	 */
	private String type;

	/**
	 * Last cached size fo the leaked collection.
	 */
	private double size;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSize(double size) {
		this.size = size;
	}

	/**
	 * Whether this leak has already been reported; when true, only the kid and size are written.
	 */
	private boolean reported = false;

	/**
	 * Stores leak tracking info for future use.
	 * 
	 * @param stackTrace
	 *            stack trace of caller that created the collection.
	 * @param col_id
	 *            internal id for this collection
	 * @param col_type
	 *            type of collection; used for error reporting
	 * @param cached_size
	 *            size measured before next garbage collection
	 */
	public void initialize(StackTraceElement[] stackTrace, int col_id,
			String col_type, double cached_size) {

		// The count starts at 1 for the first reference; the tracked size is set from the cached
		// measurement.
		super.initialize(stackTrace);

		cid = col_id;
		type = col_type;
		size = cached_size;
		count = 1;
	}

	/**
	 * Set the collection id for this LeakInfoObject. Used to identify and find
	 * collection at runtime
	 * 
	 * @param collectionID
	 */
	public void setCollectionID(int collectionID) {
		cid = collectionID;
	}

	/**
	 * Increments the count-- the number of new references to this collection object
	 */
	public void incrementCount() {
		count++;
	}

	/**
	 * Updates the size of this collection object.
	 */
	public void updateSize(double newSize) {
		// The new size is added to the stored total rather than replacing it.
		size += newSize;
	}

	/**
	 * Returns the size of this collection object.
	 */
	public double getSize() {
		return size;
	}

	/**
	 * Gets the leakInfo object's collection ID
	 * 
	 * @return the leakInfo object's collection ID
	 */
	public int getLeakInfoObjectID() {
		return cid;
	}

	/**
	 * Gets the type of Collection that this LeakInfoObject represents.
	 * 
	 * @return the type of Collection that this LeakInfoObject represents.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the short form of the type of this leak-- the name of the class
	 *         without package name
	 */
	public String getTypeShortName() {
		// This throws NullPointerException when no type has been set; a name with no dot is
		// returned whole.
		return type.substring(type.lastIndexOf('.') + 1);
	}

	/**
	 * Return the XML descriptor string for this LeakInfoObject instance.
	 */
	public String descriptorString() {
		// String that is returned
		StringBuffer buffer = new StringBuffer();

		// leak node
		buffer.append("<leak");

		// The "kid" attribute always carries the cid, which is -1 until one is assigned.
		buffer.append(" kid=\"");
		buffer.append(getLeakInfoObjectID());

		// Type and allocation site are only written while the leak is not marked as reported.
		if (!reported) {

			buffer.append("\" type=\"");
			buffer.append(getType());
			buffer.append("\" allocation-site=\"");
			buffer.append(getMethod());
		}

		buffer.append("\" size=\"");
		buffer.append("" + getSize());
		buffer.append("\">");

		// set the stack trace info for this node

		if (getStackTrace() != null) {

			buffer.append("<stack>");

			// stack trace
			for (int i = 0; i < getStackTrace().length; i++) {
				buffer.append("<stack_elem>");
				buffer.append("<![CDATA[");
				// Each element sits in a CDATA section, so characters like '<' in frame text need
				// no escaping.
				buffer.append(getStackTrace()[i]);
				buffer.append("]]>");
				buffer.append("</stack_elem>");
			}
			buffer.append("</stack>");
		}

		buffer.append("</leak>");
		return buffer.toString();
	}
}
