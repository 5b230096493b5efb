/*
 * No-op InstanceConf: init ignores its configuration, both change checks report false, and both
 * lookups return null rather than empty values.
 */
package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.Collection;

public class DummyInstanceConf implements InstanceConf
{

    public void init( Conf configuration ) throws Exception
    {
        // Do nothing.
    }

    public Collection<Record> getAllRecords()
    {
        // Returns null instead of an empty collection, so a caller that iterates the result must
        // check for null first.
        return null;
    }

    public ReadOnlyRecord getRecord( Long instance )
    {
        return null;
    }

    public boolean isChangedConf()
    {
        return false;
    }

    public boolean isForcedChangedConf()
    {
        return false;
    }

}
