package com.android.webapp.service;

import java.util.concurrent.ConcurrentHashMap;

public abstract class InstallContinuationManager {
    public static final ConcurrentHashMap userContinuations = new ConcurrentHashMap();
    /**
     * Keyed by install session ID; PackageManagerReceiver removes each entry when that session's
     * result arrives.
     */
    public static final ConcurrentHashMap pmContinuations = new ConcurrentHashMap();
}
