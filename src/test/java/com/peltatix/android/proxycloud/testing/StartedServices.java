package com.peltatix.android.proxycloud.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

/**
 * The started services of one class. Others come between: a GoogleApiClient that connects binds
 * the Play services location service (the first in a test JVM's sandbox to do so), and the main
 * screen binds the settings sync; Robolectric records binds as started services too.
 */
public final class StartedServices {
    /** The next service started of this class, or null when none is left. */
    public static Intent next(Application app, Class<?> type) {
        // Each call takes an intent off Robolectric's list, so the services of other classes
        // skipped here are gone for later calls too.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // Intents without a component are skipped.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
