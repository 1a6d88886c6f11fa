/*
 * Gathers yesterday's counts from StructuredLogManager into a map keyed by DataField names and
 * passes it to Tracking.trackUdc as the daily event. Submits, syncs and logins are counted by list
 * size, while Swarm entries are sorted into buckets by their args field. Any exception is logged
 * and swallowed, so a failed run sends nothing.
 */
package com.telsalix.hops.log;

import com.telsalix.hops.track.Tracking;
import com.telsalix.hops.track.Tracking.DataField;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts the previous day's activity in the P4D structured logs and sends it as the daily UDC
 * event.
 */
public class StructuredLogUdcJob {

    private static final Logger LOGGER = LogManager.getLogger(StructuredLogUdcJob.class);

    /**
     * The count each of StructuredLogManager.SWARM_ARGS adds to, in the same order.
     */
    private static final DataField[] SWARM_FIELDS = { DataField.comments_created, DataField.reviews_requested,
        DataField.upvotes, DataField.downvotes, DataField.reviews_approved, DataField.projects_deleted,
        DataField.projects_changed };

    public void execute() {
        // This is exactly 24 hours before now, not the start of a calendar day; which entries fall
        // on that date is left to StructuredLogManager.
        Date date = Date.from(Instant.now().minus(1, ChronoUnit.DAYS));
        try {
            Map<String, Object> data = new HashMap<>();
            data.put(DataField.submits.name(), StructuredLogManager.getSubmitsForDate(date).size());
            data.put(DataField.syncs.name(), StructuredLogManager.getSyncsForDate(date).size());
            data.put(DataField.active_users.name(), StructuredLogManager.getLoginsForDate(date).size());

            int[] counts = new int[SWARM_FIELDS.length];
            // Each entry counts toward at most one field: the first SWARM_ARGS criterion that
            // matches wins, and entries matching none are dropped.
            for (StructuredLogEntry entry : StructuredLogManager.getSwarmForDate(date)) {
                String args = entry.getFieldValue(StructuredLogEntryField.f_args);
                for (int i = 0; i < counts.length; i++) {
                    if (StructuredLogManager.SWARM_ARGS.get(i).matches(args)) {
                        counts[i]++;
                        break;
                    }
                }
            }
            for (int i = 0; i < counts.length; i++) {
                data.put(SWARM_FIELDS[i].name(), counts[i]);
            }
            // Both operands were boxed as Integer just above, so the casts unbox them; for
            // example, 2 deletions and 5 changes give 7.
            data.put(DataField.total_project_changes.name(),
                    (int) data.get(DataField.projects_deleted.name()) + (int) data.get(DataField.projects_changed.name()));

            LOGGER.debug("Daily statistics for [{}]: {}", date, data);
            Tracking.trackUdc(Tracking.Event.daily.name(), data);
        } catch (Exception e) {
            LOGGER.error("Failed to collect or send the daily statistics.", e);
        }
    }
}
