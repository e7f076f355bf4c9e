/*
 * Holds two process-wide concurrent maps of pending coroutine continuations: one keyed by install
 * request and resumed with a Boolean, one that PackageManagerReceiver drains by session ID.
 */
package com.android.webapp.service;

import com.android.webapp.service.model.InstallRequest;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.coroutines.Continuation;

public abstract class InstallContinuationManager {
    public static final ConcurrentHashMap<InstallRequest, Continuation<Boolean>> userContinuations = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap pmContinuations = new ConcurrentHashMap();
}
