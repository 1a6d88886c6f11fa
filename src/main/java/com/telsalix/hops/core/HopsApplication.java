package com.telsalix.hops.core;

import com.telsalix.hops.api.Routable;
import com.telsalix.hops.api.thymeleaf.HopsTemplateEngine;
import com.telsalix.hops.config.HopsConfiguration;
import com.telsalix.hops.properties.HopsProperties;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import spark.ModelAndView;
import spark.Spark;
import spark.TemplateEngine;
import spark.route.RouteOverview;

public class HopsApplication 
{
    private static final String TEMPLATE_CONTEXT = "core";    
    private static final Logger LOGGER = LogManager.getLogger(HopsApplication.class);
    /**
     * Stays "dev" unless a jar manifest supplies a version. The static block sets it before main
     * runs.
     */
    private static String hopsVersion = "dev";
    static {
        setApplicationVersion(); 
    }    
    public static String getVersion() 
    {
        return hopsVersion;
    }    
    public static void main(String[] args) 
    {
        // Set the log file path from webapp.log, falling back to the default log file.
        String defaultLogFile = Paths.get(HopsProperties.getInstallDir(), "logs", "quick-start.log").toString();
        String logFile;
        
        try 
        {
            logFile = System.getProperty("webapp.log");
        } 
        catch (Exception e) 
        {
            logFile = defaultLogFile;
        }
        // An unset or empty webapp.log falls back to logs/quick-start.log under the install dir.
        System.setProperty("webapp.log", StringUtils.isEmpty(logFile) ? defaultLogFile : logFile);
        // The loggers were configured before the property was set: pick the log file up now.
        Configurator.reconfigure();
                
        //Configure Hops properties if specified
        Spark.port(HopsProperties.getListenPort());
        Spark.ipAddress(HopsProperties.getListenAddr());
        Spark.staticFileLocation(HopsProperties.getStaticFilesLocation());
                
        //Display all routes registered with spark
        if (HopsProperties.getDebugRoutes())
        {
            RouteOverview.enableRouteOverview();
        }
        
        // Every Routable listed as a service provider adds its own routes, found through this
        // class's loader.
        for (Routable routable : ServiceLoader.load(Routable.class, HopsApplication.class.getClassLoader()))
        {
            LOGGER.info("Found routable class {}.", routable);
            routable.addRoutes();
        }

        // Home route handler
        Map<String, String> map = new HashMap<>();
        
        TemplateEngine engine = HopsTemplateEngine.create(TEMPLATE_CONTEXT);
    	
        Spark.get("/", (rq, rs) -> new ModelAndView(map, "index"), engine);
    	
        // Runs after routes are mapped. Any scheduling failure is only logged, so the web app
        // keeps running without the daily job.
        setUpSchedule();
    }
    
    private static void setUpSchedule()
    {
        final String statsGroup = "statistics";
        
        try
        {
            // Get the statistics cron.
            final String cron = new HopsConfiguration().getDailyJobsCron();            
            final String jobName = DailyJob.class.getSimpleName();
            // The trigger names the job by name and group, so both identities must stay in the
            // same "statistics" group.
            final JobDetail job = JobBuilder.newJob(DailyJob.class).withIdentity(jobName, statsGroup).build();          
            
            // Configure a trigger to run the stat collection job according to the cron.
            final Trigger trigger = 
                    TriggerBuilder.newTrigger().withIdentity("logTrigger", statsGroup)
                    .withSchedule(
                            CronScheduleBuilder.cronSchedule(cron))
                            .forJob(jobName, statsGroup)
                            .build();
    
            LOGGER.debug("Setting up job [{}] for group [{}] to run according to cron [{}]", jobName, statsGroup, cron);
            
            // Start the scheduler and schedule the job according to the cron.
            final Scheduler scheduler = new StdSchedulerFactory().getScheduler();
            scheduler.start();
            scheduler.scheduleJob(job, trigger);
            LOGGER.debug("Job [{}] has been scheduled", jobName);
        } 
        catch (Exception ex)
        {
            LOGGER.error(ex.getMessage(), ex);
        }
    } 
    private static void setApplicationVersion ()
    {
        //Get manifest of the application to read the application version. When packaged as a .jar file
        String pathToJar = HopsApplication.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // From a classes directory the location is not a jar, and the version stays "dev". A
        // manifest without Implementation-Version sets it to null.
        if (pathToJar.endsWith(".jar")) //Read the manifest only when running from a jar
        {
            try (JarFile jar = new JarFile(pathToJar))
            {            
                final Manifest mf = jar.getManifest();
                hopsVersion = mf.getMainAttributes().getValue("Implementation-Version");
            }
            catch (IOException e) 
            {
                LOGGER.error("Manifest file not found", e);
            }
        }
        LOGGER.info("Running {} version of the application.", hopsVersion);
    }
}
