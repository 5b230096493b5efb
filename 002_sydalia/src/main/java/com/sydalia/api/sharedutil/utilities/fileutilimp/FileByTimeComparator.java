package com.sydalia.api.sharedutil.utilities.fileutilimp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

/**
 * A comparator class to compare two Files objects by their last modification
 * time. Can be sorted either ascending (ASC) or descending (DESC). Ascending
 * order means sort the files from oldest to newest, meaning the oldest one
 * appears first.
 * 
 */
public class FileByTimeComparator extends FileComparator implements Configurable {

	final static String ASC = "ASC";

	final static int ASC_ORDER = 1;

	final static int DESC_ORDER = -1;

	/**
	 * the value to return to the doCompare method when the first file is newer
	 * than the second file.
	 */
	protected int greaterResult;

	/**
	 * the value to return to the doCompare method when the first file is older
	 * than the second file.
	 */
	protected int smallerResult;

	/**
	 * C'tor. Sorts in ascending order
	 */
	public FileByTimeComparator() {
		// The no-argument form sorts oldest first, which handleDirectoryOutOfCapacity relies on to
		// delete the oldest files first.
		this(ASC);
	}

	/**
	 * C'tor.
	 * 
	 * @param sortOrder
	 *            : "ASC" or "DESC" indicates how to sort the files.
	 */
	public FileByTimeComparator(String sortOrder) {
		// configure the comparator according to the sort order.
		if (EnhancedString.upper(sortOrder).equals(ASC)) {
			// With ASC a newer first file compares greater, so older files sort first; any other
			// value, including lower-case "desc" or an unknown word, sorts newest first.
			greaterResult = ASC_ORDER;
			smallerResult = DESC_ORDER;
		} else {
			greaterResult = DESC_ORDER;
			smallerResult = ASC_ORDER;
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.configuration.Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf) {
		// Do nothing at this point...
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.utilities.fileutilimp.FileComparator#doCompare(java.io.File, java.io.File)
	 */
	public int doCompare(File f1, File f2) {
		int compareResult;
		if (f1 != null && f2 != null) {
			// substract the last modification time of the two files
			long res = f1.lastModified() - f2.lastModified();
			// the first file is newer
			if (res > 0){
				compareResult = greaterResult;
				// the files are modified at the same time - equality.
			} 
			else if (res == 0) {
				// Equal modification times compare as equal, so a stable sort such as Arrays.sort
				// keeps their existing order.
				return 0;
				// second file is newer
			} 
			else {
				compareResult = smallerResult;
			}
		} 
		else {
			// A null file is reported as a ClassCastException, the same exception the base class
			// throws for a non-File argument.
			throw new ClassCastException("No File Objects");
		}
		
		return compareResult;
	}
}
