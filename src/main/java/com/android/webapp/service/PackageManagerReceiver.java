package com.android.webapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

/**
 * Hands an install session's result to the continuation waiting on that session ID.
 */
public final class PackageManagerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Integer sessionId;
        if (intent != null) {
            sessionId = Integer.valueOf(intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1));
        } else {
            sessionId = null;
        }
        // A null intent and an absent session extra both end here, because -1 is the default
        // passed to getIntExtra.
        if (sessionId == null || sessionId.intValue() == -1) {
            Log.e("PackageManagerReceiver", "Failed to get session ID");
            return;
        }
        // If the status extra is absent this is STATUS_FAILURE, and it is passed on unchanged.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        Log.i("PackageManagerReceiver", "Install result for session ID " + sessionId + ": " + status + " " + statusMessage);
        // The platform waits for the person to confirm: its screen is shown, and the continuation
        // keeps waiting for the session's final result.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmIntent);
            return;
        }
        // Uses remove rather than get, so each continuation resumes at most once. A repeated or
        // late broadcast for the same session finds nothing and is ignored.
        Continuation continuation = (Continuation) InstallContinuationManager.pmContinuations.remove(sessionId);
        if (continuation != null) {
            continuation.resumeWith(new Pair(Integer.valueOf(status), statusMessage));
        }
    }
}
