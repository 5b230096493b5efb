/*
 * Read-only record of one clash between two instrumentation definitions, side A and side B. Each
 * side has a class pattern, an optional method pattern, a definition type and the file it came
 * from, and the record adds a numeric collision level. ConfigFilesManager creates these while
 * comparing custom entries against ignore entries, and turns each one into a Warning element of
 * the validation summary.
 */
package com.sydalia.javaperf.j2c.management.plugin.status;

public class CollidingDefinition
{
	/**
	 * Level values stored in collision_Level. ConfigFilesManager only ever assigns FULL (1) or
	 * PARTIAL (2), and treats FULL as the more severe one even though its number is lower.
	 */
	final static int COLLISION_LEVEL_NO_COLLISION			 			= 0;
	final static int COLLISION_LEVEL_FULL_COLLISION			 	= 1;
	final static int COLLISION_LEVEL_PARTIAL_COLLISION 		= 2;
	final static int COLLISION_LEVEL_BOY_I_WISH_THERE_WERE_ENUMS_IN_JAVA_14 = -1; 	
	
	private String classA;
	private String methodA;
	/**
	 * Path or label of the file the A definition was read from; it is written to the
	 * AdditionalData attribute of the warning.
	 */
	private String sourceA;
	private String sourceAType;
	
	private String classB;
	private String methodB;
	private String sourceB;
	private String sourceBType;
	
	private int collision_Level;
	
	
	/**
	 * Class-level collision: both method fields stay null, which the summary builder renders as a
	 * line with the class only. The type argument comes before the source argument.
	 */
	public CollidingDefinition(String classA_p, 
	           		    	   String sourceAType_p,
	           		    	   String SourceA_p,
		                       String classB_p,
		                       String sourceBType_p,
		                       String SourceB_p,
		                       int    collision_Level_p)
	{
		this.classA				= classA_p;
		this.sourceA 			= SourceA_p;
		this.sourceAType 	= sourceAType_p;
		this.classB				= classB_p;
		this.sourceB 			= SourceB_p;
		this.sourceBType	= sourceBType_p;
		this.collision_Level 	= collision_Level_p;
		
		this.methodA = null;
		this.methodB = null;
	}
	
	public CollidingDefinition(String classA_p,
                               String methodA_p,
                               String sourceAType_p,
                               String SourceA_p,
                               String classB_p,
                               String methodB_p,
                               String sourceBType_p,
                               String SourceB_p,
                               int    collision_Level_p)
	{
		this.classA 				= classA_p;
		this.methodA 				= methodA_p;
		this.sourceA 				= SourceA_p;
		this.sourceAType 		= sourceAType_p;
		this.classB					= classB_p;
		this.methodB 				= methodB_p;
		this.sourceB 				= SourceB_p;
		this.sourceBType 		= sourceBType_p;
		this.collision_Level 	= collision_Level_p;
	}
	
	public String toString()
	{
	    String s = "classA - " + classA + ", methodA - " + methodA + ", sourceAType -" + sourceAType + "\n";
	    s += "classB - " + classB + ", methodB - " + methodB + ", sourceBType -" + sourceBType + "\n";
	    s += "collision_Level" + collision_Level + "\n";
	    
	    return s;
	}
	
	public String getClassA()
	{
		return this.classA;
	}
	
	public String getMethodA()
	{
		return this.methodA;
	}
	
	public String getsourceA()
	{
		return this.sourceA;
	}
	
	public String getsourceAType()
	{
		return this.sourceAType;
	}
	
	public String getClassB()
	{
		return this.classB;
	}
	
	public String getMethodB()
	{
		return this.methodB;
	}
	
	public String getsourceB()
	{
		return this.sourceB;
	}
	
	public String getsourceBType()
	{
		return this.sourceBType;
	}
	
	public int getCollisionLevel()
	{
		return this.collision_Level;
	}

}
