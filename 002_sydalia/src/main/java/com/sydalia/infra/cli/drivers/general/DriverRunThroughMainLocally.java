package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

/**
 * A CLI driver whose work is done as the main: it runs on the main server's machine, on a
 * thread marked as the main's.
 */
public abstract class DriverRunThroughMainLocally extends ScriptDriver {

    /**
     * The driver's work, run as the main.
     */
    protected abstract void doWorkOnMainJvm() throws PssInternalException;

    /**
     * Once the Infra DB is ready, the work may only run on the main server's machine.
     */
    public void doWork() throws PssInternalException {
        if (PmdbManager.getInstance().isReady()) {
            MainInformation.verifyMainServer();
        }
        runAsMain();
    }

    protected void runAsMain() throws PssInternalException {
        // The previous flag is restored in finally, so a nested call or an exception leaves the
        // thread marked as it was before.
        boolean wasMain = MainThread.isMainThread();
        // Code reached from the work sees this thread as the main's.
        MainThread.setMainThread(true);
        try {
            doWorkOnMainJvm();
        } finally {
            MainThread.setMainThread(wasMain);
        }
    }
}
