/*
 * Holds the process-wide application object, its session component and its data broadcaster, and
 * turns activity visibility into two calls on the component. onCreate stores the singleton, builds
 * the broadcaster and asks the subclass for the component, then counts started activities. The
 * first start calls component.onStart, and the stop that brings the count back to zero calls
 * component.onStop. Code elsewhere reaches these through getInstance, which returns null until
 * onCreate has run.
 */
package com.engine.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public abstract class BaseApplication extends Application {

    private AccountSession component;
    private static BaseApplication instance;
    private DataBus.Broadcaster broadcaster;
    /**
     * Number of activities between onStart and onStop; zero means none is visible.
     */
    private int activityCount = 0;

    public boolean hasActiveActivities() {
        return activityCount != 0;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public AccountSession getComponent() {
        return component;
    }

    public DataBus.Broadcaster getBroadcaster() {
        return broadcaster;
    }

    /**
     * The lifecycle callbacks read this field when they fire, so a component built here receives
     * the later onStart and onStop calls; the old one gets no call from this method.
     */
    public void refreshComponent() {
        component = createComponent();
    }

    protected abstract AccountSession createComponent();

    @Override
    public void onCreate() {
        BaseApplication.instance = this;
        super.onCreate();
        broadcaster = new DataBus.Broadcaster();
        component = createComponent();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("PhonerApp", "Activity started - " + activity.getLocalClassName());
                activityCount = activityCount + 1;
                Log.d("PhonerApp", "Activity stack " + activityCount);
                if (activityCount == 1)
                    component.onStart();
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("PhonerApp", "Activity Stopped - " + activity.getLocalClassName());
                activityCount = activityCount - 1;
                Log.d("PhonerApp", "Activity stack " + activityCount);
                if (activityCount == 0)
                    component.onStop();
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });

    }
}
