package com.telsalix.hops.config;

import com.telsalix.hops.properties.HopsProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the web app settings once, at construction, into one Properties object. Getters look keys
 * up by ConfigKey constant name, so keys in the file must be spelled exactly as the constants,
 * e.g. P4PORT or DAILY_JOBS_CRON.
 */
public class HopsConfiguration
{
    // system property naming an external config file
    public static final String CONFIG_FILE_KEY = "webapp.config";
    // config in the etc directory of the install dir
    public static final String DEFAULT_CONFIG_FILE_NAME = HopsProperties.getInstallDir()  + "/etc/defaults.cfg";
    // for use in the jar, so if no defaults.cfg is found in above location, load this
    public static final String CLASSPATH_CONFIG_FILE_NAME = "/config/defaults.cfg";

    private static final Logger LOGGER = LogManager.getLogger(HopsConfiguration.class);
    /**
     * Quartz cron with a leading seconds field: fires daily at 00:30:00. "?" leaves the day of
     * week unspecified.
     */
    private static final String DEFAULT_DAILY_JOBS_CRON = "0 30 0 * * ?";
    private static final String DEFAULT_DAILY_TASKS_COMMAND = "daily-tasks.sh";
    private static final String DEFAULT_CHECKPOINT_ENABLED = "true";    
    /**
     * A number of days, kept as text because it is appended unchanged to the daily tasks command
     * line.
     */
    private static final String DEFAULT_CHECKPOINT_MAX_AGE = "30";

    private Properties properties;
    
    /**
     * The constant names double as the property keys, so renaming a constant changes which key is
     * read.
     */
    private enum ConfigKey
    {
        P4_SERVICE_NAME,
        P4ROOT,
        P4PORT,
        P4_BROKER_PORT,
        INCLUDE_SAMPLE_DATA,
        P4_SUPER_USER,
        P4_SUPER_PASSWORD,
        SWARM_ADMIN_USER,
        SWARM_ADMIN_PASSWORD,
        SWARM_BASE_URL,
        WEBAPP_PORT,
        WEBAPP_ADDR,
        QUICK_START_EMAIL,
        QUICK_START_IP,
        QUICK_START_TRACKID,
        MOCK_SALESFORCE,
        EXAMPLE_USER,
        EXAMPLE_USER_PASSWORD,
        SAMPLE_DEPOT_DEVELOPER,
        SAMPLE_DEPOT_MANAGER,
        SAMPLE_DEPOT_PASSWORD,
        OVA,
        DAILY_JOBS_CRON,
        DAILY_TASKS_COMMAND,
        CHECKPOINT_ENABLED,
        CHECKPOINT_MAX_AGE
    }
    /** 
     * Create and load properties
     * 
     * A hierarchy of properties file locations is checked
     * 
     * 1. System property "webapp.config"
     * 2. Default config location in install path
     * 3. defaults.cfg in jar
     * 
     * @throws IOException
     */
    public HopsConfiguration() throws IOException
    {
        loadProperties();
    }
    /**
     * Load properties from the config file location
     * 
     * @throws IOException if a properties file is not found
     */
    private void loadProperties() throws IOException
    {
        properties = new Properties();
        String configFileName = System.getProperty(CONFIG_FILE_KEY);
        // load from system property config file
        if (configFileName != null && Files.exists(Paths.get(configFileName)))
        {
            LOGGER.info("Loading from system property " + configFileName);
            try (InputStream in = Files.newInputStream(Paths.get(configFileName)))
            {
                properties.load(in);
            }
        }
        // load from default install config location
        else if (Files.exists(Paths.get(DEFAULT_CONFIG_FILE_NAME)))
        {
            LOGGER.info("Loading from default file " + DEFAULT_CONFIG_FILE_NAME);
            try (InputStream in = Files.newInputStream(Paths.get(DEFAULT_CONFIG_FILE_NAME)))
            {
                properties.load(in);
            }
        }
        // load from jar
        else 
        {
            LOGGER.info("No file, loading defaults from classpath, {}", CLASSPATH_CONFIG_FILE_NAME);
            // used if no config is set
            try (InputStream is = this.getClass().getResourceAsStream(CLASSPATH_CONFIG_FILE_NAME))
            {
                // getResourceAsStream returns null rather than throwing when the resource is absent.
                if (is == null)
                    throw new IOException("Cannot load " + CLASSPATH_CONFIG_FILE_NAME);
                LOGGER.info("Loading properties from {}", is);
                properties.load(is);
            }
        }
    }
    /**
     * Access all of the properties in the configuration file
     * 
     * @return the property object for the configuration
     */
    public Properties getProperties() {
        // Returns the live object, so changes made by a caller are seen by every getter.
        return properties;
    }
    
    /**
     * The name of the P4D service
     * @return the name of the service
     */
    public String getP4ServiceName() {
        return properties.getProperty(ConfigKey.P4_SERVICE_NAME.toString());
    }
    
    /**
     * Whether or not Hops is to include sample data.
     * @return whether or not Hops is automatically including the sample data.
     */
    public boolean getIncludeSampleData() {
        // Boolean.valueOf gives true only for "true" in any case; a missing key or any other text
        // gives false.
        return Boolean.valueOf(properties.getProperty(ConfigKey.INCLUDE_SAMPLE_DATA.toString()));
    }
    
    /**
     * Whether the install is the OVA install.
     * @return whether the current install is an OVA install.
     */
    public boolean isOVA() {
        // A missing key counts as not an OVA install.
        return Boolean.valueOf(properties.getProperty(ConfigKey.OVA.toString(), "false"));
    }
    
    /**
     * The P4ROOT of the P4D service
     * @return P4ROOT
     */
    public String getP4Root() {
        return properties.getProperty(ConfigKey.P4ROOT.toString());
    }
    
    /**
     * The P4PORT address of the P4D service
     * @return P4PORT address
     */
    public String getP4Port() {
        return properties.getProperty(ConfigKey.P4PORT.toString());
    }
    
    /**
     * The P4BROKER address of the P4D service
     * @return P4BROKER address
     */
    public String getP4BrokerPort() {
        return properties.getProperty(ConfigKey.P4_BROKER_PORT.toString());
    }
    
    /**
     * The P4 super user of the P4D service
     * @return P4 super user
     */
    public String getP4SuperUser() {
        return properties.getProperty(ConfigKey.P4_SUPER_USER.toString());
    }
    
    /**
     * The P4 super password of the P4D service
     * @return P4 super password
     */
    public String getP4SuperPassword() {
        return properties.getProperty(ConfigKey.P4_SUPER_PASSWORD.toString());
    }

    /**
     * The P4 Swarm admin user for the P4D service
     * @return P4 Swarm admin user for the P4D service
     */
    public String getSwarmAdminUser() {
        return properties.getProperty(ConfigKey.SWARM_ADMIN_USER.toString());
    }
    
    /**
     * The P4 Swarm admin password for the P4D service
     * @return P4 Swarm admin password for the P4D service
     */
    public String getSwarmAdminPassword() {
        return properties.getProperty(ConfigKey.SWARM_ADMIN_PASSWORD.toString());
    }
    
    /**
     * The user used during the Swarm example.
     * @return the user used during the Swarm example.
     */
    public String getSwarmExampleUser() {
        return properties.getProperty(ConfigKey.EXAMPLE_USER.toString());
    }
    
    /**
     * The password for the user used during the Swarm example.
     * @return the password for the user used during the Swarm example.
     */
    public String getSwarmExamplePassword() {
        return properties.getProperty(ConfigKey.EXAMPLE_USER_PASSWORD.toString());
    }
    
    /**
     * The developer user for the sample depot.
     * @return the developer user for the sample depot.
     */
    public String getSampleDepotDeveloper() {
        return properties.getProperty(ConfigKey.SAMPLE_DEPOT_DEVELOPER.toString());
    }
    
    /**
     * The manager user for the sample depot.
     * @return the manager user for the sample depot.
     */
    public String getSampleDepotManager() {
        return properties.getProperty(ConfigKey.SAMPLE_DEPOT_MANAGER.toString());
    }
    
    /**
     * The password for the users of the sample depot.
     * @return the password for the users of the sample depot.
     */
    public String getSampleDepotPassword() {
        return properties.getProperty(ConfigKey.SAMPLE_DEPOT_PASSWORD.toString());
    }
    
    /**
     * The base url for the Swarm application.
     * @return the base url for the Swarm application.
     */
    public String getSwarmBaseUrl()
    {
        return properties.getProperty(ConfigKey.SWARM_BASE_URL.toString());
    }
    
    /**
     * The email used for the quick start process.
     * @return the email used for the quick start process.
     */
    public String getHopsEmail()
    {
        return properties.getProperty(ConfigKey.QUICK_START_EMAIL.toString());
    }
    
    /**
     * The ip used for the quick start process.
     * @return the ip used for the quick start process.
     */
    public String getHopsIp()
    {
        return properties.getProperty(ConfigKey.QUICK_START_IP.toString());
    }
    
    /**
     * The trackId used for the quick start process.
     * @return the trackId used for the quick start process.
     */
    public String getHopsTrackId()
    {
        return properties.getProperty(ConfigKey.QUICK_START_TRACKID.toString());
    }
    
    /**
     * The cron value for running the statistics collection.
     * @return the cron value for running the statistics collection.
     */
    public String getDailyJobsCron() {
        LOGGER.trace("Get the daily cron value.");        
        // Remove any " and ' marks in the value.
        String value = properties.getProperty(ConfigKey.DAILY_JOBS_CRON.toString());
        if (value == null) 
        {
            return DEFAULT_DAILY_JOBS_CRON;
        }
        return value.replaceAll("\"", "").replaceAll("'", "");
    }

    /**
     * The daily tasks command, located in the bin directory of the install dir.
     * @return the full path to the daily tasks command
     */
    public String getDailyTasksCommand() {
        LOGGER.trace("Get the daily tasks command.");
        // The configured value is a file name under bin, e.g. daily-tasks.sh becomes
        // <installDir>/bin/daily-tasks.sh.
        return HopsProperties.getInstallDir() + "/bin/" + properties.getProperty(ConfigKey.DAILY_TASKS_COMMAND.toString(), DEFAULT_DAILY_TASKS_COMMAND);
    }
    
    /**
     * Gets the checkpoint enabled indicator, by default it is enabled.
     * @return the checkpoint enabled indicator.
     */
    public String getCheckpointEnabled() {
        LOGGER.trace("Get the checkpoint enabled indicator.");
        // Returned as text. DailyJob adds --checkpoint only for exactly "true", so "TRUE" turns
        // checkpoints off there.
        return properties.getProperty(ConfigKey.CHECKPOINT_ENABLED.toString(), DEFAULT_CHECKPOINT_ENABLED);
    }
    
    /**
     * Gets the number of days for which checkpoints are retained, by default 30.
     * @return the number of day for which checkpoints are retained.
     */    
    public String getCheckpointMaxAge() {
        LOGGER.trace("Get the number of days for which checkpoints are retained.");
        return properties.getProperty(ConfigKey.CHECKPOINT_MAX_AGE.toString(), DEFAULT_CHECKPOINT_MAX_AGE);
    }
}
