package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;
import java.util.Comparator;

/**
 * A comparator class to compare two File objects by some parameters.
 * 
 * 
 */
public abstract class FileComparator implements Comparator<Object> {

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2){
		// Each argument is cast to File, so any other type throws ClassCastException before
		// doCompare runs.
		return doCompare((File)o1, (File)o2);
	}

	/**
	 * Executes the comparison between the two given File objects,
	 * according to the implemented parameters.
	 * @param f1
	 * @param f2
	 * @return
	 */
	protected abstract int doCompare(File f1, File f2);
	
}
