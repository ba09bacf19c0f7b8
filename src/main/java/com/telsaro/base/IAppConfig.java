package com.telsaro.base;

/**
 * Per-app settings that the shared code reads.
 */
public interface IAppConfig {
    boolean isDebug();
}
