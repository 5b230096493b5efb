package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * The TwoStringsHashcodeNormalizationStep class is a find by One field step
 * with some field changes that it is suitable for normalizing two string fields.<br>
 * The hashcode is calculated on the two strings joined by a "$" sign.<br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>firstFindByField</td><td>String</td>
 *     <td>The first field to calculate the hashcode on.</td></tr>
 * <tr><td>secondFindByField</td><td>String</td>
 *     <td>The second field to calculate the hashcode on.</td></tr>
 * <tr><td colspan="3"><center><b>OUTPUT FIELDS</b>
 * </center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>dbFindByField</td><td>Long</td>
 *     <td>The hashcode that will be used to find the normalized record.</td></tr>
 * <tr><td>dbNormalizedFields[0]</td><td>String</td>
 *     <td>The first normalized field.</td></tr>
 * <tr><td>dbNormalizedFields[1]</td><td>String</td>
 *     <td>The second normalized field.</td></tr>
 * </table><br>
 */
public class TwoStringsHashcodeNormalizationStep extends AbstractHashcodeStep
{
    /**
     * The field name that holds the first string value to normalize.
     */
    public String firstFindByField;
    /**
     * The field name that holds the second string value to normalize.
     */
    public String secondFindByField;

    /**
     * Initialization of the step. Configuration is done here.<br>
     * For more information, refer to the description of the class.
     *
     * @param conf The configuration of the step.
     */
    public void init(Conf conf)
    {
        super.init(conf);
    }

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
        String firstStr=baseRecord.getStringValue(firstFindByField);
        String secondStr=baseRecord.getStringValue(secondFindByField);
        // A null string is treated as empty, so null and "" hash the same. For example, (null,
        // "x") and ("", "x") both hash "$x".
        StringBuffer hashCodeSbf = new StringBuffer( (firstStr==null)?"":firstStr );
        hashCodeSbf.append("$");
        hashCodeSbf.append( (secondStr==null)?"":secondStr );
        // String.hashCode is a 32-bit int widened to a long, so different pairs can share a key.
        // The "$" keeps ("ab","c") apart from ("a","bc").
        long hashCode = hashCodeSbf.toString().hashCode();
        // The raw strings, nulls included, are stored alongside the hash so that a colliding key
        // can still be told apart by its fields.
        newRecord.setStringValue(dbNormalizedFields[0], firstStr);
        newRecord.setStringValue(dbNormalizedFields[1], secondStr);
        newRecord.setLongValue(dbFindByField, hashCode);
        return newRecord;
    }
}
