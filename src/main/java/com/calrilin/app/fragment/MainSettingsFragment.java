/*
 * Builds the settings screen from the main_settings XML resource and attaches listeners to the
 * entries it handles. It removes the development category while TURN_ON_DEVELOPER_SETTINGS is
 * false, and always removes the branch and commit entries from the about category. The FAQ, terms
 * and privacy entries open a browser, and push notifications hand off to SettingsActivity. A
 * sync-interval change restarts periodic sync, and turning off clip saving shows a toast. The
 * Urban Airship preference adapter writes its preferences out when the fragment stops. onResume
 * reselects the create-tout list entry from CaptureSelectHelper.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.app.activity.SettingsActivity;
import com.calrilin.app.widget.CaptureSelectHelper;
import com.urbanairship.preference.UAPreferenceAdapter;

public class MainSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Compile-time switch. While false, initializePreferences removes the development category
     * from the screen.
     */
    private static final boolean TURN_ON_DEVELOPER_SETTINGS = false;

    public static final String PREF_CATEGORY_DEVELOPMENT = "development";

    public static final String ABOUT_CATEGORY = "about";
    public static final String ABOUT_TOS = "about_terms_service";
    public static final String ABOUT_FAQ = "about_faq";
    public static final String ABOUT_PRIVACY_POLICY = "about_privacy_policy";
    public static final String ABOUT_COMMIT = "about_commit";
    public static final String ABOUT_BRANCH = "about_branch";
    public static final String ABOUT_VERSION = "about_version";
    public static final String PREF_PUSH_NOTIFICATIONS = "push_notifications";
    public static final String KEY_SYNC_INTERVAL = "sync_interval";
    public static final String KEY_CLEAR_IMAGE_CACHE = "clear_image_cache";
    public static final String KEY_SAVE_TO_GALLERY_INDIVIDUAL_CLIP = "capture_save_clips_to_gallery";

    /**
     * Created from the preference screen in initializePreferences. onStop applies its values, and
     * skips the call while it is still null.
     */
    private UAPreferenceAdapter mUAPreferenceAdapter = null;
    private ListPreference mCreateToutPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.main_settings);

        initializePreferences();
    }

    @Override
    public void onStop() {
        if (mUAPreferenceAdapter != null) {
            mUAPreferenceAdapter.applyUrbanAirshipPreferences();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();

        if (activity != null && mCreateToutPreference != null) {
            // The list is set from CaptureSelectHelper's stored index, and its summary shows the
            // matching entry text.
            final int valueIndex = CaptureSelectHelper.getInstance().getCreateToutValueIndex();
            mCreateToutPreference.setValueIndex(valueIndex);
            mCreateToutPreference.setSummary(mCreateToutPreference.getEntry());
        }
    }

    private void initializePreferences() {
        // Every lookup below is null-checked, so a key absent from the XML is skipped. A present
        // key must have the cast type, or the cast throws.
        mUAPreferenceAdapter = new UAPreferenceAdapter(this.getPreferenceScreen());

        final PreferenceScreen prefAboutFAQ = (PreferenceScreen) this.findPreference(ABOUT_FAQ);
        if (prefAboutFAQ != null) {
            prefAboutFAQ.setOnPreferenceClickListener(this);
        }

        final PreferenceScreen prefAboutTOS = (PreferenceScreen) this.findPreference(ABOUT_TOS);
        if (prefAboutTOS != null) {
            prefAboutTOS.setOnPreferenceClickListener(this);
        }

        final PreferenceScreen prefAboutPrivacyPolicy = (PreferenceScreen) this
                .findPreference(ABOUT_PRIVACY_POLICY);
        if (prefAboutPrivacyPolicy != null) {
            prefAboutPrivacyPolicy.setOnPreferenceClickListener(this);
        }

        final PreferenceScreen prefPushNotifications = (PreferenceScreen) this
                .findPreference(PREF_PUSH_NOTIFICATIONS);
        if (prefPushNotifications != null) {
            prefPushNotifications.setOnPreferenceClickListener(this);
        }

        final PreferenceScreen prefAboutVersion = (PreferenceScreen) this.findPreference(
                ABOUT_VERSION);
        if (prefAboutVersion != null) {
            // The version summary is a fixed string, not read from the installed package.
            prefAboutVersion.setSummary("4.8.6v479-20160516");
        }

        if (!TURN_ON_DEVELOPER_SETTINGS) {
            final PreferenceScreen preferenceScreen = this.getPreferenceScreen();
            final PreferenceCategory categoryDevelopment = (PreferenceCategory) this
                    .findPreference(PREF_CATEGORY_DEVELOPMENT);
            if (preferenceScreen != null && categoryDevelopment != null) {
                preferenceScreen.removePreference(categoryDevelopment);
            }
        }

        // Branch and commit are removed whatever the developer switch says. Each removal needs
        // both the entry and the about category to be found.
        final PreferenceCategory aboutCategory = (PreferenceCategory) this.findPreference(
                ABOUT_CATEGORY);
        final Preference prefAboutBranch = this.findPreference(ABOUT_BRANCH);
        if (prefAboutBranch != null && aboutCategory != null) {
            aboutCategory.removePreference(prefAboutBranch);
        }

        final Preference prefAboutCommit = this.findPreference(ABOUT_COMMIT);
        if (prefAboutCommit != null && aboutCategory != null) {
            aboutCategory.removePreference(prefAboutCommit);
        }

        final ListPreference syncIntervalPreference = (ListPreference) this
                .findPreference(KEY_SYNC_INTERVAL);
        if (syncIntervalPreference != null) {
            syncIntervalPreference.setOnPreferenceChangeListener(this);
        }

        final Preference clearImageCache = this
                .findPreference(KEY_CLEAR_IMAGE_CACHE);
        if (clearImageCache != null) {
            clearImageCache.setOnPreferenceClickListener(this);
        }

        final Preference savePref = this.findPreference(KEY_SAVE_TO_GALLERY_INDIVIDUAL_CLIP);
        if (savePref != null) {
            savePref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each handler's result is returned as the click result. The clear-image-cache key returns
        // true with no other action in this method. Any other key returns false.
        final String prefKey = preference.getKey();

        return ABOUT_FAQ.equals(prefKey) ? showWebViewDialog("http://help.example") :
                ABOUT_TOS.equals(prefKey) ? showWebViewDialog("http://help.example/terms")
                        : ABOUT_PRIVACY_POLICY.equals(prefKey) ? showWebViewDialog(
                        "http://help.example/privacy")
                                : PREF_PUSH_NOTIFICATIONS.equals(prefKey)
                                        ? showPushNotificationSettings()
                                        : KEY_CLEAR_IMAGE_CACHE.equals(prefKey);
    }

    /**
     * Returns false, and starts nothing, for an empty URL or a detached fragment. Otherwise it
     * starts an ACTION_VIEW intent for the URL.
     */
    private boolean showWebViewDialog(String urlToLoad) {
        boolean ret = false;

        final Activity activity = getActivity();

        if (!TextUtils.isEmpty(urlToLoad) && activity != null) {
            // Open the page in a browser
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlToLoad));
            startActivity(intent);
            ret = true;
        }

        return ret;
    }

    private boolean showPushNotificationSettings() {
        boolean ret = false;

        final Activity activity = getActivity();

        // Only a SettingsActivity host can show notification settings. Any other host, or no
        // activity, returns false.
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).showNotificationSettings();
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the framework store the new value, and false rejects it. Keys other
        // than the two handled here return false.
        boolean ret = false;

        final String key = preference.getKey();

        if (key != null) {
            if (key.equals(KEY_SYNC_INTERVAL)) {
                // Restart the periodic sync with the new interval, stored first because
                // startPeriodicSync reads it from the preferences
                ((ListPreference) preference).setValue((String) newValue);
                ToutApplication.getSyncManager().stopPeriodicSync();
                ToutApplication.getSyncManager().startPeriodicSync();
                ret = true;
            } else if (key.equals(KEY_SAVE_TO_GALLERY_INDIVIDUAL_CLIP)) {
                // The toast appears only when the option is switched off. The change is accepted
                // either way.
                if (!(Boolean) newValue) {
                    Toast.makeText(ToutApplication.getContext(),
                            R.string.unselecting_save_individual_clip,
                            Toast.LENGTH_LONG).show();
                }
                ret = true;
            }
        }

        return ret;
    }
}
