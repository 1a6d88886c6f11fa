/*
 * Quartz job that, on each firing, reads the license, runs structured log collection unless the
 * license type is EXPIRED or PRODUCTION, then builds the daily tasks command from
 * HopsConfiguration and runs it through the inherited CommandExecutor.execute(String) default
 * method, logging each output line at debug level. A LicenseException from the license lookup is
 * only logged and skips both steps, while a failure of the daily command is rethrown as a
 * JobExecutionException for Quartz.
 */
package com.telsalix.hops.core;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.config.HopsConfiguration;
import com.telsalix.hops.license.License;
import com.telsalix.hops.license.LicenseException;
import com.telsalix.hops.license.LicenseInfoCommand;
import com.telsalix.hops.license.LicenseType;
import com.telsalix.hops.log.StructuredLogUdcJob;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job which collects log data and runs the daily tasks.
 */
public class DailyJob implements Job, CommandExecutor
{
    private static final Logger LOGGER = LogManager.getLogger(DailyJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        try
        {
            // Check license status, statistics are not collected for expired or production licenses.
            License license = new LicenseInfoCommand().runLicenseInfo();

            if (LicenseType.EXPIRED.equals(license.getLicenseType()) ||
                LicenseType.PRODUCTION.equals(license.getLicenseType()))
            {
                LOGGER.debug("Skipping daily statistics for license type [{}]", license.getLicenseType());
            }
            else
            {
                // Run the log analysis job.
                StructuredLogUdcJob logJob = new StructuredLogUdcJob();
                logJob.execute();
            }

            // Run the daily task script.
            HopsConfiguration config = HopsRoutable.getHopsConfiguration();
            
            // Starts empty so the catch block can still log and report the command even if
            // building the string itself throws.
            String command = "";
            
            try
            {
                command = config.getDailyTasksCommand() + ("true".equals(config.getCheckpointEnabled()) ? " --checkpoint" : "") + " --max-checkpoint-age " + config.getCheckpointMaxAge() + " " + config.getP4ServiceName();
                List<String> output = execute(command);
                
                for (String outputLine : output)
                {
                    LOGGER.debug("DailyJob: {}", outputLine);
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Failed to run daily tasks command [{}].", command, e);
                throw new JobExecutionException("Failed to run daily tasks command, " + command, e);
            }
        } 
        catch (LicenseException e)
        {
            LOGGER.error(e);
        }
    }
}
