/*
 * Keeps a reference to the activity from the most recent lifecycle event. Every callback,
 * including pause, stop, save and destroy, sets currentActivity to the activity it receives, so
 * the field holds whatever activity last reported, not necessarily one on screen.
 */
package br.gov.miterio.receita.irpf.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class IRPFLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks {

    protected Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {

        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {

        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

        currentActivity = activity;

    }

    @Override
    public void onActivityStopped(Activity activity) {


        currentActivity = activity;

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        currentActivity = activity;

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // The destroyed activity stays referenced until another activity reports an event.
        currentActivity = activity;

    }
}
