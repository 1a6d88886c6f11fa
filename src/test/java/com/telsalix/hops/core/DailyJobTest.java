/*
 * Runs DailyJob directly against CSV logs written into P4ROOT before each test and checks what it
 * leaves behind: one checkpoint file under P4ROOT/checkpoints and a "daily" telemetry event that
 * counts yesterday's activity. The setup removes the checkpoints folder and rewrites both logs, so
 * each test starts from the same data.
 */
package com.telsalix.hops.core;

import static com.telsalix.hops.HopsTestServer.INSTALL_DIR;
import static com.telsalix.hops.HopsTestServer.P4ROOT;
import static com.telsalix.hops.HopsTestServer.events;
import static com.telsalix.hops.HopsTestServer.files;
import static com.telsalix.hops.HopsTestServer.license;
import static com.telsalix.hops.HopsTestServer.licenseOfType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.HopsTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.JobExecutionContext;

@ExtendWith(HopsTestServer.class)
class DailyJobTest {

    /**
     * Epoch seconds one day before the class loaded, fixed once for the whole run.
     */
    private static final long YESTERDAY = System.currentTimeMillis() / 1000 - 86400;
    private static final long TWO_DAYS_AGO = YESTERDAY - 86400;

    @BeforeEach
    void writeLogs() throws Exception {
        FileUtils.deleteDirectory(P4ROOT.resolve("checkpoints").toFile());
        // ann logs in twice and bob once yesterday, and cy logs in two days ago, so active_users
        // is expected to be 2.
        Files.write(P4ROOT.resolve("auth.csv"), List.of(
                auth(YESTERDAY, "ann"), auth(YESTERDAY, "bob"), auth(YESTERDAY, "ann"), auth(TWO_DAYS_AGO, "cy")));
        // Traced through the expectations: two of the three submits are yesterday's, so submits is
        // 2; user-counter on swarm-comment-1 adds no comment; the index records for projects 8 and
        // 9 give projects_changed 2 and total_project_changes 3.
        Files.write(P4ROOT.resolve("commands.csv"), List.of(
                command(YESTERDAY, "user-submit", ""), command(YESTERDAY, "user-submit", ""),
                command(TWO_DAYS_AGO, "user-submit", ""), command(YESTERDAY, "user-sync", "//depot/..."),
                command(YESTERDAY, "user-index", "swarm-comment-1"), command(YESTERDAY, "user-counter", "swarm-comment-1"),
                command(YESTERDAY, "user-index", "swarm-activity-5 %7B%22action%22%3A%22requested%22%7D"),
                command(YESTERDAY, "user-index", "swarm-activity-6 %7B%22action%22%3A%22voted up%22%7D"),
                command(YESTERDAY, "user-index", "swarm-review-7 %7B%22state%22%3A%22approved%22%7D"),
                command(YESTERDAY, "user-index", "swarm-project-8 %7B%22deleted%22%3Atrue%7D"),
                command(YESTERDAY, "user-index", "swarm-project-9 %7B%22deleted%22%3Anull%7D"),
                command(YESTERDAY, "user-index", "swarm-project-9 %7B%22deleted%22%3Anull%7D")));
    }

    private static String auth(long time, String user) {
        // Every line has the same date column, so only the epoch-seconds second field separates
        // yesterday from two days ago.
        return "16," + time + ",0,2026/12/16," + 4242 + "," + user + ",host,password,pass,";
    }

    private static String command(long time, String function, String args) {
        return "0," + time + ",0,2026/12/16,4242,1,ann,ws," + function + ",host,p4,2026.1," + args;
    }

    @Test
    void theDailyTasksWriteACheckpoint() throws Exception {
        // The cast gives the null a type for overload resolution; the job is expected to run with
        // no Quartz context.
        new DailyJob().execute((JobExecutionContext) null);
        List<String> checkpoints = files(P4ROOT.resolve("checkpoints"));
        assertEquals(1, checkpoints.size());
        assertTrue(checkpoints.get(0).startsWith("checkpoint."), checkpoints.toString());
    }

    @Test
    void yesterdaysStatisticsAreSent() throws Exception {
        new DailyJob().execute((JobExecutionContext) null);
        JsonObject data = lastEventData();
        assertEquals(2, data.get("submits").getAsInt());
        assertEquals(1, data.get("syncs").getAsInt());
        assertEquals(2, data.get("active_users").getAsInt());
        assertEquals(1, data.get("comments_created").getAsInt());
        assertEquals(1, data.get("reviews_requested").getAsInt());
        assertEquals(1, data.get("upvotes").getAsInt());
        assertEquals(0, data.get("downvotes").getAsInt());
        assertEquals(1, data.get("reviews_approved").getAsInt());
        assertEquals(1, data.get("projects_deleted").getAsInt());
        assertEquals(2, data.get("projects_changed").getAsInt());
        assertEquals(3, data.get("total_project_changes").getAsInt());
    }

    @Test
    void anExpiredLicenseSkipsTheStatisticsButNotTheTasks() throws Exception {
        // An expiry of 1600000000 epoch seconds is in the past, so no event may be sent, yet the
        // checkpoint is still written.
        license(licenseOfType("TRIAL", 1600000000L));
        int before = events().size();
        new DailyJob().execute((JobExecutionContext) null);
        assertEquals(before, events().size());
        assertEquals(1, files(P4ROOT.resolve("checkpoints")).size());
    }

    @Test
    void aDailyTasksCommandWithLongOutputRunsToTheEnd() throws Exception {
        Path noisy = INSTALL_DIR.resolve("bin/noisy.sh");
        // The script writes 100000 lines to stdout and as many to stderr; a child process blocks
        // once a pipe buffer fills, so the job must drain both streams to finish.
        Files.writeString(noisy, "#!/bin/sh\nseq 1 100000\nseq 1 100000 >&2\n");
        noisy.toFile().setExecutable(true);
        Properties config = HopsRoutable.getHopsConfiguration().getProperties();
        // The configuration is shared by all tests, so the finally block removes the setting
        // again.
        config.setProperty("DAILY_TASKS_COMMAND", "noisy.sh");
        try {
            // The preemptive timeout turns a hang into a failure after 30 seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new DailyJob().execute((JobExecutionContext) null));
        } finally {
            config.remove("DAILY_TASKS_COMMAND");
        }
    }

    /**
     * Parses the newest events line and returns the data of the first udc entry, after checking
     * that it is the daily event of instance test-track.
     */
    private static JsonObject lastEventData() throws Exception {
        List<String> events = events();
        JsonObject udc = new Gson().fromJson(events.get(events.size() - 1), JsonObject.class)
                .getAsJsonArray("udc").get(0).getAsJsonObject();
        assertEquals("daily", udc.get("event").getAsString());
        assertEquals("test-track", udc.get("instance").getAsString());
        return udc.getAsJsonObject("data");
    }
}
