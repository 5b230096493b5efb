/*
 * Named constants whose toString gives their label.
 */
package com.sydalia.javaperf.sql;

public class SQLDatabaseDefaults 
{
	private final String name;
	
    /**
     * All three share the label "DB" but are distinct objects.
     */
    public static final SQLDatabaseDefaults DB_TYPE = new SQLDatabaseDefaults("DB");
    public static final SQLDatabaseDefaults DB_NAME = new SQLDatabaseDefaults("DB");
    public static final SQLDatabaseDefaults DB_NAME_SERVER = new SQLDatabaseDefaults("DB");

    
	private SQLDatabaseDefaults(String name){
	      this.name = name;
	}
	
	public String toString(){
	     return this.name;
	}
}
