package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Data Catalog. This is class is catalog of all the fields for a 
 * specific type of recod. It holds three important data:
 * <ol>
 * <li> Type of the information extracted from the records.
 * <li> Location of the information
 * <li> Fields names
 * </ol>
 */
public class Catalog {

	// scope to the package because the Record implementation need to use
	// these constants.
	final static String TYPE     = "type";
	/**
	 * These indexes double as positions in fieldCounter, so they must stay 0..4 and match its
	 * length of 5.
	 */
	final static int    OBJECT   = 0;
	final static int    STRING   = 1;  
	final static int    DOUBLE   = 2;
	final static int    LONG     = 3;
	final static int    DATE     = 4;
	
	final static String STR_OBJECT   = "java.lang.Object"; 
	final static String STR_STRING   = "java.lang.String";
	final static String STR_DOUBLE   = "double";
	final static String STR_LONG     = "long";
	final static String STR_DATE     = "java.util.Date";
	
	/**
	 * Shared cache of catalogs for the whole JVM, keyed either by a Conf or by a list holding the
	 * key from generateKey and the record type.
	 */
	protected static Hashtable<Object, Catalog>	catalogs = 
		new Hashtable<Object, Catalog>();
	
	protected String recordType  = null;
	
	protected Hashtable<String, FieldInfo> pointer = new Hashtable<String, FieldInfo>();
	/**
	 * Per-type count of fields; each new field takes the current count as its slot in that type's
	 * value array.
	 */
	protected int[] fieldCounter = new int[5];			

	
	/**
	 * Protected constructor. This is a factory class. So, the constructure are
	 * protected to force usage of the {@link #newInstance(Conf)} method.
	 */
	protected Catalog() {
		Arrays.fill(fieldCounter, 0);
	}
	
	public void setRecordType(String type) {
		this.recordType = type;
	}
	public String getRecordType() {
		return this.recordType;
	}
	
	/**
	 * Used when importing directly from database. 
	 */
	public static Catalog newInstance(
			String[] stringNames,
			String[] longNames,
			String[] doubleNames,
			String[] objectNames,
			String[] dateNames,
			String recordType) {
		// The key holds every name per type in order, plus the record type, so only an identical
		// layout with the same record type gets the same cached catalog.
		Object key = Arrays.asList(generateKey(stringNames,longNames,doubleNames,objectNames,dateNames), recordType);
		if (catalogs.containsKey(key)) {
			return catalogs.get(key);
		}
		Catalog catalog = new Catalog();	
		catalog.recordType = recordType;
		// Names are added in a fixed type order; within one type the position in its array sets
		// the field's index.
		for(int i = 0; i < objectNames.length; i++){
			catalog.addField(Catalog.OBJECT, objectNames[i]);
		}
		for(int i = 0; i < stringNames.length; i++){
			catalog.addField(Catalog.STRING, stringNames[i]);
		}
		for(int i = 0; i < doubleNames.length; i++){
			catalog.addField(Catalog.DOUBLE, doubleNames[i]);
		}
		for(int i = 0; i < longNames.length; i++){
			catalog.addField(Catalog.LONG, longNames[i]);
		}
		for(int i = 0; i < dateNames.length; i++){
			catalog.addField(Catalog.DATE, dateNames[i]);
		}
		catalogs.put(key, catalog);
		return catalog;
	}
	
	protected  static Object generateKey(
			String[] stringNames,
			String[] longNames,
			String[] doubleNames,
			String[] objectNames,
			String[] dateNames) {
		long key = 0;
		for(int i = 0; i < objectNames.length; i++){
			key +=(long)objectNames[i].hashCode();
		}
		for(int i = 0; i < stringNames.length; i++){
			key +=(long)stringNames[i].hashCode();
		}
		for(int i = 0; i < doubleNames.length; i++){
			key +=(long)doubleNames[i].hashCode();
		}
		for(int i = 0; i < longNames.length; i++){
			key += (long)longNames[i].hashCode();
		}
		for(int i = 0; i < dateNames.length; i++){
			key += (long)dateNames[i].hashCode();
		}
		// The sum is taken in a long, so adding many int hash codes does not wrap as an int would.
		return Arrays.asList(new Long(key), Arrays.asList(objectNames.clone()),
				Arrays.asList(stringNames.clone()), Arrays.asList(doubleNames.clone()),
				Arrays.asList(longNames.clone()), Arrays.asList(dateNames.clone()));
	}
	
	
	/**
	 * Static factory. The catalog is build only once per configuration
	 * and stored in static hash table.
	 *  
	 * @param conf
	 */
	public static Catalog newInstance(Conf conf) {
		// Lookup relies on Conf equality and hashing; a catalog built for a conf is returned for
		// every later equal conf.
		if (catalogs.containsKey(conf)) {
			return catalogs.get(conf);
		}
		Catalog catalog = new Catalog();	
		try {
			catalog.setRecordType(conf.getString("record-name"));
		} catch (Exception e) {
			if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
				Logger.finest("record-name is missing under the record-data configuration", null);
			}
			// A missing record-name is not an error; the type becomes an empty string.
			catalog.setRecordType("");			
		}
		catalog.readAllFields(conf);
		catalogs.put(conf, catalog);
		return catalog;
	}
	
	protected void readAllFields(Conf conf) {
		Conf confFields = conf.getConf("fields");
		Iterator<Conf> iterator = confFields.getConfs("field");
		Conf cField = null;
		String sType = null;
		String sName = null;
		
		while (iterator.hasNext()) {
			cField   = iterator.next();
			sType	 = cField.getString(Catalog.TYPE);
			sName	 = cField.getString("name");
			// An unknown type string throws RecordRTException and stops reading, leaving the
			// catalog partly filled and not cached.
			addField(mapToTypeIndex(sType), sName);
		} 
	}
	
	protected int mapToTypeIndex(String sType) {
		if( sType.equals(Catalog.STR_OBJECT)){
			return Catalog.OBJECT;
		}
		else if(sType.equals(Catalog.STR_STRING)){
			return Catalog.STRING;
		}
		else if(sType.equals(Catalog.STR_DATE)){
			return Catalog.DATE;
		}
		else if(sType.equals(Catalog.STR_LONG)){
			return Catalog.LONG;
		}
		else if(sType.equals(Catalog.STR_DOUBLE)){
			return Catalog.DOUBLE;
		}
		throw new RecordRTException("Unknown field type :" + sType);
	}
	
	public static String mapIndexToType(int index) {
		switch (index) {
			case Catalog.OBJECT:
				return Catalog.STR_OBJECT;
			case Catalog.STRING:
				return Catalog.STR_STRING;
			case Catalog.DATE:
				return Catalog.STR_DATE;
			case Catalog.LONG:
				return Catalog.STR_LONG;
			case Catalog.DOUBLE:
				return Catalog.STR_DOUBLE;
			default:
				throw new RecordRTException("Unknown field type index:" + index);
		}
	}
	/**
	 * So, there are five arrays for each type. This will be the index in
	 * the current array of the type.
	 * 
	 * @param type 
	 * @param name
	 */
	protected void addField(int type, String name) {
			// A duplicate name replaces the earlier FieldInfo, but the counter still grows, so
			// that type's array keeps an unused slot.
			pointer.put(name, new FieldInfo(type, fieldCounter[type]));
			fieldCounter[type]++;
	}
	
	
	
	
	/**
	 * return all the names of the field under this catalog.
	 */
	protected Enumeration<String> getFieldsName() {
		return pointer.keys();
	}
	
	public int countfields(int type) {
		return fieldCounter[type];
	}
	
	/**
	 * Returns the live counter array, not a copy; callers must not modify it.
	 */
	public int[] countFieldsArray() {
		return fieldCounter;
	}
	
	/**
	 * Check if the specified field name is under this catalog or
	 * not.
	 * 
	 * @param fieldName
	 */
	public boolean containsField(String fieldName) {
		return pointer.containsKey(fieldName);
	}
	
	
	public FieldInfo getFieldInfo(String fieldName) {
		Object ret = pointer.get(fieldName);
		return (FieldInfo)ret;
	}
	
	/**
	 * The type argument is not checked; the index comes only from the stored FieldInfo, and an
	 * unknown name throws NullPointerException.
	 */
	public int getFieldIndex(int type, String fieldName) {
		Object ret = pointer.get(fieldName);
		FieldInfo info = (FieldInfo)ret;
		return info.getIndex();
	}
}
