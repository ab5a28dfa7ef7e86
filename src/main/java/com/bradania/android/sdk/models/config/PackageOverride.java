/*
 * One entry of the config's packageOverrides list; limit is null when the key is absent.
 */
package com.bradania.android.sdk.models.config;

/** A package's own mobile-data limit (MB). */
public class PackageOverride {
    public String packageName;
    public Long limit;

    public String getPackageName() { return packageName; }
    public Long getLimit() { return limit; }
}
