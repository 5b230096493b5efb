/*
 * Runs a subclass's doWork first with MainThread set as main, when the JVM or current thread
 * already is main, then always with it cleared, restoring the original setting afterwards. A
 * PssInternalException is logged as a warning under the subclass's resource instead of
 * propagating.
 */
package com.sydalia.infra.db.manage;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public abstract class DbManageTask implements Runnable {
    protected Logger          m_logger      = LogService.loadLoggerUniqueComponent("com.sydalia.i3fp", "IN", "FP", null);

    protected abstract void doWork() throws PssInternalException;
    
    protected abstract String getErrorLogResource();
    
    @Override
    public void run() {
        try {
            boolean startStatus = MainThread.isMainThread();
            try {
                if (MainThread.isMainJvm() || MainThread.isMainThread()) {
                    MainThread.setMainThread(true);
                    doWork();
                }
                
                MainThread.setMainThread(false);
                // Runs in every case, so in the main JVM doWork runs twice; if the first call
                // throws, this one is skipped.
                doWork();
            
            } finally {
                MainThread.setMainThread(startStatus);
            }
        } catch (PssInternalException e) {
            m_logger.log(Level.WARNING, getErrorLogResource(), "database task failed", null, e);
        }
    }
}
