/*
 * Base activity that logs every lifecycle callback with its class name and hash code, and keeps
 * the application's current-activity reference pointing at the resumed instance. It forwards
 * activity results and teardown to the injected purchasing service. onResume registers this
 * activity as current and clears the paused flag, and onPause sets the flag. onDestroy drops the
 * current-activity reference only while it still refers to this instance, then cancels pending
 * purchases. attachBaseContext wraps the base context with Calligraphy before attaching it.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.purchasing.PurchasingService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A custom {@link android.support.v7.app.AppCompatActivity}.
 */
public abstract class DpsActivity extends AppCompatActivity
{
    // Fields
    @Inject PurchasingService _purchasingService;

    /**
     * Written only by onPause (true) and onResume (false), so isPaused reports whether the
     * activity sits between those callbacks; it is false before the first resume.
     */
    private boolean _isPaused = false;

    // Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The hash is printed in hexadecimal so separate instances of one class can be told apart;
        // for example, a hash of 439041101 prints as 1a2b3c4d.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onResume();
        _isPaused = false;
        // Runs on every resume, so the most recently resumed activity replaces any earlier one as
        // the reference that other code reads.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        // Logging isFinishing distinguishes a pause that leads to destruction from an ordinary
        // pause.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), isFinishing());
        super.onPause();
        _isPaused = true;
    }

    @Override
    protected void onStop()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), isFinishing(), isChangingConfigurations());
        clearReferences();
        super.onDestroy();

        // Cancel pending requests
        if (_purchasingService != null)
        {
            // The field stays null unless a members injector filled it, so an activity destroyed
            // without injection skips cancellation.
            _purchasingService.cancelPurchases();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

        // Notify the purchasing service about this request
        if (_purchasingService != null)
        {
            // The purchasing service sees every result, whatever the request code; without
            // injection the result only reaches the superclass.
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onSaveInstanceState()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The wrapped context, not newBase itself, becomes this activity's base context, so the
        // activity's context lookups reach the Calligraphy wrapper first.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Helpers
    private void clearReferences()
    {
        // If another activity resumed after this one, the reference already points at it and is
        // left untouched, so its registration survives this teardown.
        final Activity curActivity = MainApplication.getCurrentActivity();

        // only clear the reference if this activity is still the current one
        if (this.equals(curActivity))
        {
            MainApplication.setCurrentActivity(null);
        }
    }

    // Accessors
    public boolean isPaused()
    {
        // Reflects the most recent onPause or onResume call.
        return _isPaused;
    }
}
