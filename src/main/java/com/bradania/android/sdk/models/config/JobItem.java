/*
 * One job as Gson reads it from the config's jobs list: its name, a frequency and grid size,
 * filters by country, app and SDK version, and its areas and commands.
 */
package com.bradania.android.sdk.models.config;

import java.util.List;

/** A test job of the config: where (test areas, grid, ignore areas), for whom and which commands. */
public class JobItem {
    public String name;
    /** Runs per hour at most. */
    public Double frequency;
    public long gridSize;
    public List<String> countryCodes;
    public List<String> appIds;
    public List<String> sdkVersions;
    public List<TestAreaPoint> testAreas;
    public List<IgnoreArea> ignoreAreas;
    public List<TestCommand> commands;

    public String getName() { return name; }
    public long getGridSize() { return gridSize; }
    public List<String> getCountryCodes() { return countryCodes; }
    public List<String> getAppIds() { return appIds; }
    public List<String> getSdkVersions() { return sdkVersions; }
    public List<TestAreaPoint> getTestAreas() { return testAreas; }
    public List<IgnoreArea> getIgnoreAreas() { return ignoreAreas; }
    public List<TestCommand> getCommands() { return commands; }
}
