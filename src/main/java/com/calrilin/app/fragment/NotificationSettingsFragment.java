/*
 * onCreate inflates the six checkbox preferences and submits a GET for the user's notification
 * settings. On success, a NotificationsModel is built from the response, its six flags are copied
 * into the boxes, and the boxes are enabled. submitPreferenceChanges reads the boxes back into
 * that same model and submits an update, then asks SettingsActivity to pop this fragment.
 * Callbacks for any request other than the stored GET are ignored, as are callbacks that arrive
 * after the fragment has been detached.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.activity.SettingsActivity;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.model.NotificationsModel;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

/**
 * Push notification settings from R.xml.notification_settings. The boxes stay disabled until the
 * server's settings have been read; leaving the screen sends them back and closes it.
 */
public class NotificationSettingsFragment extends PreferenceFragment implements IToutBaseRequestCallback {

    /**
     * Each key must name a CheckBoxPreference in R.xml.notification_settings, since setChecked,
     * isChecked and the enable loop look them up and cast them.
     */
    private static final String[] KEYS = {
            NotificationsModel.KEY_NEW_FOLLOW,
            NotificationsModel.KEY_NEW_LIKE,
            NotificationsModel.KEY_NEW_MENTION,
            NotificationsModel.KEY_NEW_REPLY,
            NotificationsModel.KEY_NEW_RETOUT,
            NotificationsModel.KEY_NEW_TOUT
    };

    /**
     * Kept so the callbacks can tell the reply to this request apart from any other request that
     * reports to this fragment.
     */
    private ToutBaseRequest mGetRequest = null;
    /**
     * Null until the server's settings have been read, so nothing is sent back before then.
     */
    private NotificationsModel mModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any findPreference call, because the keys above live in this resource.
        addPreferencesFromResource(R.xml.notification_settings);

        // The fragment passes itself in, so both outcomes come back to onRequestSuccess and
        // onRequestFailed.
        mGetRequest = ToutBaseRequestFactory.getInstance().createGetMeNotificationsRequest(this);
        mGetRequest.submit();
    }

    /**
     * Sends the boxes' states, when the settings were loaded, and pops this screen.
     */
    public void submitPreferenceChanges() {
        // When the GET has not succeeded, the update is skipped but the screen is still popped
        // below.
        if (mModel != null) {
            mModel.setNewFollowEnabled(isChecked(NotificationsModel.KEY_NEW_FOLLOW));
            mModel.setNewLikeEnabled(isChecked(NotificationsModel.KEY_NEW_LIKE));
            mModel.setNewMentionEnabled(isChecked(NotificationsModel.KEY_NEW_MENTION));
            mModel.setNewReplyEnabled(isChecked(NotificationsModel.KEY_NEW_REPLY));
            mModel.setNewRetoutEnabled(isChecked(NotificationsModel.KEY_NEW_RETOUT));
            mModel.setNewToutEnabled(isChecked(NotificationsModel.KEY_NEW_TOUT));

            // With a null callback, the update's outcome is not reported, and the screen is popped
            // without waiting for it.
            ToutBaseRequestFactory.getInstance().createMeNotificationsUpdate(null, mModel).submit(false);
        }

        // getActivity is null once the fragment is detached; instanceof is then false, so nothing
        // is popped.
        final Activity activity = getActivity();
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).popNotificationSettings();
        }
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
        // isAdded is false after the fragment has left its activity, when filling the preferences
        // would no longer matter.
        if (toutBaseRequest == mGetRequest && isAdded()) {
            mModel = new NotificationsModel((JSONResponse) toutBaseRequest.getResult());

            setChecked(NotificationsModel.KEY_NEW_FOLLOW, mModel.isNewFollowEnabled());
            setChecked(NotificationsModel.KEY_NEW_LIKE, mModel.isNewLikeEnabled());
            setChecked(NotificationsModel.KEY_NEW_MENTION, mModel.isNewMentionEnabled());
            setChecked(NotificationsModel.KEY_NEW_REPLY, mModel.isNewReplyEnabled());
            setChecked(NotificationsModel.KEY_NEW_RETOUT, mModel.isNewRetoutEnabled());
            setChecked(NotificationsModel.KEY_NEW_TOUT, mModel.isNewToutEnabled());

            // The boxes are enabled only after they have been filled, so the user never toggles a
            // box before the server's value lands in it.
            for (String key : KEYS) {
                findPreference(key).setEnabled(true);
            }
        }
    }

    @Override
    public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
        if (toutBaseRequest == mGetRequest && isAdded()) {
            // On failure, the boxes stay disabled and mModel stays null, so leaving the screen
            // afterwards sends nothing.
            Toast.makeText(getActivity(), R.string.cannot_connect_to_tout, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isChecked(String key) {
        // Assumes the key names a CheckBoxPreference that is present in the inflated XML.
        return ((CheckBoxPreference) findPreference(key)).isChecked();
    }

    private void setChecked(String key, boolean checked) {
        ((CheckBoxPreference) findPreference(key)).setChecked(checked);
    }
}
