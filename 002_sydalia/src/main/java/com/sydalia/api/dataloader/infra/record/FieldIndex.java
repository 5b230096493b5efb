package com.sydalia.api.dataloader.infra.record;

/**
 * The position of a field in the records of a catalog, got once by name (getFieldIndex) and used
 * for fast access to the field's value.
 */
public interface FieldIndex
{
}
