/*
 * Base for id handlers that stamp a record with its own id, its parent's id and its root's id,
 * each in a field whose name comes from configuration. Subclasses compute the record id, and
 * getDefaultId supplies a fallback that is null here.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public abstract class AbstractRecordIdHandler implements RecordIdHandlerInterface {

	public String idFieldName;
	public String parentIdFieldName; 
	public String rootIdFieldName;
	
	private static final String ID_FIELD_NAME = "record-id-field-name";
	private static final String PARENT_ID_FIELD_NAME = "record-parent-id-field-name";
	private static final String ROOT_ID_FIELD_NAME = "record-root-id-field-name";
	
	public void init(Conf configuration) {
		try{
			// Each field name is optional: any exception while reading it leaves the name null,
			// and setIdForField then skips that field.
			idFieldName = configuration.getString(ID_FIELD_NAME);
		}catch (Exception e) {
			idFieldName = null;
		}
		try{
			parentIdFieldName = configuration.getString(PARENT_ID_FIELD_NAME);
		}catch (Exception e) {
			parentIdFieldName = null;
		}
		try{
			rootIdFieldName = configuration.getString(ROOT_ID_FIELD_NAME);
		}catch (Exception e) {
			rootIdFieldName = null;
		}
		
	}
	
	public Object setIdFields(Record record, Object parentId, Object rootId) {

		// A null computed id falls back to getDefaultId; the value returned is that id, null when
		// both are null.
		Object currentId = computeRecordId(record, parentId, rootId);
		if (currentId == null) {
			currentId = getDefaultId();
		}
		
		setIdForField(record, idFieldName, currentId); 
		setIdForField(record, parentIdFieldName, parentId); 
		setIdForField(record, rootIdFieldName, rootId);
		
		return currentId;
		
	}
	
	/**
	 * @return the id of record, or null for the default id
	 */
	public abstract Object computeRecordId(Record record, Object parentId, Object rootId);

	private void setIdForField(Record record, String fieldName, Object id) {
		
		if (fieldName != null) {
			// A null id is replaced by getDefaultId; if that is also null, the field is left
			// untouched rather than set to null.
			if (id == null) {
				Object defaultValue = getDefaultId();
				if(defaultValue != null)
					record.setFieldValue(fieldName, defaultValue);
			} else {
				record.setFieldValue(fieldName, id);
			}
		}
		
	}
	
	/**
	 * Returns null here, so records without a computed id get no id written.
	 */
	public Object getDefaultId() {
		return null;
	}

	public void initBeforeFileProcess() {
	}

}
