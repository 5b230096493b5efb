/*
 * Runs as a timed command that uploads a generated payload of the configured size to a server
 * under a random name, then deletes it from distribution. The timeout and size are read from
 * registry settings when it is constructed. getTimeout gives the timed work its limit, and
 * getRequiredSpeedPerSecond derives the minimum rate from the same two values.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

import java.util.Random;

public class TransferRateCheckWorker extends ThreadTimedCommand
{
    private DbServer m_server;
    private long m_timeout;
    private long m_size;
    
    public TransferRateCheckWorker(DbServer server) throws PssInternalException
    {
        m_server = server;
        
        // Both settings are read once here, so a change to the registry after construction does
        // not affect this worker.
        m_timeout = SetupRegistrySettings.getInstance().getSettingLong("communication-rate-check-timeout");
        m_size = SetupRegistrySettings.getInstance().getSettingLong("communication-rate-check-size");
    }
    
    protected long getTimeout() throws PssInternalException
    {
        return m_timeout;
    }

    protected void performTimedWork() throws Exception
    {
        MainThread.setMainThread(true);
        
        String oneK = "123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789X";
        StringBuffer buffer = new StringBuffer();
        // Whole copies of the chunk are appended until the length reaches m_size, so the payload
        // can overshoot the setting by up to one chunk length less one.
        while (buffer.length() < m_size)
        {
            buffer.append(oneK);
        }
        
        // A random suffix keeps concurrent checks against the same server from using the same file
        // name.
        String fileName = "psin_communication_rate_check_" + Math.abs(new Random().nextLong());
        FilesHandler filesHandler = new FilesHandler(m_server);
        filesHandler.transferFileFromString(buffer.toString(), fileName);
        // The upload is deleted under distribution/, the directory it is expected to land in, so
        // no test file is left behind after a finished upload.
        filesHandler.deleteFile("distribution/" + fileName);
   }

    public long getRequiredSpeedPerSecond()
    {
        // Integer division: a size of 1000000 with a timeout of 10000 gives 1000000 / 10 = 100000
        // per second. A timeout of 2500 also divides by 2, because the fraction is dropped.
        long rate = m_size / (m_timeout / 1000);
        return rate;
    }
}
