/*
 * Numbers records 1, 2, 3 in the order computeRecordId is called, restarting at 1 whenever
 * initBeforeFileProcess runs before a file.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;

public class FileLocationRecordIdHandler extends AbstractRecordIdHandler {
    long currentIndex = 1L;

    public Object computeRecordId(Record record, Object parentId, Object rootId) {
        return new Long(currentIndex++);
    }

    public void initBeforeFileProcess() {
        super.initBeforeFileProcess();
        currentIndex = 1l;
    }


}
