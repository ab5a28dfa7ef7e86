/*
 * Decides, for one location fix, which configured measurement jobs should run network probe
 * commands, and runs them. startProbe uses the given fix or asks for a fresh one, loads the config
 * for that position, and hands control to runMainLogic. runMainLogic filters each job by country,
 * run frequency, test-area geofences and ignore areas, then places the position in a grid cell
 * measured from a stored per-job start location. prepareGridTest and runGridCommands use the
 * stored action history, the Wi-Fi state and a 30-day mobile data budget to pick commands for
 * runCommand, which records results and positions. Persistent state sits behind ConfigManager, the
 * static currentLocation is read by nearly every step, and each normal exit of startProbe ends in
 * finish, which notifies the ExitListener.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.models.CommandResult;
import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.models.config.Geofence;
import com.bradania.android.sdk.models.config.GridGeofence;
import com.bradania.android.sdk.models.config.IgnoreArea;
import com.bradania.android.sdk.models.config.JobItem;
import com.bradania.android.sdk.models.config.PackageOverride;
import com.bradania.android.sdk.models.config.TestAreaPoint;
import com.bradania.android.sdk.models.config.TestCommand;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.probe2.ProbeRequest;
import com.bradania.android.sdk.core.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-run state: the context, the accuracy thresholds, the loaded config and the package
 * name. Callers set a listener, then call startProbe once for each location run.
 */
public class ConfigJobHelper {
    /**
     * Read from ConfigManager at the start of each run and used only to judge whether the location
     * passed to startProbe is recent enough.
     */
    private long maxLocationAgeMs;
    private int minAccuracyMeters;
    private Context appContext;

    /**
     * Static, so it is shared by all instances. startProbe sets it, and the geofence, grid,
     * history and position steps all read it instead of taking a location parameter.
     */
    public static Location currentLocation;
    private String packageName;

    /**
     * Callback that finish invokes once the run has ended, whether a probe ran, was skipped or was
     * cancelled.
     */
    public interface ExitListener {
        void onExit();
    }

    private ExitListener listener;
    /**
     * Set only after a non-null config has been loaded. runMainLogic and saveJobPosition read it,
     * and saveJobPosition skips its work while it is null.
     */
    private ConfigProvider jobConfig;

    public ConfigJobHelper() {
    }

    private void setContext(Context context) {
        // Stores the application context, so the helper does not hold on to whatever component
        // passed it in. All ConfigManager and AppSettings lookups use this context.
        this.appContext = context.getApplicationContext();
    }

    private Context getContext() {
        // Only logs. It returns null until startProbe has run, and addActionHistory checks for
        // that case.
        if (appContext == null) {
            EDebug.l("@@@@ ConfigJobHelper::mainContext == null");
        }

        return appContext;
    }

    // GET LAT LON BY OFFSET
    public static double[] offsetToLatLon(double startLat, double startLon, long signedOffsetX, long signedOffsetY) {
        // Flat-earth approximation on a sphere of radius 6378137 m, where the X offset moves
        // latitude and the Y offset moves longitude. Example: X = 1000 m gives 1000 / 6378137 ×
        // 57.2958 ≈ 0.008983 degrees of latitude.
        double latY = signedOffsetX * 1. / 6378137d * (180d / Math.PI);
        // Longitude degrees are divided by cos(startLat) because east-west circles shrink toward
        // the poles. At latitude 60, cos = 0.5, so Y = 1000 m gives about 0.017966 degrees.
        double lonX = signedOffsetY * 1. / 6378137d * (180d / Math.PI) / Math.cos(startLat * Math.PI / 180);
        return new double[]{startLat + latY, startLon + lonX};
    }

    // GET OFFSET BY LAT LON
    public static long[] latLonToOffset(double startLat, double startLon, double signedLat, double signedLon) {
        // Inverse of offsetToLatLon, rounded to whole meters. A latitude difference of 0.008983
        // degrees comes back as about 1000.
        long offsetX = Math.round((signedLat - startLat) / (180d / Math.PI) * 6378137d);
        // The longitude scale uses cos(startLat), so the same origin must be passed as in
        // offsetToLatLon for a round trip to match.
        long offsetY = Math.round((signedLon - startLon) / ((180d / Math.PI) / Math.cos(startLat * Math.PI / 180)) * 6378137d);
        return new long[]{offsetX, offsetY};
    }

    ///////////////////////////////// START CUSTOM JOB //////////////////////////////

    public void setListener(ExitListener listener) {
        // Must be set before startProbe, because finish notifies nobody when the listener is null.
        this.listener = listener;
    }

    /**
     * Entry point of a run. It needs a context, and the location may be null or stale, since it is
     * validated and replaced here.
     */
    public void startProbe(Context context, Location location) {
        setContext(context);

        // The thresholds are read on every run, so config changes take effect on the next probe.
        minAccuracyMeters = ConfigManager.getInstance(getContext()).getMinAccuracy();
        maxLocationAgeMs = ConfigManager.getInstance(getContext()).getMaxLocationAge();

        // Outdoor detection starts here and is stopped in finish. Both check the same setting, so
        // they stay paired as long as it does not change mid-run.
        if (AppSettings.getInstance(getContext()).isOutdoorDetectionEnabled()) {
            EDebug.l("Outdoor detection: start");
            AutoPosition.getInstance(getContext()).start();
        }

        // Stored before validation, so the static field briefly holds even a rejected fix.
        currentLocation = location;


        // Later compared against each job's appIds in prepareGridTest.
        this.packageName = context.getApplicationContext().getPackageName();

        // Validate location if needed
        if (!LocationUtils.isLocationAccurateAndRecent(currentLocation, minAccuracyMeters, maxLocationAgeMs)) {
            // A fix that fails the accuracy or age thresholds is discarded, which forces the
            // one-time request below.
            currentLocation = null;
        }

        // Print valid location to log
        if (currentLocation != null) {
            // Only logs. A valid passed-in fix skips the fresh request.
            EDebug.l("ConfigJobHelper::initProbe() LOCATION -> " + currentLocation);
        } else {
            // Asks for a single fresh fix with 10 * 1000 = 10 000 as the wait limit. A null result
            // cancels the run below.
            currentLocation = LocationUtils.requestSyncOneTimeLocation(context, 10 * 1000);
        }

        // Exit from function if still don't have correct location
        if (currentLocation == null) {
            // Without a usable fix no geofence or grid can be computed, so the run ends here.
            EDebug.l("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
            finish();
            return;
        }

        // Load current config
        ConfigProvider config = ConfigLoader.loadConfig(getContext(), currentLocation);

        // Check config and exit if needed
        if (config == null) {
            // With no config there are no jobs, so the run ends before jobConfig is set.
            EDebug.l("ConfigJobHelper::initProbe(): config == null");
            finish();
            return;
        }

        // Serializes the whole config to the log on every run.
        EDebug.l("ConfigJobHelper::initProbe(): CONFIG -> " + new Gson().toJson(config));

        // Kept in a field because runMainLogic, and later saveJobPosition, read it without taking
        // it as a parameter.
        this.jobConfig = config;

        // runMainLogic calls finish itself, so no finish follows here.
        runMainLogic();
    }

    /**
     * Walks every job and applies checks in a fixed order: job lookup, country, frequency, then
     * whole-country or per-area handling. It finally calls finish whether the loop completes or
     * throws.
     */
    private void runMainLogic() {
        EDebug.l("ConfigJobHelper::startMainLogic()");

        // One exception ends processing of the remaining jobs, but the catch logs it and finish
        // still runs.
        try {
            // Build Map of main job - {JobName = list of Geofence }
            HashMap<String, List<Geofence>> geofenceMap = buildGeofenceMap(jobConfig);

            // Load Job by name - Iterate by Map
            for (Map.Entry<String, List<Geofence>> entry : geofenceMap.entrySet()) {
                // HashMap iteration order is unspecified, so jobs may be handled in a different
                // order from the config list.
                String jobName = entry.getKey();
                List<Geofence> geofenceList = entry.getValue();

                // If geofences == null - continue to next
                if (geofenceList == null) {
                    continue;
                }

                // Let's take current job config
                JobItem currentJob = null;

                // Validate for not null
                if (jobConfig.getJobs() != null && !jobConfig.getJobs().isEmpty()) {
                    // The first job whose name matches wins. With duplicate names, the map holds
                    // the test areas of the last such job, while this lookup picks the first.
                    for (JobItem job : jobConfig.getJobs()) {
                        if (job.getName().contentEquals(jobName)) {
                            currentJob = job;
                            break;
                        }
                    }
                }

                // Check and continue to next
                if (currentJob == null) {
                    // A map entry with no matching job is skipped without affecting the others.
                    EDebug.l("ConfigJobHelper::startMainLogic()::currentJob == null");
                    continue;
                }

                //// VALIDATION by countryCodes

                // If job has countryCode
                if (currentJob.getCountryCodes() != null && !currentJob.getCountryCodes().isEmpty()) {

                    // Let's get area countryCode from current location
                    String ourCountryCode = LocationUtils.getCountryCode(appContext, currentLocation);

                    // Let's control the job panel list to overlap with our test areas country code
                    boolean isMatched = false;

                    // An unresolved country code leaves isMatched false, so a country-restricted
                    // job is skipped whenever the country cannot be determined.
                    if (ourCountryCode != null) {
                        for (String areaCountryCode : currentJob.getCountryCodes()) {
                            // Case-insensitive, so "us" in the config matches "US".
                            if (areaCountryCode.equalsIgnoreCase(ourCountryCode)) {
                                isMatched = true;
                                break;
                            }
                        }
                    }

                    // Jobs with an empty or null country list skip this whole check and are
                    // allowed everywhere.
                    if (!isMatched) {
                        EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by countryCode:" + ourCountryCode);
                        continue;
                    }
                }

                //// VALIDATION by frequency Hours

                // If job has frequency
                if (currentJob.frequency != null && currentJob.frequency > 0) {

                    // Last time markJobRun was called for this job, which saveJobPosition does
                    // after each recorded command.
                    long lastRun = getJobLastRunTime(currentJob.getName());

                    long diff = System.currentTimeMillis() - lastRun;

                    // Used only in the log line below.
                    long diffMinutes = diff / (60 * 1000);

                    EDebug.l("ConfigJobHelper::startMainLogic()::Minutes since last job=" + diffMinutes + ", " + currentJob.getName());

                    // Minimal interval between job runs in milliseconds
                    long intervalMs = (long) (60 * 60 * 1000 / currentJob.frequency);

                    // intervalMs is one hour divided by frequency. With frequency 4 it is 3 600
                    // 000 / 4 = 900 000 ms (15 minutes), so a job that ran 10 minutes ago is
                    // skipped.
                    if(diff<intervalMs){
                        EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by hour frequency");
                        continue;
                    }
                }

                //// Processing of job if all validation is OK

                // Run Test for All Country, If has't individual testArea
                if (geofenceList.isEmpty()) {
                    // A job with no test areas applies wherever the country check passes.
                    // prepareWholeCountryTest handles it without any containment check.
                    prepareWholeCountryTest(jobName, jobConfig);
                    continue;
                }

                //// Run test for individual geofence areas

                // Check current location if contains into any list of geofence
                Geofence ourGeofence = null;

                // Validate Current location in each time for new ALL geofences for new Start Location
                for (Geofence nextGeofence : geofenceList) {
                    // Test areas are tried in config order, and the first area that contains the
                    // fix is used.
                    if (isInsideGeofence(nextGeofence, currentLocation)) {
                        ourGeofence = nextGeofence;
                        break;
                    }
                }

                // If outside all geofences - clear the Start location
                if (ourGeofence == null) {
                    // Leaving every test area drops the stored origin, so the grid is re-anchored
                    // at the point where the device next enters an area.
                    EDebug.l("ConfigJobHelper::startMainLogic():: Our location outside main geofences");
                    clearStartLocation(jobName);

                } else {
                    // If out our locations are inside any geofence, then check for ignoreAreas
                    boolean isInsideIgnoreArea = false;

                    // Load saved start location for job
                    Location startLocation = getStartLocation(jobName);

                    // Save start location for job if null
                    if (startLocation == null) {
                        // Save new Start Job location if it is null
                        startLocation = currentLocation;
                        // The first fix inside an area becomes this job's grid origin and persists
                        // across runs until clearStartLocation.
                        saveStartLocation(jobName, startLocation);
                    }

                    // If job has ignore areas
                    if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {

                        for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
                            // Ignore areas reuse Geofence with an empty name so the same distance
                            // test applies.
                            Geofence ignoreGeofence = new Geofence("", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());

                            if (isInsideGeofence(ignoreGeofence, currentLocation)) {
                                isInsideIgnoreArea = true;
                                break;
                            }
                        }
                    }

                    // if location is inside ignore geofences, then continue
                    if (isInsideIgnoreArea) {
                        EDebug.l("ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                        // Being inside an ignore area skips the job but keeps the stored origin.
                        continue;
                    }

                    // Run test for individual area, if has testAreas and is inside area from geofences and outside from  IgnoreArea
                    // Load Start position location by main geofence name
                    Location lastLocation = getStartLocation(jobName);

                    // Reads the origin back from storage, so a save that did not persist skips the
                    // job.
                    if (lastLocation == null) {
                        EDebug.l("ConfigJobHelper::startMainLogic::startLocation == null");
                        continue;
                    }

                    // Load grid size param
                    long gridSizeMeter = currentJob.getGridSize();

                    // Grid cells are measured from the stored origin, so the same spot maps to the
                    // same cell key across runs until the origin is cleared.
                    GridGeofence newGridGeofence = calcGridGeofence(
                            jobName,
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            gridSizeMeter);

                    // If grid is null - continue to next
                    if (newGridGeofence == null) {
                        // calcGridGeofence returns null only when the grid size converts to zero
                        // degrees.
                        EDebug.l("ConfigJobHelper::startMainLogic::newGridGeofence == null");
                        continue;
                    }

                    // Make Wakelock before network test
                    NetworkUtils.acquireWakeLock(getContext(), 1000 * 120);

                    // Logs the chosen cell before the limits and history are checked.
                    EDebug.l("ConfigJobHelper::startMainLogic:: New Geofence: " + newGridGeofence.toString());

                    // Load Default limitMB
                    Long limitMB = jobConfig.getDefaultMbLimit();

                    // Get Overrided limitMB
                    if (jobConfig.getPackageOverrides() != null && !jobConfig.getPackageOverrides().isEmpty()) {
                        // Compared against the config's overrides to find a per-app mobile data
                        // limit.
                        String currentPackageId = getContext().getPackageName();

                        for (PackageOverride nextOverride : jobConfig.getPackageOverrides()) {
                            // The first override that matches this package and has a non-null
                            // limit replaces the default. Overrides with a null limit are ignored.
                            if (currentPackageId.contentEquals(nextOverride.getPackageName())
                                    && nextOverride.getLimit() != null) {

                                limitMB = nextOverride.getLimit();
                                break;
                            }
                        }
                    }

                    // Note: if network is ready - then run test
                    prepareGridTest(currentJob, newGridGeofence, limitMB);
                }
            }

        } catch (Throwable ex) {
            // Logs the failure, then falls through to finish.
            EDebug.l(ex, "MAIN Exception::" + ex.getMessage());
        }

        // Finish
        finish();
    }

    /**
     * Same flow as the per-area path without the containment check: ignore areas, origin, grid
     * cell, data limit, then prepareGridTest. This path never clears the stored origin.
     */
    private void prepareWholeCountryTest(String jobName, ConfigProvider jobConfig) {
        EDebug.l("ConfigJobHelper::prepareTestForWholeCountry()");

        JobItem currentJob = null;

        // Looks the job up again by name. The list is known to be non-null here because
        // buildGeofenceMap already iterated it.
        for (JobItem job : jobConfig.getJobs()) {
            if (job.getName().contentEquals(jobName)) {
                currentJob = job;
                break;
            }
        }

        // Check and continue to next
        if (currentJob == null) {
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): currentJob == null");
            return;
        }

        // If job has ignore areas
        if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {

            for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
                Geofence ignoreGeofence = new Geofence("", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());

                if (isInsideGeofence(ignoreGeofence, currentLocation)) {
                    EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): Our location inside ignore area");
                    // Unlike the per-area path, this path checks ignore areas before any origin is
                    // saved.
                    return;
                }
            }
        }

        // Origins are stored by job name, in the same storage as the per-area path.
        Location startLocation = getStartLocation(jobName);

        // Save start location for job if null
        if (startLocation == null) {
            // Save new Start Job location if it is null
            startLocation = currentLocation;
            // The first eligible fix becomes this job's origin.
            saveStartLocation(jobName, startLocation);
        }

        // Load grid size param
        long gridSizeMeter = currentJob.getGridSize();

        // Calc current grid geofence offset
        GridGeofence newGridGeofence = calcGridGeofence(
                currentJob.getName(),
                startLocation.getLatitude(),
                startLocation.getLongitude(),
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                gridSizeMeter);

        // If grid is null - continue to next
        if (newGridGeofence == null) {
            // Happens when the job's grid size is 0.
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry::newGridGeofence == null");
            return;
        }

        // Note: if network is ready - then run test
        // Load Default limitMB
        Long limitMB = jobConfig.getDefaultMbLimit();

        // Get Overrided limitMB
        if (jobConfig.getPackageOverrides() != null && !jobConfig.getPackageOverrides().isEmpty()) {
            // The override lookup matches the one in runMainLogic.
            String currentPackageId = getContext().getPackageName();

            for (PackageOverride nextOverride : jobConfig.getPackageOverrides()) {
                if (currentPackageId.contentEquals(nextOverride.getPackageName())
                        && nextOverride.getLimit() != null) {

                    limitMB = nextOverride.getLimit();
                    break;
                }
            }
        }

        // limitMB is unboxed for the long parameter, so a null default with no matching override
        // throws here, and runMainLogic's catch logs it.
        prepareGridTest(currentJob, newGridGeofence, limitMB);
    }

    /**
     * Reloads the config for the current fix, keeps history only for jobs it lists, drops results
     * older than the job's longest command time limit, appends the new result and saves the whole
     * map.
     */
    private void addActionHistory(CommandResult commandResult) {
        try {
            Context context = getContext();

            // The context is null when startProbe has not run on this instance, and nothing is
            // recorded in that case.
            if (context == null) {
                EDebug.l("ConfigJobHelper::checkActionList():context != null");
                return;
            }

            // The config is loaded again here rather than read from jobConfig.
            ConfigProvider config = ConfigLoader.loadConfig(context, currentLocation);

            if (config == null || config.getJobs() == null || config.getJobs().isEmpty()) {
                EDebug.l("ConfigJobHelper::checkActionList():problem with config");
                return;
            }

            // Keep history only for jobs from current config
            Map<String, List<CommandResult>> actionMap = new HashMap<>();
            // May be null when nothing has been saved yet. The null check in the loop below covers
            // that case.
            Map<String, List<CommandResult>> savedActionMap = getActionHistory();

            String jobName = commandResult.getJobName();
            JobItem currentJob = null;

            // Every job is visited without a break, because the loop also copies history for each
            // job still in the config. History of removed jobs is dropped on this save.
            for (JobItem job : config.getJobs()) {
                String name = job.getName();

                // Finds the job for the new result so its command limits can set the retention
                // window.
                if (name.contentEquals(jobName)) {
                    currentJob = job;
                }

                // Jobs with empty names and entries with a null list are not carried over.
                if (savedActionMap != null && !name.isEmpty() && savedActionMap.containsKey(name) && savedActionMap.get(name) != null) {
                    actionMap.put(job.getName(), savedActionMap.get(name));
                }
            }

            // The new result's job always gets a list, even when it is missing from the reloaded
            // config.
            if (!actionMap.containsKey(jobName) || actionMap.get(jobName) == null) {
                actionMap.put(jobName, new ArrayList<>());
            }

            // Keep actions not older than the longest command time limit (5 days by default)
            long maxTimeLimit;

            // Retention is the largest command time limit. Commands limited to 3600 s and 86 400 s
            // give 86 400 000 ms.
            if (currentJob != null) {
                maxTimeLimit = 0L;

                for (TestCommand command : currentJob.getCommands()) {
                    if (maxTimeLimit < command.getTimeLimitSeconds() * 1000L) {
                        maxTimeLimit = command.getTimeLimitSeconds() * 1000L;
                    }
                }
            } else {
                maxTimeLimit = 0L;
            }

            if (maxTimeLimit == 0L) {
                // 432 000 000 ms is 5 days, used when the job is unknown or all of its command
                // limits are 0.
                maxTimeLimit = 432000000L;
            }

            ArrayList<CommandResult> oldActionList = (ArrayList<CommandResult>) actionMap.get(jobName);
            List<CommandResult> newActionList = new ArrayList<>();

            for (CommandResult nextAction : oldActionList) {
                // Keeps only results strictly newer than now minus the retention window.
                if (nextAction.getTimestamp() > System.currentTimeMillis() - maxTimeLimit) {
                    newActionList.add(nextAction);
                }
            }

            // The new result is appended last, so lists are kept oldest to newest, which the
            // reverse scan in prepareGridTest relies on.
            newActionList.add(commandResult);
            actionMap.put(jobName, newActionList);

            // Saves the pruned map for all jobs, replacing what was stored before.
            saveActionHistory(actionMap);
        } catch (Throwable ex) {
            // On failure the new result is not stored, and the failure is only logged.
            EDebug.l(ex);
        }
    }

    /**
     * distanceBetween writes the distance in meters into results[0]. The test uses strict
     * less-than, so a fix exactly on the radius counts as outside.
     */
    private boolean isInsideGeofence(Geofence geofenceItem, Location currentLocation) {
        float[] results = new float[3];
        Location.distanceBetween(geofenceItem.getLatitude(), geofenceItem.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), results);
        float distance = results[0];

        return Math.abs(distance) < geofenceItem.getRadius();
    }

    /**
     * Produces one entry per job name, including jobs without test areas, which get an empty list
     * that runMainLogic treats as a whole-country job.
     */
    private HashMap<String, List<Geofence>> buildGeofenceMap(ConfigProvider config) {
        // Build Map of main job - {JobName = list of Geofence }

        HashMap<String, List<Geofence>> retMap = new HashMap<>();

        // Counts geofences across all jobs, used only for the log.
        int count = 0;

        // Iterate job list
        for (JobItem nextJob : config.getJobs()) {

            List<Geofence> geofenceList = new ArrayList<>();

            List<TestAreaPoint> areaList = nextJob.getTestAreas();

            // A null area list is treated as empty, so the job still gets an entry.
            if (areaList == null) {
                areaList = new ArrayList<>();
            }

            // Iterate areas
            int index = 0;
            for (TestAreaPoint area : areaList) {
                // Add geofence to temp list
                Geofence tempGeofence = new Geofence(nextJob.getName() + "#" + index, area.getLatitude(), area.getLongitude(), area.getRadius());
                geofenceList.add(tempGeofence);

                EDebug.l("ConfigJobHelper::initMainJobWithTestAreas():: " + tempGeofence.toString());

                index++;
            }

            // A later job with the same name replaces the earlier job's list.
            retMap.put(nextJob.getName(), geofenceList);

            count += areaList.size();
        }

        EDebug.l("ConfigJobHelper::Main Geofences count: " + count);

        return retMap;
    }

    ///////////////////////////////// END CUSTOM JOB //////////////////////////////


    private void prepareGridTest(JobItem currentJob, GridGeofence gridExGeofence, long limitMB) {
        // Check nulls
        if (gridExGeofence == null) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::gridExGeofence == null");
            return;
        }

        if (currentJob == null) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::currentJob == null");
            return;
        }

        // needTest requires the job's appIds to contain this package name, or the "<FREE>" entry
        // when AppSettings.appType equals freeType. needTestSdk requires an empty or null SDK
        // list, or a case-insensitive match with "4.2.226".
        boolean needTest = false;
        boolean needTestSdk = false;

        // Validate appIds
        if (currentJob.getAppIds() != null) {
            for (String nextAppId : currentJob.getAppIds()) {
                if ((nextAppId != null && nextAppId.contentEquals(packageName))
                        || (AppSettings.appType == AppSettings.freeType && "<FREE>".equals(nextAppId))) {
                    needTest = true;
                    break;
                }
            }
        } else {
            // A null appIds list blocks the job for every app. An empty list also leaves needTest
            // false.
            EDebug.l("ConfigJobHelper::prepareGridTest()::AppIds list == null");
            return;
        }

        // Validate for sdk version
        if (currentJob.getSdkVersions() != null && !currentJob.getSdkVersions().isEmpty()) {

            // Upper-cased so the comparison below ignores case on both sides.
            String ourSdkVersion = "4.2.226".toUpperCase();

            EDebug.l("ConfigJobHelper::prepareGridTest(): allowed sdkVersions -> " + Arrays.toString(currentJob.getSdkVersions().toArray()) + " | " + ourSdkVersion);

            for (String neededSdkVersion : currentJob.getSdkVersions()) {
                if (neededSdkVersion.toUpperCase().contentEquals(ourSdkVersion)) {
                    needTestSdk = true;
                    break;
                }
            }
        } else {
            // No SDK list means every SDK version is allowed.
            needTestSdk = true;
        }

        if (!needTest) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this app id");
            return;
        }

        if (!needTestSdk) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this sdk version");
            return;
        }

        // Sampled once for this decision. runCommand checks it again just before running a mobile
        // command.
        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());

        EDebug.l("ConfigJobHelper::prepareGridTest():: isConnectedWifi = " + isConnectedWifi);

        // Load history of all actions
        Map<String, List<CommandResult>> allActionList = getActionHistory();

        // Filter history by job and grid fields
        List<CommandResult> testActionList = null;
        if (allActionList != null) {
            // History is stored per job name, as written by addActionHistory.
            testActionList = allActionList.get(currentJob.getName());
        }

        if (testActionList == null || testActionList.isEmpty()) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:testActionList == null || testActionList.isEmpty()");
            // With no history for this job, every enabled command is tried, subject only to the
            // network type and the data budget.
            runGridCommands(currentJob, gridExGeofence, limitMB);

        } else {
            // Filter by grid geofence key
            List<CommandResult> gridOnlyActionList = new ArrayList<>();

            for (CommandResult nextAction : testActionList) {
                // Keeps only results recorded in this same cell, matched by its "lat:lon" index
                // key.
                if (nextAction.getGridKey().contentEquals(gridExGeofence.getGridKey())) {
                    gridOnlyActionList.add(nextAction);
                }
            }

            // Nothing has been recorded in this cell yet, so the next check is how far the device
            // has moved since the last recorded command.
            if (gridOnlyActionList.isEmpty()) {
                boolean isDistanceBetweenLocationOk = true;

                // Holds latitude at [0] and longitude at [1], as saved by saveJobPosition after
                // the job's last recorded command.
                Double[] lastPosition = getLastPosition(currentJob.getName());

                if (lastPosition != null && currentLocation != null) {

                    float[] results = new float[3];
                    Location.distanceBetween(lastPosition[0], lastPosition[1], currentLocation.getLatitude(), currentLocation.getLongitude(), results);
                    float distance = results[0];

                    long gridSize = currentJob.getGridSize();

                    // With a 500 m grid, a move of 320 m counts as too close, and the per-command
                    // time check below decides instead.
                    if (distance < gridSize) {
                        isDistanceBetweenLocationOk = false;

                        EDebug.l("ConfigJobHelper::prepareGridTest()::distance between last and current position ("
                                + distance
                                + "m) less than the grid size value ("
                                + currentJob.getGridSize() + "m)");

                        if (currentJob.getCommands() != null && !currentJob.getCommands().isEmpty()) {
                            for (TestCommand nextCommand : currentJob.getCommands()) {
                                // The earliest timestamp that still counts as recent for this
                                // command. A lastTestTimestamp of -1 (no results) is always older
                                // than it.
                                long gridLimitTime = System.currentTimeMillis() - (nextCommand.getGridLimitSeconds() * 1000L);

                                long lastTestTimestamp = -1;

                                // determine the time of the last test
                                for (CommandResult nextAction : testActionList) {
                                    if (nextAction.getCommandId().contentEquals(nextCommand.getId())) {
                                        if (nextAction.getTimestamp() > lastTestTimestamp) {
                                            lastTestTimestamp = nextAction.getTimestamp();
                                        }
                                    }
                                }

                                // With gridLimitSeconds 3600 and the last result two hours old,
                                // the timestamp is older than the cutoff, so the commands run.
                                if (lastTestTimestamp < gridLimitTime) {
                                    EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> lastTestTimestamp < gridLimitTime");
                                    // runGridCommands runs every enabled command, so it runs
                                    // once when any command passes this check.
                                    runGridCommands(currentJob, gridExGeofence, limitMB);
                                    // Stops after the first qualifying command, so the command set
                                    // runs at most once here.
                                    break;
                                }
                            }
                        }
                    }
                }

                if (isDistanceBetweenLocationOk) {
                    EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> isDistanceBetweenLocationOk = true");
                    // Runs when the device has moved at least one grid size, or when no last
                    // position or fix exists.
                    runGridCommands(currentJob, gridExGeofence, limitMB);
                }
            } else {
                if (currentJob.getCommands() == null || currentJob.getCommands().isEmpty()) {
                    EDebug.l("ConfigJobHelper::prepareGridTest():currentJob.getCommands() == null");
                    return;
                }

                // The cell already has results, so each command is judged separately on its time
                // window, count limit, network type and data budget.
                for (TestCommand nextCommand : currentJob.getCommands()) {
                    if (nextCommand == null || !nextCommand.isEnabled()) {
                        continue;
                    }

                    EDebug.l("ConfigJobHelper::prepareGridTest()::command -> " + nextCommand.toString());

                    // Limits are stored in seconds. timeLimitSeconds 86 400 gives a window of 86
                    // 400 000 ms.
                    long timeLimit = nextCommand.getTimeLimitSeconds() * 1000L;
                    long gridLimitTime = nextCommand.getGridLimitSeconds() * 1000L;
                    long commandCountLimit = nextCommand.getCommandCountLimit();

                    boolean isNeedToSkip = false;

                    long commandActionCount = 0;

                    long commandLimitTime = System.currentTimeMillis() - timeLimit;
                    long currentGridLimitTime = System.currentTimeMillis() - gridLimitTime;

                    // Check previous actions of this grid
                    for (int i = gridOnlyActionList.size() - 1; i >= 0; i--) {
                        // Scans from newest to oldest. The list keeps the oldest-to-newest order
                        // of the stored history.
                        CommandResult prevAction = gridOnlyActionList.get(i);

                        // If action is inside grid limit time
                        if (prevAction.getTimestamp() > currentGridLimitTime) {

                            // if current grid has test action
                            if (prevAction.getCommandId().contentEquals(nextCommand.getId())) {
                                // A result for this command in this cell within gridLimitSeconds
                                // skips the command. The break also stops the count, which no
                                // longer matters once the command is skipped.
                                isNeedToSkip = true;
                                EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND: isNeedToSkip == true");
                                break;
                            }
                        }

                        // If action from all action list  have same command type in that time period
                        if (prevAction.getTimestamp() > commandLimitTime) {
                            if (prevAction.getCommandId().contentEquals(nextCommand.getId())) {
                                // Counts only results from this cell. With commandCountLimit 2 and
                                // two results in the window, the command is skipped.
                                commandActionCount++;
                            }
                        }
                    }

                    // Validate for limit time
                    if (isNeedToSkip) {
                        continue;
                    }

                    EDebug.l("ConfigJobHelper::prepareGridTest()::actionCommandCount = " + commandActionCount);

                    // Skip test or not
                    boolean isSkip = false;

                    // Validate for count
                    if (commandActionCount >= commandCountLimit) {
                        EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND:actionCommandCount >= commandCountLimit");
                        isSkip = true;
                    }
                    // If need check and run
                    else {
                        // If type is mobile - check wifi state
                        if (nextCommand.getType().equalsIgnoreCase("mobile")) {
                            // Same 30-day budget logic as runGridCommands.
                            long mobileResetTime = getMobileResetTime();

                            // Reset USED mb in 30 days
                            long ONE_MONTH = 30 * 24 * 60 * 60 * 1000L;

                            // The mobile data counter period lasts 30 days. When it has expired, a
                            // new period starts now and the stored used MB is cleared.
                            if (System.currentTimeMillis() - ONE_MONTH > mobileResetTime) {
                                mobileResetTime = System.currentTimeMillis();
                                setMobileResetTime(mobileResetTime);
                                // The mobile data period is ONE_MONTH = 2 592 000 000 ms.
                                setUsedMb(0f);
                            }

                            float usedMb = getUsedMb();

                            EDebug.l("ConfigJobHelper::prepareGridTest()::usedMb = " + usedMb);

                            // Mobile commands run only when Wi-Fi is off and usage is below the
                            // limit. With limit 100 and 99.5 MB used, the command still runs, and
                            // its usage may take the total past 100.
                            if (usedMb < limitMB && !isConnectedWifi) {
                                isSkip = false;
                                EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> MOBILE");

                            } else {
                                isSkip = true;
                                EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                            }
                        }

                        // If type != mobile
                        else {
                            // Every command type other than "mobile" runs only on Wi-Fi.
                            if (isConnectedWifi) {
                                isSkip = false;
                                EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> WIFI");

                            } else {
                                EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP WIFI test with MOBILE connection");
                                isSkip = true;
                            }
                        }
                    }

                    // Run command if command no need to skip
                    if (!isSkip) {
                        // runCommand records the result and the position only when the probe does
                        // not ask for a retry.
                        runCommand(currentJob, nextCommand, gridExGeofence);
                    }
                }
            }
        }
    }

    /**
     * Marks the job as run for the frequency check, then saves this fix as "lat|lon" under the job
     * name. Positions of jobs no longer listed in jobConfig are dropped.
     */
    private void saveJobPosition(JobItem currentJob) {
        // Save current position to history
        if (jobConfig != null && currentLocation != null) {
            // Mark job Run
            markJobRun(currentJob.getName());

            // Get previous saved positions
            HashMap<String, String> positionMap = getSavedPositions();

            // Rebuilding from the config drops stale job names before the current one is added.
            if (positionMap != null && !positionMap.isEmpty()) {
                //put new position
                HashMap<String, String> tempMap = new HashMap<>();

                for (JobItem nextJob : jobConfig.getJobs()) {
                    if (positionMap.containsKey(nextJob.getName())) {
                        tempMap.put(nextJob.getName(), positionMap.get(nextJob.getName()));
                    }
                }

                // Example entry: latitude 52.5 and longitude 13.4 are stored as "52.5|13.4".
                tempMap.put(currentJob.getName(), "" + currentLocation.getLatitude() + "|" + currentLocation.getLongitude());

                //save map
                savePositions(tempMap);

            } else {
                // On the first save the map contains only this job.
                positionMap = new HashMap<>();
                positionMap.put(currentJob.getName(), "" + currentLocation.getLatitude() + "|" + currentLocation.getLongitude());
                savePositions(positionMap);
            }
        }
    }

    /**
     * Builds a probe request from the command, runs it, adds its mobile data usage to the budget
     * and, unless a retry is requested, records the result and the position.
     */
    private void runCommand(JobItem currentJob, TestCommand command, GridGeofence gridExGeofence) {
        // Check null fields
        if (command == null || gridExGeofence == null) {
            EDebug.l("ConfigJobHelper::makeGridTest()::command == null || gridExGeofence == null");
            return;
        }

        // Check command type and network type
        if (command.getType().equalsIgnoreCase("mobile") && NetworkUtils.isWifiConnected(getContext())) {
            // Wi-Fi is checked again here, because the state may have changed since the decision
            // in the caller.
            EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection");
            return;
        }

        String cmd = command.getCmd();

        // Makes sure the command ends with '|', so "x" becomes "x|". An empty cmd makes charAt(-1)
        // throw.
        if (cmd.charAt(cmd.length() - 1) != '|') {
            cmd += "|";
        }

        // Fill request data
        ProbeRequest probeRequest = new ProbeRequest();
        probeRequest.sdkVersion = "SProbeSDK-4.2.226";
        probeRequest.timestamp = "" + System.currentTimeMillis();
        // Command id "c1" with cmd "x|" gives "PROBE|id=c1<CMD>x|".
        probeRequest.command = "PROBE|id=" + command.getId() + "<CMD>" + cmd;

        // Results log format
        probeRequest.logType = "logc";

        // No retries, with a 60-second timeout.
        probeRequest.retryCount = 0;
        probeRequest.timeoutSeconds = 60;

        probeRequest.probeType = command.getProbeType();
        probeRequest.priority = command.priority;

        // Run command
        String commandResult = ProbeCommandsManager.runCommand(getContext(), probeRequest);

        // Control MobileLimitMB
        if (!NetworkUtils.isWifiConnected(getContext())) {
            // Usage is counted only when the probe ended off Wi-Fi, using
            // ProbeCommandsManager.usedMb from the command that just ran.
            long mobileResetTime = getMobileResetTime();

            // Reset USED mb in 30 days
            long ONE_MONTH = 30 * 24 * 60 * 60 * 1000L;

            if (System.currentTimeMillis() - ONE_MONTH > mobileResetTime) {
                mobileResetTime = System.currentTimeMillis();
                setMobileResetTime(mobileResetTime);

                // When the period has expired, a new one starts now and holds only this command's
                // usage.
                setUsedMb(ProbeCommandsManager.usedMb);
            } else {
                // Adds to the running total, so 40.5 MB stored plus 2.3 MB from this command saves
                // 42.8.
                float usedMb = ProbeCommandsManager.usedMb + getUsedMb();

                EDebug.l("ConfigJobHelper::makeGridTest(): usedMb -> " + usedMb);
                setUsedMb(usedMb);
            }
        }

        // If need retry
        if (commandResult != null && commandResult.contains("|RETRY")) {
            // The result is not recorded, so the history and the position stay unchanged and the
            // command stays eligible on the next run.
            EDebug.l("ConfigJobHelper::makeGridTest():: RETRY this task -> " + command.getId() + "<CMD>" + cmd);
            return;
        }

        ////// Save test Action history
        CommandResult commandResultItem = new CommandResult(gridExGeofence.getJobName(), gridExGeofence.getGridKey(), command.getId(), System.currentTimeMillis());
        // The result is keyed by the cell's job name and grid key, which prepareGridTest later
        // uses to filter.
        addActionHistory(commandResultItem);

        // Saved after the history, which also refreshes the job's last-run time.
        saveJobPosition(currentJob);
    }

    /**
     * Runs every enabled command with no history checks, limited only by the network type and the
     * mobile data budget.
     */
    private void runGridCommands(JobItem currentJob, GridGeofence gridExGeofence, long limitMB) {
        // Validate command grid list
        List<TestCommand> commandList = currentJob.getCommands();

        // A job with no commands does nothing here.
        if (commandList == null || commandList.isEmpty()) {
            EDebug.l("ConfigJobHelper::makeGridTest( LIST )::commandList == null || commandList.isEmpty()");
            return;
        }

        // Make test by wifi / mobile network
        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());

        // Run test
        for (TestCommand nextCommand : commandList) {
            // Skip when test not enabled
            if (!nextCommand.isEnabled()) {
                // Disabled commands are skipped.
                continue;
            }

            boolean isSkip = false;

            // If type is mobile - check wifi state and used MB limit
            if (nextCommand.getType().equalsIgnoreCase("mobile")) {
                // Starts a new 30-day period and clears the usage once the old period has ended.
                long mobileResetTime = getMobileResetTime();

                // Reset USED mb in 30 days
                long ONE_MONTH = 30 * 24 * 60 * 60 * 1000L;

                if (System.currentTimeMillis() - ONE_MONTH > mobileResetTime) {
                    mobileResetTime = System.currentTimeMillis();
                    setMobileResetTime(mobileResetTime);
                    setUsedMb(0f);
                }

                float usedMb = getUsedMb();

                EDebug.l("ConfigJobHelper::makeGridTest()::usedMb = " + usedMb);

                // Mobile commands need Wi-Fi off and usage below limitMB.
                if (usedMb < limitMB && !isConnectedWifi) {
                    isSkip = false;
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> MOBILE");

                } else {
                    isSkip = true;
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                }
            }
            // If type != mobile
            else {
                // Every command type other than "mobile" runs only on Wi-Fi.
                if (isConnectedWifi) {
                    isSkip = false;
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> WIFI");

                } else {
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP WIFI test with MOBILE connection");
                    isSkip = true;
                }
            }

            // Run command if command no need to skip
            if (!isSkip) {
                runCommand(currentJob, nextCommand, gridExGeofence);
            }
        }
    }

    /**
     * Ends each run. It stops outdoor detection if the setting is on and notifies the listener.
     */
    private void finish() {
        EDebug.l("!!! -> ConfigJobHelper::exit()");

        // The setting is read again here, so it must still be on to stop the detection that
        // startProbe started.
        if (AppSettings.getInstance(getContext()).isOutdoorDetectionEnabled()) {
            EDebug.l("Outdoor detection: stop");
            AutoPosition.getInstance(getContext()).stop();
        }

        // Without a listener the run ends silently.
        if (listener != null) {
            listener.onExit();
        }
    }

    /**
     * Maps the fix to a grid cell counted from the origin. The same degree size is used for
     * latitude and longitude, so cells are narrower in meters east-west away from the equator.
     */
    private GridGeofence calcGridGeofence(String jobName, double startLat, double startLon, double lat, double lon, long gridSize) {
        double gridSizeInLatLon = gridSizeDegrees(gridSize);

        // A grid size of 0 would divide by zero below, so no cell is produced.
        if (gridSizeInLatLon == 0) {
            EDebug.l("ConfigJobHelper::calcGridGeofence::gridSizeInLatLon == 0");
            return null;
        }

        // The (int) cast truncates toward zero. With a 500 m grid (0.0044916 degrees), a latitude
        // difference of 0.01 gives index 2, and a longitude difference of -0.003 gives -0.668,
        // which becomes 0.
        int gridCountByLat = (int) ((lat - startLat) / gridSizeInLatLon);
        int gridCountByLon = (int) ((lon - startLon) / gridSizeInLatLon);
        // Corner of the cell nearest the origin. gridSize is passed on in meters.
        double gridLeftStartLat = startLat + gridCountByLat * gridSizeInLatLon;
        double gridLeftStartLon = startLon + gridCountByLon * gridSizeInLatLon;
        // The key has the form "latIndex:lonIndex", for example "2:-1". prepareGridTest compares
        // it against the keys stored in the action history.
        String gridKey = "" + gridCountByLat + ":" + gridCountByLon;

        // The job name travels with the cell so runCommand can record the result under it.
        return new GridGeofence(jobName, gridLeftStartLat, gridLeftStartLon, gridSize, gridKey);
    }

    ///////////////////////////////// FRONT CACHE METHODS ///////////////////////////

    private void saveStartLocation(String jobName, Location location) {
        // Persisted per job name through ConfigManager, so the origin survives between runs.
        ConfigManager.getInstance(getContext()).saveLocation(jobName, location);
    }

    private Location getStartLocation(String jobName) {
        // Returns null when there is no stored map, no entry for the job or a null entry.
        HashMap<String, StoredLocation> locationsMap = ConfigManager.getInstance(getContext()).getStoredLocations();

        if (locationsMap != null && locationsMap.containsKey(jobName)) {
            StoredLocation item = locationsMap.get(jobName);
            if (item == null) {
                return null;
            }

            return item.toLocation();
        } else {
            return null;
        }
    }

    private void clearStartLocation(String jobName) {
        // Called when the fix leaves every test area, so the next entry sets a new origin.
        ConfigManager.getInstance(getContext()).clearLocation(jobName);
    }

    private Map<String, List<CommandResult>> getActionHistory() {
        return ConfigManager.getInstance(getContext()).getActionHistory();
    }

    private void saveActionHistory(Map<String, List<CommandResult>> map) {
        ConfigManager.getInstance(getContext()).saveActionHistory(map);
    }

    private float getUsedMb() {
        return ConfigManager.getInstance(getContext()).getUsedMb();
    }

    private void setUsedMb(float usedMb) {
        ConfigManager.getInstance(getContext()).setUsedMb(usedMb);
    }

    private long getMobileResetTime() {
        return ConfigManager.getInstance(getContext()).getMobileResetTime();
    }

    private void setMobileResetTime(long mobileResetTime) {
        ConfigManager.getInstance(getContext()).setMobileResetTime(mobileResetTime);
    }

    ///////////////////////////////// HELPER CACHE METHODS //////////////////////////

    private Double[] getLastPosition(String jobName) {
        // Read in prepareGridTest as [0] latitude and [1] longitude.
        return ConfigManager.getInstance(getContext()).getLastPosition(jobName);
    }

    private HashMap<String, String> getSavedPositions() {
        return ConfigManager.getInstance(getContext()).getSavedPositions();
    }

    private void savePositions(HashMap<String, String> map) {
        ConfigManager.getInstance(getContext()).savePositions(map);
    }

    private void markJobRun(String jobName) {
        // Stores the run time that getJobLastRunTime returns for the frequency check.
        ConfigManager.getInstance(getContext()).markJobRun(jobName);
    }

    private long getJobLastRunTime(String jobName) {
        return ConfigManager.getInstance(getContext()).getJobLastRunTime(jobName);
    }

    ///////////////////////////////// HELPER METHODS ////////////////////////////////
    private double gridSizeDegrees(long metersVal) {
        // About 111.32 km in one degree
        double kmPerDegree = 111.32;
        // 500 m gives 0.5 / 111.32 ≈ 0.0044916 degrees. 0 m gives 0, which makes calcGridGeofence
        // return null.
        double result = metersVal / 1000. / kmPerDegree;
        return result;
    }
}
