/*
 * Declares a persistor that serializes a data object and can tag its data.
 */
package com.sydalia.javaperf.tac.oracleapps.interfaces;

public interface OAPersistor {


	public abstract void serialize(Object tacData);


	public void tagData() ;

}
