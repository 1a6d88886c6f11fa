/*
 * Builds day-scoped queries over the structured logs and hands them to StructuredLogParser: user
 * names from auth records, commandstart records filtered by function name, and Swarm activity
 * filtered by both function and arguments. Queries are maps from column to criteria; the parser
 * requires every column to match and, when a column has several criteria, any one of them. A null
 * date matches records from every day.
 */
package com.telsalix.hops.log;

import com.telsalix.hops.log.StructuredLogQueryParameter.CompareMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager class for the P4D structured logs.
 */
public class StructuredLogManager {

    private static final Logger LOGGER = LogManager.getLogger(StructuredLogManager.class);

    /**
     * The f_args criteria of the Swarm events that getSwarmForDate queries: comments created,
     * reviews requested, up votes, down votes, reviews approved, projects deleted and projects
     * changed, in that order.
     */
    static final List<StructuredLogQueryParameter> SWARM_ARGS = Arrays.asList(
        new StructuredLogQueryParameter(CompareMethod.contains, "swarm-comment"),
        new StructuredLogQueryParameter(CompareMethod.regex, "(.*)swarm-activity(.*)action%22%3A%22requested(.*)"),
        new StructuredLogQueryParameter(CompareMethod.regex, "(.*)swarm-activity(.*)action%22%3A%22voted up(.*)"),
        new StructuredLogQueryParameter(CompareMethod.regex, "(.*)swarm-activity(.*)action%22%3A%22voted down(.*)"),
        new StructuredLogQueryParameter(CompareMethod.regex, "(.*)swarm-review(.*)state%22%3A%22approved(.*)"),
        new StructuredLogQueryParameter(CompareMethod.regex, "(.*)swarm-project(.*)deleted%22%3Atrue(.*)"),
        new StructuredLogQueryParameter(CompareMethod.regex, "(.*)swarm-project(.*)deleted%22%3Anull(.*)"));


    /**
     * Collects the user column of each auth record on the date; the set drops repeated logins by
     * the same user.
     */
    public static Set<String> getLoginsForDate(final Date date) throws StructuredLogException {
        Set<String> users = new HashSet<>();
        List<StructuredLogEntry> entries = StructuredLogParser.parse(StructuredLogEntryType.auth, date);
        if (CollectionUtils.isNotEmpty(entries)) {
            entries.forEach((entry) -> {
                LOGGER.trace("Process entry [{}] ", entry);
                users.add(entry.getFieldValue(StructuredLogEntryField.f_user));
            });
        }
        return users;
    }

    /**
     * Returns the day's commandstart records whose function matches user-sync, through the
     * parser's single-criterion path.
     */
    public static List<StructuredLogEntry> getSyncsForDate(final Date date) throws StructuredLogException {
        return getFunctionsForDate(date, "user-sync");
    }

    public static List<StructuredLogEntry> getSubmitsForDate(final Date date) throws StructuredLogException {
        return getFunctionsForDate(date, "user-submit");
    }

    /**
     * Records match when the function matches user-index or user-counter and the arguments match
     * any SWARM_ARGS criterion; map order doesn't matter because every column must match.
     */
    public static List<StructuredLogEntry> getSwarmForDate(final Date date) throws StructuredLogException {
        Map<StructuredLogEntryField, List<StructuredLogQueryParameter>> params = new HashMap<>();
        List<StructuredLogQueryParameter> funcParams = new ArrayList<>();
        funcParams.add(new StructuredLogQueryParameter("user-index"));
        funcParams.add(new StructuredLogQueryParameter("user-counter"));
        
        // The query gets a fresh list copied from SWARM_ARGS rather than the shared constant
        // itself.
        List<StructuredLogQueryParameter> argParams = new ArrayList<>(SWARM_ARGS);

        params.put(StructuredLogEntryField.f_func, funcParams);
        params.put(StructuredLogEntryField.f_args, argParams);

        List<StructuredLogEntry> entries = StructuredLogParser.parse(StructuredLogEntryType.commandstart, date, params);

        // We can't check for the presence of both these values in the args section of the list so manually removing them from the result
        Iterator<StructuredLogEntry> iter = entries.iterator();
        // Removal through the iterator works because the parser returns an ArrayList; a record is
        // dropped only when both conditions hold, so swarm-comment records from user-index stay.
        while(iter.hasNext()) {
            StructuredLogEntry entry = iter.next();
            if (entry.getFieldValue(StructuredLogEntryField.f_args).contains("swarm-comment") &&
                    entry.getFieldValue(StructuredLogEntryField.f_func).contains("user-counter")) {
                iter.remove();
            }
        }
        return entries;
    }

    /**
     * Each function name becomes one criterion, and these are matched as alternatives; with no
     * names the f_func list is empty, the parser's alternative loop never succeeds, and the result
     * is empty.
     */
    public static List<StructuredLogEntry> getFunctionsForDate(final Date date, final String ... functions) throws StructuredLogException {

        LOGGER.debug("Getting functions [{}] for date [{}]", Arrays.toString(functions), date);

        Map<StructuredLogEntryField, List<StructuredLogQueryParameter>> params = new HashMap<>();
        List<StructuredLogQueryParameter> queryParams = new ArrayList<>();
        for (String function : functions) {
            queryParams.add(new StructuredLogQueryParameter(function));
        }
        params.put(StructuredLogEntryField.f_func, queryParams);

        return StructuredLogParser.parse(StructuredLogEntryType.commandstart, date, params);
    }

}
