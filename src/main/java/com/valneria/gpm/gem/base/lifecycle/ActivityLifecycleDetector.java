/*
 * Bridges Android's activity lifecycle to this SDK's wrappers. install registers one forwarding
 * callback with the Application found from a context, and each event it receives is passed, in
 * registration order, to every wrapper in a shared static list. Wrappers may be added before or
 * after install, but they hear nothing until install has run, and nothing here removes one.
 */
package com.valneria.gpm.gem.base.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.valneria.gpm.utils.ApplicationProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers one set of callbacks with the Application and hands each callback on to every wrapper
 * registered here. A second install on the same Application does nothing.
 */
public class ActivityLifecycleDetector {
    /**
     * Copy-on-write lets wrappers be added from any thread while the forwarding loops iterate;
     * each loop walks a snapshot, so a wrapper added during an event first hears the next one.
     */
    private static final List<ActivityLifecycleCallbacksWrapper> sCallbacks =
            new CopyOnWriteArrayList<ActivityLifecycleCallbacksWrapper>();
    /**
     * Holds the Application already hooked, compared by identity; a different Application gets its
     * own forwarder and replaces this reference.
     */
    private static Application sInstalledApp = null;

    /**
     * Synchronized so that two threads installing on the same Application at once cannot both
     * register a forwarder.
     */
    public static synchronized void install(Context context) {
        Application app = ApplicationProvider.get(context);
        // A context that yields no Application installs nothing and leaves a later install free to
        // try again.
        if (app == null || app == sInstalledApp) {
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivityCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivityStopped(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivitySaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (ActivityLifecycleCallbacksWrapper c : sCallbacks) {
                    c.onActivityDestroyed(activity);
                }
            }
        });
        // This is set only after registering and inside the lock, so the identity check above sees
        // it on the next call.
        sInstalledApp = app;
    }

    /**
     * There is no duplicate check and no lock here: the same wrapper added twice hears every event
     * twice.
     */
    public static void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksWrapper callbacks) {
        sCallbacks.add(callbacks);
    }
}
