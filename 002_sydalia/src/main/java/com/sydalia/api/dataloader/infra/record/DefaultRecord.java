package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Record that stores values in five typed arrays, with slots assigned by a shared Catalog; dates
 * are kept as epoch milliseconds.
 */
public class DefaultRecord implements Record {
	
	private static final long serialVersionUID = 1035893494505503490L; 
	protected int lockCount	= 0;
	
	
	protected static final String DEFAULT = "default-value";
	protected static final String CONTAINS_DEFAULT = "contains-default";
	/**
	 * The catalog is transient and not written by writeObject, so a deserialized record has no
	 * catalog until setPersistent is called.
	 */
	protected transient Catalog catalog 	= null; 
	
	protected long[] 	lngArr;
	protected String[]  strArr;
	protected double[]  dblArr;
	protected Object[]  objArr;
	protected long[] 	dateArr;
	
	public DefaultRecord() {
		super();
	}

	public DefaultRecord(
			String[] stringNames,
			String[] longNames,
			String[] doubleNames,
			String[] objectNames,
			String[] dateNames,
			String recordType) {
		super();
		
		catalog = Catalog.newInstance(stringNames,longNames,doubleNames,objectNames,dateNames,recordType);
		initArrays();
	}
	
	
	
	protected DefaultRecord(Catalog aCatalog) {
		super();
		catalog = aCatalog;
		initArrays();
	}


	public Record createNew() {
		return new DefaultRecord(catalog);
	}
	
	public void init(Conf conf) {
		
		catalog = Catalog.newInstance(conf);
		initArrays();
		//
		// if the conf token contains defaults name
		// attribute then load default values. The 
		// values are loaded if and only if the 
		// contains-default is set to true.
		if (EnhancedString.lower(conf.getString("contains-default","false")).equals("true")) {
			initDefaltValues(conf);
		}
	}	
	
	/**
	 * A type with no fields leaves its array null; clone and the typed accessors depend on that.
	 */
	protected void initArrays(){
		int[] counter = catalog.countFieldsArray();
		if(counter[Catalog.LONG] > 0){			
			lngArr 	= new long[counter[Catalog.LONG]];			
		}
		if(counter[Catalog.DOUBLE] > 0){
			dblArr 	= new double[counter[Catalog.DOUBLE]];
		}
		if(counter[Catalog.STRING] > 0){
			strArr 	= new String[counter[Catalog.STRING]];
		}
		if(counter[Catalog.OBJECT] > 0){
			objArr 	= new Object[counter[Catalog.OBJECT]];
		}
		if(counter[Catalog.DATE] > 0){
			dateArr 	= new long[counter[Catalog.DATE]];
		}
			
	}
	
	protected void initDefaltValues(Conf conf) {
		Conf confFields = conf.getConf("fields");
		Iterator<Conf> iterator = confFields.getConfs("field");
		Conf cField = null;
		
		String sName = null;
		Object objValue = null;
		while (iterator.hasNext()) {
			cField   = iterator.next();
			
			sName = cField.getString("name");
			objValue = cField.getString(DEFAULT, null);	
			// Throws NullPointerException if a configured field is missing from the cached
			// catalog.
			if(catalog.getFieldInfo(sName).getType() == Catalog.STRING){
				objValue = this.adjustDefaultStringValue(objValue);
			}
			
			if (objValue != null) {
				setFieldValue(sName, objValue);
			}
		}
		
	}
	
	/** returns the default string as is. Since the conf token parsing 
	 * process the empty string as a null value, there needs to be a 
	 * way to set the default value for a string that is required to be an empty
	 * string (no chars). <br>
	 * So a default value of two double quotes (") is considered as an empty 
	 * string, and any other value is considered as an ordinary string.
	 * <br>
	 * If the value of the string is null, then the string is returned as null.
	 * 
	 * @param value
	 * @return string value as is, unless it found to be 2 double quotes
	 * then it will be an empty string (as in "").
	 */
	protected Object adjustDefaultStringValue(Object value) {
		// Example: a default of "" with its two quote characters becomes the empty string, while
		// "abc" stays "abc".
		return value == null ? null: 
							   value.equals("\"\"") ? "" : value;
	}
	
	public Enumeration<String> getFieldsName() {
		return catalog.getFieldsName();
	}
	
	/**
	 * Copies arrays element by element; objects in objArr are shared with the copy, not
	 * duplicated. The lock count is not copied.
	 */
	public Object clone() {
		DefaultRecord newObj = (DefaultRecord)createNew();
		if (lngArr != null) {
			System.arraycopy(lngArr	, 0, newObj.lngArr , 0, lngArr.length);
		}
		if (dblArr != null) {
			System.arraycopy(dblArr	, 0, newObj.dblArr , 0, dblArr.length);
		}
		if (strArr != null) {
			System.arraycopy(strArr	, 0, newObj.strArr , 0, strArr.length);	
		}
		if (objArr != null) {
			System.arraycopy(objArr	, 0, newObj.objArr , 0, objArr.length);
		}
		if (dateArr != null) {
			System.arraycopy(dateArr	, 0, newObj.dateArr , 0, dateArr.length);
		}
		return newObj;
	}

	public Record getRecordCopy() {
		return (Record)clone();		
	}
	
	// ----------------------------------------------------
	//  Data retrival = getFieldValue(String field)
	//  Data retrival = getFieldValue(Object index)
	// ----------------------------------------------------
	
	
	//  Data retrival = getFieldValue(String field)
	// ----------------------------------------------------
	public FieldIndex getFieldIndex(String fieldName) {
		return catalog.getFieldInfo(fieldName);
	}

	public Object getFieldValue(String fieldName) {
		FieldInfo info = catalog.getFieldInfo(fieldName);
		int index = info.getIndex();
		int type = info.getType();
		switch (type) {
			case Catalog.OBJECT: 
				return objArr[index];
			case Catalog.STRING:
				return strArr[index];
			case Catalog.DOUBLE:
				// Primitive slots are boxed into new objects on every call; an unset DATE reads as
				// the epoch (0 ms).
				return new Double(dblArr[index]);
			case Catalog.LONG:
				return new Long(lngArr[index]);
			case Catalog.DATE:
				return new Date(dateArr[index]);
			default:
				throw new RecordRTException(
						"Field \"" + fieldName + "\" have unknown type:" + type);
		}
		
	}	
	
	public long getLongValue(String fieldName) {
		int index = catalog.getFieldIndex(Catalog.LONG, fieldName);
		return lngArr[index];
	}
	
	public double getDoubleValue(String fieldName) {
		int index = catalog.getFieldIndex(Catalog.DOUBLE, fieldName);
		return dblArr[index];
	}
	
	public String getStringValue(String fieldName) {
		int index = catalog.getFieldIndex(Catalog.STRING, fieldName);
		return strArr[index];
	}
	
	public Object getObjectValue(String fieldName) {
		int index = catalog.getFieldIndex(Catalog.OBJECT, fieldName);
		return objArr[index];
	}
	public Date getDateValue(String fieldName) {
		int index = catalog.getFieldIndex(Catalog.DATE, fieldName);
		return new Date(dateArr[index]);
	}
	public long getDateValueAsLong(String fieldName){
		int index = catalog.getFieldIndex(Catalog.DATE, fieldName);
		return dateArr[index];
	}
	
	//  Data retrival = getFieldValue(Object index)
	// ----------------------------------------------------
	public String getStringValue(FieldIndex fieldIndex) {
		FieldInfo info = (FieldInfo)fieldIndex;
		return strArr[info.getIndex()];
	}
	
	public long getLongValue(FieldIndex fieldIndex){
		FieldInfo info = (FieldInfo)fieldIndex;
		return lngArr[info.getIndex()];
	}
	
	public double getDoubleValue(FieldIndex fieldIndex) {
		FieldInfo info = (FieldInfo)fieldIndex;
		return dblArr[info.getIndex()];
	}
	
	public Date getDateValue(FieldIndex fieldIndex) {
		FieldInfo info = (FieldInfo)fieldIndex;
		return new Date(dateArr[info.getIndex()]);
	}
	public long getDateValueAsLong(FieldIndex fieldIndex){
		FieldInfo info = (FieldInfo)fieldIndex;
		return dateArr[info.getIndex()];
	}
	public Object getObjectValue(FieldIndex fieldIndex) {
		FieldInfo info = (FieldInfo)fieldIndex;
		return objArr[info.getIndex()];
	}
	
	
	// ----------------------------------------------------
	//  Data update = update(String field, Object value)
	//  Data update = update(Object fieldIndex, Object value)
	// ----------------------------------------------------
	public void setFieldValue(String fieldName, Object value) {
		// Null is rejected here, while the typed setters for strings and objects accept null.
		if (value == null) {
			throw new RecordRTException(
				"Cannot set field vaule to null");
		}
		FieldInfo info = catalog.getFieldInfo(fieldName);
		int index = info.getIndex();
		int type = info.getType();
		
		if(type == Catalog.OBJECT){
			objArr[index] = value;
		}
		else if(type == Catalog.DATE){
			// Text, such as a configured default, is read as the product's time text
			// ("yyyy-MM-dd HH:mm:ss.SSS", local time).
			try {
				dateArr[index] = value instanceof Date ? ((Date)value).getTime() : PsDateFormat.parse(value.toString()).getTime();
			} catch (ParseException e) {
				throw new RecordRTException(e, "Field \"" + fieldName + "\" has no date value: " + value);
			}
		}
		else if(type == Catalog.STRING){ 
			strArr[index] = value.toString();
		}
		
		else if(type == Catalog.LONG){
			// Values are parsed from toString(), so a "42" string or an Integer both work;
			// non-numeric text throws NumberFormatException.
			lngArr[index] = Long.parseLong(value.toString());
		}
		else if(type == Catalog.DOUBLE){
			dblArr[index] = Double.parseDouble(value.toString());
		}
		else
		{
			throw new RecordRTException(
			"Field \"" + fieldName + "\" have unknown type:" + type);
		}
	}
	
	
	
	
	
	public void setLongValue(String fieldName, long value) {
		int index = catalog.getFieldIndex(Catalog.LONG, fieldName);
		lngArr[index] = value;
	}
	
	public void setDoubleValue(String fieldName, double value) {
		int index = catalog.getFieldIndex(Catalog.DOUBLE, fieldName);
		dblArr[index] = value;
	}
	
	public void setStringValue(String fieldName, String value) {
		int index = catalog.getFieldIndex(Catalog.STRING, fieldName);
		strArr[index] = value;
	}
	
	public void setObjectValue(String fieldName, Object value) {
		int index = catalog.getFieldIndex(Catalog.OBJECT, fieldName);
		
		objArr[index] = value;
	}
	public void setDateValue(String fieldName, Date value) {
		int index = catalog.getFieldIndex(Catalog.DATE, fieldName);
		dateArr[index] = value.getTime();
	}
	
	public void setStringValue(FieldIndex fieldIndex, String value) {
		FieldInfo info = (FieldInfo)fieldIndex;
		strArr[info.getIndex()] = value;
	}
	
	public void setLongValue(FieldIndex fieldIndex, long value){
		FieldInfo info = (FieldInfo)fieldIndex;
		lngArr[info.getIndex()] = value;
	}
	
	public void setDoubleValue(FieldIndex fieldIndex, double value) {
		FieldInfo info = (FieldInfo)fieldIndex;
		dblArr[info.getIndex()] = value;
	}
	
	public void setDateValue(FieldIndex fieldIndex, Date value) {
		FieldInfo info = (FieldInfo)fieldIndex;
		dateArr[info.getIndex()] = value.getTime();
	}
	
	public void setObjectValue(FieldIndex fieldIndex, Object value) {
		FieldInfo info = (FieldInfo)fieldIndex;
		objArr[info.getIndex()] = value;
	}
	public boolean containsField(String fieldName) {
		return catalog.containsField(fieldName);
	}
	
	public String toString() {
		final String NULL = "null";
		StringBuffer sb = new StringBuffer("[");
		Enumeration<String> names = catalog.getFieldsName();
		String field = null;
		String value = null;
		Object objVal = null;
		while (names.hasMoreElements()) {
			field = names.nextElement().toString();
			objVal = getFieldValue(field);
			value = objVal == null ? NULL : objVal.toString();
			sb.append(field);
			sb.append("=");
			sb.append(value);
			if (names.hasMoreElements()) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.dataloader.infra.record.Record#setPersistent(java.lang.Object)
	 */
	public void setPersistent(Object obj) {
		catalog = ((DefaultRecord)obj).catalog;
	}
	
	public boolean isPersistent() {
		return catalog != null;
	}
	
	/**
	 * Writes only the lock count and the five arrays, and readObject must read them back in
	 * exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(this.lockCount);
		out.writeUnshared(lngArr);
		out.writeUnshared(strArr);
		out.writeUnshared(dblArr);
		out.writeUnshared(objArr);
		out.writeUnshared(dateArr);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.lockCount = in.readInt();
		lngArr = (long[])in.readObject();
		strArr = (String[])in.readObject();
		dblArr = (double[])in.readObject();
		objArr = (Object[])in.readObject();
		dateArr = (long[])in.readObject();
	}

	public int compareFieldTo(FieldIndex myIndex, ReadOnlyRecord other, FieldIndex otherIndex) {
		FieldInfo info = (FieldInfo)myIndex;
		int index = info.getIndex();
		int type = info.getType();
		int ret = 1;
				
		long otherValLong;
		
		switch (type) {
			case Catalog.OBJECT: 
				// OBJECT values must be Comparable, and null values in this record throw
				// NullPointerException, as for STRING.
				ret = ((Comparable)objArr[index]).compareTo(other.getObjectValue(otherIndex));
				break;
			case Catalog.STRING:
				ret = strArr[index].compareTo(other.getStringValue(otherIndex));			
				break;
			case Catalog.DOUBLE:
				// Any pair that is neither equal nor less, including NaN, gives 1.
				ret = 1;
				double otherValDouble = other.getDoubleValue(otherIndex);
				if (dblArr[index] == otherValDouble) {
					ret = 0; 
				} else if (dblArr[index] < otherValDouble) {
					ret = -1; 
				} 
				break;
			case Catalog.LONG:
				otherValLong = other.getLongValue(otherIndex);
				if (lngArr[index] == otherValLong) {
					ret = 0; 
				} else if (lngArr[index] < otherValLong) {
					ret = -1; 
				} 
				break;
			case Catalog.DATE:				
				otherValLong = other.getDateValueAsLong(otherIndex);
				if (dateArr[index] == otherValLong) {
					ret = 0; 
				} else if (dateArr[index] < otherValLong) {
					ret = -1; 
				} 
				break;
			default:
				throw new RecordRTException(
						"FieldIndex \"" + index + "\" have unknown type:" + type);
		}
		return ret;
	}
	
	public void addLock() {
		lockCount++;
	}
	
	public void addLocks(int num) {
		lockCount += num;
	}
	
	public int getLockCount() {
		return lockCount;
	}
	
	public boolean isReleased() {
		// A count of zero or below counts as released; releaseLock can drive it negative.
		return 0 >= lockCount;
	}
	
	public void releaseLock() {
		lockCount--;
		
	}
	
	public void releaseLocks(int num) {
		lockCount -= num;
	}
	
	public void releaseAll() {
		this.lockCount = 0;
	}

	public void mergeTo(Collection<String> fields, Record source) {
		if (source instanceof DefaultRecord) {
			mergeTo(fields, (DefaultRecord)source);
		} else {
			throw new RecordRTException("method: mergeTo(Collection, Record) is not yet implemented for record parameter that is not inatance DefaultRecord");
		}
		
	}
	
	/**
	 * Merge DefaultRecord instance into this instance. if this instance shares
	 * the catalog of the source instance, then a fast iteration (by index position) is perform.
	 * otherwise less-efficient merge is perform, to allow merging two records of different type.
	 * 
	 * @param fields
	 * @param source
	 */
	protected void  mergeTo(Collection<String> fields, DefaultRecord source) {
		// Sharing one Catalog instance means identical slot layout, so index-based copying is
		// valid; otherwise fields are matched by name.
		if (this.catalog != source.catalog) {
			mergeToDiffRecord(fields, source);
		} else {
			mergeTo0(fields, source);
		}
	}
	
	/**
	 * Merge from one record instance into the other by field name. When
	 * defaultValueOnly is set, a long field is merged <b>ONLY IF</b> its current
	 * value is the default value (0); other field types are always merged.
	 * 
	 * @param fields the list of fields to be merge.
	 * @param source the source record from which the values are collected.
	 */
	public void mergeToDiffRecordWhenDefaultValue(Collection<String> fields,
											 	  DefaultRecord source,
											 	  boolean defaultValueOnly) {
		// A zero long is treated as unset, so a real value of 0 can also be overwritten.
		int defaultLongValue = 0; // default value for long field is set to 0.
		Iterator<String> iterator = fields.iterator();
		String fieldName = null;
		FieldInfo info 	 = null;
		FieldInfo srcInfo = null;
		
		while (iterator.hasNext()) {
			fieldName = iterator.next();
			
		
			info = catalog.getFieldInfo(fieldName);
			int index = info.getIndex();
			int type = info.getType();
			
			// A field absent from the source catalog throws NullPointerException; the type comes
			// from this record's catalog and is assumed to match the source.
			srcInfo = source.catalog.getFieldInfo(fieldName);
			int srcIndex = srcInfo.getIndex();
			switch (type) {
				case Catalog.OBJECT: 				
					objArr[index] = source.objArr[srcIndex];
					break;
				case Catalog.STRING:
					strArr[index] = source.strArr[srcIndex];			
					break;
				case Catalog.DOUBLE:
					dblArr[index] = source.dblArr[srcIndex];					
					break;
				case Catalog.LONG:
					// ignore the merge if field contains a value already and it is 
					// different than the default value
					if (defaultValueOnly == false ||
						lngArr[index] == defaultLongValue) 
						lngArr[index] = source.lngArr[srcIndex];
							
					break;
				case Catalog.DATE:				
					dateArr[index] = source.dateArr[srcIndex];					
					break;
				default:
					throw new RecordRTException(
							"Field \"" + fieldName + "\" have unknown type:" + type);
			}

		}
		
	}
	/**
	 * the records are of the same type (that is, have the same default catalog. So 
	 * fast merge is perform based on the index position.
	 * @param fields
	 * @param source
	 */
	protected void  mergeTo0(Collection<String> fields, DefaultRecord source) {
		// Valid only when both records share a catalog, since the same index is used on both
		// sides.
		Iterator<String> iterator = fields.iterator();
		String fieldName = null;
		FieldInfo info 	 = null;
		
		while (iterator.hasNext()) {
			fieldName = iterator.next();
			
			info = catalog.getFieldInfo(fieldName);
			int index = info.getIndex();
			int type = info.getType();
			
			switch (type) {
				case Catalog.OBJECT: 				
					objArr[index] = source.objArr[index];
					break;
				case Catalog.STRING:
					strArr[index] = source.strArr[index];			
					break;
				case Catalog.DOUBLE:
					dblArr[index] = source.dblArr[index];					
					break;
				case Catalog.LONG:
					lngArr[index] = source.lngArr[index];					
					break;
				case Catalog.DATE:				
					dateArr[index] = source.dateArr[index];					
					break;
				default:
					throw new RecordRTException(
							"Field \"" + fieldName + "\" have unknown type:" + type);
			}

		}
		
	}
	
	/**
	 * When the records are of different type, merging is perform by field's name.
	 * 
	 * @param fields
	 * @param source
	 */
	protected void mergeToDiffRecord(Collection<String> fields, DefaultRecord source) {
		mergeToDiffRecordWhenDefaultValue(fields, source, false);
	}
	
	public String getRecordType() {
		return catalog.getRecordType();
	}
	
}
