/*
 * Filters file names by suffix: the constructor splits a semicolon-separated list, and accept
 * passes names that end in any listed suffix, or every name when the list is empty.
 */
package mic.detector.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileFilterByName implements FilenameFilter
{
    private Vector vecFileExt = null;

    public FileFilterByName(String parExtentions)
    {
		vecFileExt = new Vector();
		StringTokenizer st = new StringTokenizer(parExtentions, ";");

		while(st.hasMoreTokens()) {
			String myExt = st.nextToken();
			vecFileExt.add(myExt);
		}
    }

    public boolean accept(File dir, String name)
    {
		if(vecFileExt.size() == 0)
			return(true);
		else {
			for(int i=0; i<vecFileExt.size(); i++) {
				String testExt = (String)vecFileExt.get(i);
				// With suffix .jar, lib.jar is accepted, since index 3 plus length 4 equals the
				// name's length of 7.
				if((name.indexOf(testExt) > -1) &&
					name.indexOf(testExt) + testExt.length() == name.length())
					return(true);
			}
		}

		return false;
    }
}
