package com.telsalix.hops.log;

import com.telsalix.hops.HopsRoutable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser class for the P4D structured logs.
 */
public class StructuredLogParser {

    private static final Logger LOGGER = LogManager.getLogger(StructuredLogParser.class);

    private static final String COMMANDS_LOG = "commands.csv";
    private static final String AUTH_LOG = "auth.csv";

    /**
     * The paths are resolved once, when the class loads, from the configured P4 root.
     */
    private static String commandsFileName;
    private static String authFileName;

    static {
        String p4Root = HopsRoutable.getHopsConfiguration().getP4Root();
        // With or without a trailing slash the result is the same, e.g. root "/p4" gives
        // "/p4/commands.csv".
        boolean trailingSlash = p4Root.endsWith("/");
        commandsFileName = Paths.get(p4Root, trailingSlash ? COMMANDS_LOG : ("/" + COMMANDS_LOG)).toString();
        authFileName = Paths.get(p4Root, trailingSlash ? AUTH_LOG : ("/" + AUTH_LOG)).toString();
    }

    /**
     * Parser method - this method parses the P4D structured log file for the type provided,
     * matching records on the given date only.
     * 
     * @param type The {@code StructuredLogEntryType} for the type of records to extract.
     * @param date The day to match records on, or null to match all records.
     * @return A list of StructuredLogEntry objects that represent all matching records of the type.
     * @throws StructuredLogException
     */
    static List<StructuredLogEntry> parse(final StructuredLogEntryType type, final Date date) throws StructuredLogException {
        return parse(type, date, null);
    }

    /**
     * Parser method - this method parses the P4D structured log file for the type provided.
     * This method can extract multiple fields from the log records and match them using various
     * comparison methods.
     * 
     * @param type The {@code StructuredLogEntryType} for the type of records to extract.
     * @param date The day to match records on, or null to match all records.
     * @param parameters A map of {@code StructuredLogEntryField} to {@code StructuredLogQueryParameter} for the different fields and criteria for matching.
     * @return A list of StructuredLogEntry objects that represent all matching records of the type.
     * @throws StructuredLogException
     */
    static List<StructuredLogEntry> parse(final StructuredLogEntryType type, final Date date, final Map<StructuredLogEntryField, List<StructuredLogQueryParameter>> parameters) throws StructuredLogException {
        // An unknown type or invalid parameter fields fail before the file is opened.
        String logFile = getLogFile(type);
        validate(type, parameters);
        List<StructuredLogEntry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Limit -1 keeps trailing empty columns. Each comma is a column break, and the
                // column count must equal the type's field count or the entry constructor throws.
                String[] tokens = line.split(",", -1);
                // Only lines whose first column equals the type's code are considered. All other
                // lines are skipped.
                if (tokens[0].equals(type.getCode()))
                {
                    StructuredLogEntry slentry = new StructuredLogEntry(type, tokens);
                    boolean matching = false;
                    if (parameters != null)
                    {
                        // Every parameter field must match, and checking stops at the first miss.
                        // A non-null empty map leaves matching false, so nothing is returned.
                        for (Map.Entry<StructuredLogEntryField, List<StructuredLogQueryParameter>> entry : parameters.entrySet())
                        {
                            matching = isMatching(slentry, date, entry);
                            if (!matching) break;
                        }
                    }
                    else
                    {
                        matching = isMatching(slentry, date, null /* null param map so just matching on date */);
                    }

                    if (matching)
                    {
                        entries.add(slentry);
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new StructuredLogException("Error reading log " + logFile, e);
        }
        return entries;
    }

    private static boolean isMatching(StructuredLogEntry slentry, Date date,
            Map.Entry<StructuredLogEntryField, List<StructuredLogQueryParameter>> entry) {
        // A null date matches every day, but the parameter criteria below still apply.
        boolean matches = (date == null); // true if date null, but then still need to match parameter entries
        if (date != null) {
            // f_timestamp is epoch seconds. Both Calendars use the default time zone, so the day
            // comparison happens in the JVM's zone, not UTC.
            Date logDate = Date.from(ZonedDateTime.ofInstant(Instant.ofEpochSecond(Long.valueOf(slentry.getFieldValue(StructuredLogEntryField.f_timestamp))), ZoneOffset.UTC).toInstant());
            LOGGER.trace("Comparing search date [{}] with log date [{}] ", date, logDate);
            Calendar logCal = Calendar.getInstance();
            logCal.setTime(logDate);
            Calendar queryCal = Calendar.getInstance();
            queryCal.setTime(date);
            matches = logCal.get(Calendar.YEAR) == queryCal.get(Calendar.YEAR) &&
                    logCal.get(Calendar.MONTH) == queryCal.get(Calendar.MONTH) && 
                    logCal.get(Calendar.DAY_OF_MONTH) == queryCal.get(Calendar.DAY_OF_MONTH);
        }

        if (matches && entry != null) {
            // A single criterion must hold on its own. With several criteria, any one of them is
            // enough.
            if (entry.getValue().size() == 1) {
                LOGGER.trace("Comparing log value [{}] with [{}]", slentry.getFieldValue(entry.getKey()), entry.getValue().get(0));

                matches = (matches && entry.getValue().get(0).matches(slentry.getFieldValue(entry.getKey())) );

            } else { 
                boolean orMatch = false;
                for (StructuredLogQueryParameter parameter : entry.getValue()) {

                    final String criteria = parameter.getValue();
                    LOGGER.trace("Comparing log value [{}] with [{}] (OR)", slentry.getFieldValue(entry.getKey()), criteria);

                    orMatch = (orMatch || parameter.matches(slentry.getFieldValue(entry.getKey())));
                }
                matches = (matches && orMatch);
            }
        }
        return matches;
    }

    /**
     * Only auth and commandstart have log files.
     */
    private static String getLogFile(final StructuredLogEntryType type) throws StructuredLogException {
        switch (type) {
            case auth:
                return authFileName;
            case commandstart:
                return commandsFileName;
            default:
                throw new StructuredLogException("Could not get log file for type " + type);
        }
    }
    
    private static void validate(final StructuredLogEntryType type, final Map<StructuredLogEntryField, List<StructuredLogQueryParameter>> parameters) throws StructuredLogException {
        // Every parameter field must belong to the type, e.g. f_func against auth fails.
        if (parameters != null && !type.getFields().containsAll(parameters.keySet())) {
            throw new StructuredLogException("There are some parameter fields not valid for the log type");
        }
        
    }
}
