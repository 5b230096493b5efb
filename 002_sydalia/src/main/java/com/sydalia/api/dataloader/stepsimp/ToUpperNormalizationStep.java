package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * The ToUpperNormalizationStep class is a find by One field step that it is
 * suitable for normalizing text fields to upper case text.<br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>fieldNormalized</td><td>String</td><td>The field that holds
 * the value</td></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b>
 * </center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>find-by-one</td><td>FindByOneField</td>
 *     <td>The repository to use for the find by one field.</td></tr>
 * <tr><td>dbFindByField</td><td>String</td><td>The field name that holds the
 * upper case text that should be found in the repository. The value of this
 * field must match one of the keys defined in the repository. </td></tr>
 * <tr><td>dbFindByOffset</td><td>Int</td><td>The offset to start the search.
 * </td></tr>
 * </table><br>
 */
public class ToUpperNormalizationStep extends BasicNormalizationStep
{

    /**
     * Fill the new record.
     *
     * @param newRecord  The new record.
     * @param baseRecord The base record with the new values.
     * @return The <code>newRecord</code> after it was filled.
     */
    protected Record fillRecord
    (Record newRecord, Record baseRecord) throws StepException
    {
        // Stores the upper-cased value under the lookup field, so base values differing only in
        // case map to the same repository key. Any null handling is left to EnhancedString.upper.
        newRecord.setStringValue(dbFindByField,
                                 EnhancedString.upper(baseRecord.getStringValue(
                                     fieldNormalized)));
        return newRecord;
    }
}
