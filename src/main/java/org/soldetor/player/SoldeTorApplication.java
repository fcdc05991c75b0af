/*
 * Passes this application to the session renewal coordinator once, when the process starts.
 */
package org.soldetor.player;

import android.app.Application;

import org.soldetor.player.api.SessionRenewalCoordinator;

public final class SoldeTorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SessionRenewalCoordinator.configure(this);
    }
}
