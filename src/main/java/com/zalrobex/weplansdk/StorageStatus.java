/*
 * Three byte counts read through getters; Default answers 0 for each, giving a non-null value with
 * no real reading behind it.
 */
package com.zalrobex.weplansdk;

/** The device's storage at one moment, in bytes (callers read it as total, free and available). */
public interface StorageStatus {
    long getAvailable();
    long getTotal();
    long getFree();

    StorageStatus Default = new StorageStatus() {
        @Override public long getAvailable() { return 0L; }
        @Override public long getTotal() { return 0L; }
        @Override public long getFree() { return 0L; }
    };
}
