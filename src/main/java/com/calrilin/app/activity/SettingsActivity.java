/*
 * Hosts the main settings and notification settings fragments. onCreate places
 * MainSettingsFragment on a fresh start when a sync account is set. While notification settings is
 * on top, back and up call submitPreferenceChanges instead of leaving. popNotificationSettings is
 * the separate path that pops that fragment, and showNotificationSettings pushes it. Event bus
 * registration follows onActivityRunning and onActivityPausing.
 */
package com.calrilin.app.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.calrilin.app.dialog.LogoutConfirmation;
import com.calrilin.app.fragment.MainSettingsFragment;
import com.calrilin.app.fragment.NotificationSettingsFragment;
import com.calrilin.core.activity.DetailViewBaseActivity;

public class SettingsActivity extends DetailViewBaseActivity implements LogoutConfirmation.ListenerActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setShowSettingsActionInMenu(false);
        // A non-null bundle means a restore, where the fragment manager brings back the previous
        // fragment, so nothing is added.
        if (getToutApplication().getSessionManager().isSyncAccountSet() && (savedInstanceState == null))
        {
            switchFragment(new MainSettingsFragment(), false, true, true);
        }
    }

    @Override
    protected boolean onUpNavigationClick()
    {
        // Returns true only when the notification fragment consumed the click; otherwise false.
        boolean handled = false;
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof NotificationSettingsFragment)
        {
            ((NotificationSettingsFragment)currentFragment).submitPreferenceChanges();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onActivityRunning() {
        getEventBus().register(this);
    }

    @Override
    public void onActivityPausing() {
        getEventBus().unregister(this);

    }

    @Override
    public void onBackPressed()
    {
        // Back never pops the notification fragment directly; it only submits that fragment's
        // changes.
        Fragment currentFragment = getCurrentFragment();
        {
            if (currentFragment instanceof NotificationSettingsFragment)
            {
                ((NotificationSettingsFragment) currentFragment).submitPreferenceChanges();
            }
            else
            {
                super.onBackPressed();
            }

        }
    }


    public void popNotificationSettings()
    {
        Fragment currentFragment = getCurrentFragment();
        // Does nothing unless the notification fragment is on top, so it cannot pop the main
        // settings by mistake.
        if (currentFragment instanceof  NotificationSettingsFragment)
        {
            popBackStack();
        }
    }

    public void showNotificationSettings()
    {
        // Same switchFragment flags as the main fragment in onCreate.
        switchFragment(new NotificationSettingsFragment(),false, true, true);
    }
}
