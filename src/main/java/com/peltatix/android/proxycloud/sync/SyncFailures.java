package com.peltatix.android.proxycloud.sync;

import android.accounts.AuthenticatorException;
import android.content.SyncResult;

/**
 * Counts a failure that ended a sync before its uploads in the sync's result, so the framework
 * does not take the sync for a success.
 */
final class SyncFailures {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SyncFailures() {
    }

    /** A failed token fetch counts as an auth error, anything else as an I/O error. */
    static void count(SyncResult syncResult, Exception e) {
        if (e instanceof AuthenticatorException) {
            // Auth exceptions count as hard sync errors, I/O exceptions as soft ones.
            syncResult.stats.numAuthExceptions++;
        } else {
            syncResult.stats.numIoExceptions++;
        }
    }
}
