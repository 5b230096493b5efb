/*
 * Treats a string as null when it is null or has zero length.
 */
package com.sydalia.javaperf.survey.util;

public class Utils {

	public static boolean isNull(String s){
		boolean yes = false;
		
		if( s==null )
			yes = true;
		
		else if( s.equals("") )
			yes = true;
		
		return yes;
	}
}
