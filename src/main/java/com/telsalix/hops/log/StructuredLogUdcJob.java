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

    public void execute() {
        Date date = Date.from(Instant.now().minus(1, ChronoUnit.DAYS));
        try {
            Map<String, Object> data = new HashMap<>();
            data.put(DataField.submits.name(), StructuredLogManager.getSubmitsForDate(date).size());
            data.put(DataField.syncs.name(), StructuredLogManager.getSyncsForDate(date).size());
            data.put(DataField.active_users.name(), StructuredLogManager.getLoginsForDate(date).size());

            int comments = 0, requested = 0, upvotes = 0, downvotes = 0, approved = 0, deleted = 0, changed = 0;
            // Told apart by the same f_args criteria that getSwarmForDate queries.
            for (StructuredLogEntry entry : StructuredLogManager.getSwarmForDate(date)) {
                String args = entry.getFieldValue(StructuredLogEntryField.f_args);
                if (args.contains("swarm-comment")) {
                    comments++;
                } else if (args.matches("(.*)swarm-activity(.*)action%22%3A%22requested(.*)")) {
                    requested++;
                } else if (args.matches("(.*)swarm-activity(.*)action%22%3A%22voted up(.*)")) {
                    upvotes++;
                } else if (args.matches("(.*)swarm-activity(.*)action%22%3A%22voted down(.*)")) {
                    downvotes++;
                } else if (args.matches("(.*)swarm-review(.*)state%22%3A%22approved(.*)")) {
                    approved++;
                } else if (args.matches("(.*)swarm-project(.*)deleted%22%3Atrue(.*)")) {
                    deleted++;
                } else if (args.matches("(.*)swarm-project(.*)deleted%22%3Anull(.*)")) {
                    changed++;
                }
            }
            data.put(DataField.comments_created.name(), comments);
            data.put(DataField.reviews_requested.name(), requested);
            data.put(DataField.upvotes.name(), upvotes);
            data.put(DataField.downvotes.name(), downvotes);
            data.put(DataField.reviews_approved.name(), approved);
            data.put(DataField.projects_deleted.name(), deleted);
            data.put(DataField.projects_changed.name(), changed);
            data.put(DataField.total_project_changes.name(), deleted + changed);

            LOGGER.debug("Daily statistics for [{}]: {}", date, data);
            Tracking.trackUdc(Tracking.Event.daily.name(), data);
        } catch (Exception e) {
            LOGGER.error("Failed to collect or send the daily statistics.", e);
        }
    }
}
