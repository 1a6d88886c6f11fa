/*
 * Keeps a stored on/off switch for usage tracking and passes named events with their data maps to
 * Udc.sendData only while the switch is on. init must run first: it restores the switch from the
 * etc/udc file under the install directory or, on first run, sends an installation event built
 * from configuration, uname and lsb_release output and then writes that file. enable and disable
 * write "1" or "0" to the file before changing the shared in-memory flag. When HopsProperties says
 * calls are threaded, sending moves onto a shared fixed pool and the caller does not wait for the
 * answer.
 */
package com.telsalix.hops.track;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.api.http.HttpException;
import com.telsalix.hops.api.http.udc.Udc;
import com.telsalix.hops.core.CommandExecutor;
import com.telsalix.hops.core.HopsApplication;
import com.telsalix.hops.properties.HopsProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Tracking {
    //time in seconds to wait for UDC response in a thread, before timeout
    private static final int UDC_TIMEOUT = 10;
    private static final int POOL_SIZE = 10;
    /**
     * Shared by every threaded send; each send takes up to two of its ten threads, one calling Udc
     * and one waiting on that call for up to UDC_TIMEOUT seconds.
     */
    private static ExecutorService udcExecutorService = Executors.newFixedThreadPool(POOL_SIZE);
    public static enum Event {
        installation,
        newlicense,
        daily,
        feedback
    }
    public static enum DataField {
        sampledepot,
        distro,
        platform,
        expires,
        type,
        users,
        submits,
        syncs,
        active_users,
        version,
        ova,
        comments_created,
        upvotes,
        downvotes,
        reviews_requested,
        reviews_approved,
        projects_deleted,
        projects_changed,
        total_project_changes,
        from_email,
        from_name,
        feedback
    }
    
    /**
     * Has no body, so execute comes from CommandExecutor's default methods; it only serves to run
     * the shell commands in getInstallationData.
     */
    static class TrackingCommand implements CommandExecutor {}
    
    
    private static final Logger LOGGER = LogManager.getLogger(Tracking.class);
    
    //default true
    private static AtomicBoolean trackingEnabled = new AtomicBoolean(true);
    /**
     * Both paths are fixed when the class loads, from the install directory at that moment.
     */
    private static final Path TRACK_DIR = Paths.get(HopsProperties.getInstallDir(), "etc");
    private static final Path TRACK_FILE = Paths.get(HopsProperties.getInstallDir(), "etc", "udc");
    
    public static final boolean enabled() {
        return trackingEnabled.get();
    }
    
    /**
     * Writes the file before setting the flag, so on an IOException the flag keeps its old value
     * and memory never disagrees with a failed write.
     */
    public static final void enable() throws TrackingException {
        try {
            Files.createDirectories(TRACK_DIR);
            Files.write(TRACK_FILE, "1".getBytes());
            trackingEnabled.set(true);
            LOGGER.debug("Enabled tracking.");
        } catch(IOException e) {
            throw new TrackingException(String.format("Could write to tracking file [%s]", TRACK_FILE), e);
        }
    }
    
    /**
     * Same order as enable: a failed write leaves tracking as it was.
     */
    public static final void disable() throws TrackingException {
        try {
            Files.createDirectories(TRACK_DIR);
            Files.write(TRACK_FILE, "0".getBytes());
            trackingEnabled.set(false);
            LOGGER.debug("Disabled tracking.");
        } catch(IOException e) {
            throw new TrackingException(String.format("Could write to tracking file [%s]", TRACK_FILE), e);
        }
    }
    
    public static final void init() throws TrackingException {
        try {
            Files.createDirectories(TRACK_DIR);
        } catch(IOException e) {
            throw new TrackingException(String.format("Could create tracking directory [%s]", TRACK_DIR), e);
        }
        
        // An existing file holds the stored choice: "0" keeps tracking disabled.
        if (Files.exists(TRACK_FILE)) {
            LOGGER.debug("Tracking has already been set up.");
            try {
                // Only the exact content "0" disables; an empty file or "0\n" leaves tracking
                // enabled.
                trackingEnabled.set(!"0".equals(new String(Files.readAllBytes(TRACK_FILE))));
            } catch(IOException e) {
                throw new TrackingException(String.format("Could not read tracking file [%s]", TRACK_FILE), e);
            }
        } else {
            LOGGER.debug("Setting up tracking and tracking install.");
            
            // The flag is still at its default true here, so the installation event is sent; if
            // this throws, enable is skipped, no file is written and the next init tries again.
            trackUdc(Event.installation.name(), getInstallationData(), null);
            enable();
        }
    }
    
    
    /**
     * Each probe falls back to "unknown" on any exception, so one failing command stops neither
     * the other probe nor the returned map.
     */
    private static Map<String,Object> getInstallationData() {
        Map<String,Object> data = new HashMap<String,Object>();
        data.put(DataField.sampledepot.name(), HopsRoutable.getHopsConfiguration().getIncludeSampleData());
        data.put(DataField.ova.name(), HopsRoutable.getHopsConfiguration().isOVA());
        
        String platform = "unknown";
        List<String> output = null;
        try {
            output = new TrackingCommand().execute("uname -i");
            // Empty output makes get(0) throw, which is caught and leaves "unknown".
            platform = output.get(0);
        } catch(Exception e) {
            LOGGER.warn("Could not determine platform with [{}], output [{}]", "uname -i", String.join("\n", (output == null ? new ArrayList<String>() : output)));
        }
        data.put(DataField.platform.name(), platform);
        
        String distro = "unknown";
        try {
            output = new TrackingCommand().execute("lsb_release -a");
            for(String line : output) {
                if(line.startsWith("Description:")) {
                    // For example "Description:\tExample Linux 1.0" yields "Example Linux 1.0";
                    // with no such line distro stays "unknown".
                    distro = StringUtils.substringAfter(line, "Description:").trim();
                    break;
                }
            }
        } catch(Exception e) {
            LOGGER.warn("Could not determine distro with [{}], output [{}]", "lsb_release -a", String.join("\n", (output == null ? new ArrayList<String>() : output)));
        }
        data.put(DataField.distro.name(), distro);
        
        data.put(DataField.version.name(), HopsApplication.getVersion());
        
        return data;
    }
    
    /**
     * Send UDC data.
     * 
     * @param eventName used to create the event name.
     * @param dataMap the data to send.
     * @return the http response from the http call.
     * @throws TrackingException in case of any http errors.
     */
    public static final String trackUdc(String eventName, Map<String,Object> dataMap) throws TrackingException {
        // Same as the three-argument form with extra set to null.
        return trackUdc(eventName, dataMap, null);
    }
    
    /**
     * Returns the fixed default string at once, without waiting for either task, so the caller
     * never sees the real response or a send failure.
     */
    private static String callUdcThread(String eventName, Map<String,Object> dataMap, Map<String,String> extra) throws TrackingException {
        String result = "Could not track to UDC"; //default value
        LOGGER.debug("Sending to UDC in a thread.");
        // The checked HttpException is wrapped so the Callable can throw it; the wrapper then sits
        // inside the Future as the cause of an ExecutionException.
        Future<String> udcCall = udcExecutorService.submit(() -> {
            try {
                return Udc.sendData(eventName, dataMap, extra);
            } catch(HttpException e) {
                throw new TrackingException("Could not track to UDC", e);
            }
        });
        // Holds a pool thread until the first task finishes or ten seconds pass; its own Future is
        // dropped, so its result is only logged and its exception reaches nobody.
        udcExecutorService.submit(() -> {
            String threadResult = null;
            try {
                LOGGER.debug("Getting UDC result from thread.");
                threadResult = udcCall.get(UDC_TIMEOUT, TimeUnit.SECONDS);
                LOGGER.debug("UDC result was [{}].", threadResult);
                return threadResult;
            } catch(InterruptedException | ExecutionException | TimeoutException e) {
                throw new TrackingException("Could not track to UDC", e);
            }
        });
        return result;
    }
    
    /**
     * Send UDC data.
     * 
     * @param eventName used to create the event name.
     * @param dataMap the data to send.
     * @param extra the extra data to send per event.
     * @return the http response from the http call.
     * @throws TrackingException in case of any http errors.
     */
    public static final String trackUdc(String eventName, Map<String,Object> dataMap, Map<String,String> extra) throws TrackingException {
        // When disabled nothing is sent and a fixed message is returned in place of a response.
        if(enabled()) {
            try {
                // Threaded mode returns callUdcThread's placeholder; direct mode blocks on the
                // HTTP call and returns its response.
                if(HopsProperties.areUdcCallsThreaded()) {
                    return callUdcThread(eventName, dataMap, extra);
                } else {
                    LOGGER.debug("Sending to UDC.");
                    return Udc.sendData(eventName, dataMap, extra);
                }
            } catch(HttpException e) {
                // Only the direct send can raise HttpException here; threaded failures stay inside
                // the pool.
                throw new TrackingException("Could not track to UDC", e);
            }
        } else {
            String message = "UDC tracking is disabled.";
            LOGGER.debug(message);
            return message;
        }
    }
}
